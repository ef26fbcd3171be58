/*
 * Checks two drawer actions on one started activity. Sharing is checked through the chooser intent
 * the activity starts. Clearing the photo cache is checked by counting files on disk before and
 * after the confirm dialog.
 */
package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20 and 21 from the drawer: share the app, and clear the cached product photos. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Test public void shareTheAppThenClearCachedPhotos() {
        MainActivity activity = AppRun.start();

        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "مشاركة دانتيل");
        // getNextStartedActivity takes the oldest started intent off Robolectric's queue, so here
        // it must be the share chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("https://store.example/"));

        File photos = new File(activity.getCacheDir(), "product-photos-v1");
        // The cache fills in the background, so wait for at least one file. Otherwise a count of
        // zero after clearing would prove nothing.
        AppRun.waitFor("product photos on disk", () -> cached(photos) > 0);
        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "مسح الصور المحفوظة");
        AppRun.dialog("مسح الصور المحفوظة").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(0, cached(photos));
        assertEquals("تم مسح الصور المؤقتة", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts only files ending in .img. listFiles returns null when the directory is missing, and
     * that counts as zero, so removing the whole directory also passes.
     */
    private static int cached(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".img"));
        return files == null ? 0 : files.length;
    }
}
