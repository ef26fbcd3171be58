/*
 * Builds one activity from an intent with a shoppingAction extra, then delivers store links to it
 * with newIntent and checks each result by text on screen. Back presses are then sent as key
 * events, and each step checks which screen remains, until the activity finishes. The steps depend
 * on each other: the back sequence unwinds the pages the links opened.
 */
package com.melrivo.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 22: links into the app open their pages; job 23: back closes the drawer, leaves a native page,
 * unwinds the catalog's levels and then finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @Test public void linksOpenTheirPagesAndBackUnwinds() {
        // The extra carries a store link to the cart view. The cart must show in place of the
        // welcome screen, and the next assertion checks that by the missing start button.
        Intent fromReel = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("shoppingAction", "https://store.example/?view=cart");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, fromReel).setup();
        MainActivity activity = controller.get();
        AppRun.await(activity, "سلة دانتيل");
        assertNull(AppRun.find(activity, "ابدئي التسوّق"));

        open(controller, "https://store.example/product/abaya-black-classic");
        AppRun.await(activity, "عباية سوداء واسعة بقماش كريب");
        open(controller, "https://store.example/?view=account");
        AppRun.await(activity, "حسابي في دانتيل");
        // An add link with a product opens a picker dialog instead of a page. So it is looked for
        // among the shown dialogs and dismissed before the next link.
        open(controller, "https://store.example/?view=add&product=blouse-ivory-silk");
        Dialog picker = awaitDialog("إضافة إلى السلة");
        assertNotNull(AppRun.find(picker.getWindow().getDecorView(), "بلوزات"));
        picker.dismiss();
        // The www host is handled like the bare store host and opens the wallet page.
        open(controller, "https://www.store.example/wallet");
        AppRun.await(activity, "تفعيل محفظتكِ");
        open(controller, "https://store.example/privacy");
        AppRun.await(activity, "يحصل الجهاز على جلسة عشوائية");
        // A link off the store never leaves the app unasked.
        open(controller, "https://example.org/offer");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(AppRun.find(activity, "يحصل الجهاز على جلسة عشوائية"));

        AppRun.tap(activity, "قائمة دانتيل");
        // The first back only closes the drawer opened just above, and the privacy page under it
        // stays.
        back(activity);
        assertNull(AppRun.find(activity, "مشاركة دانتيل"));
        assertNotNull(AppRun.find(activity, "يحصل الجهاز على جلسة عشوائية"));
        // Leaving the native page returns to the product page opened earlier, not to the wallet or
        // account pages opened after it.
        back(activity);
        AppRun.await(activity, "عباية سوداء واسعة بقماش كريب");
        assertNull(AppRun.find(activity, "يحصل الجهاز على جلسة عشوائية"));
        back(activity);
        AppRun.await(activity, "تشكيلة دانتيل");
        AppRun.tap(activity, "عرض الكل");
        AppRun.tap(activity, "افتحي قسم فساتين");
        AppRun.await(activity, "العودة إلى الأقسام");
        back(activity);
        AppRun.await(activity, "تسوّقي حسب القسم");
        back(activity);
        AppRun.await(activity, "تشكيلة دانتيل");
        // At the catalog home nothing is left to unwind, so the activity is still running here and
        // finishes on the next press.
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** The store hands a link to the running (singleTask) activity. */
    private static void open(ActivityController<MainActivity> controller, String url) {
        // newIntent hands the link to the existing activity instance instead of building a new
        // one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        AppRun.idle();
    }

    /** The back key as the device sends it. */
    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.idle();
    }

    /**
     * Scans every shown dialog for one whose window holds the text. found[0] is written for each
     * dialog examined, so it names the match only once the lambda returns true. The one-element
     * array exists because the lambda can't assign a local.
     */
    private static Dialog awaitDialog(String text) {
        Dialog[] found = new Dialog[1];
        AppRun.waitFor("dialog with " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && AppRun.find((found[0] = dialog).getWindow().getDecorView(), text) != null) return true;
            return false;
        });
        return found[0];
    }
}
