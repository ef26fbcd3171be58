package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: a product's page (photos, price, sizes, colour, description, share, heart) and the favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {
    @Test public void productPageThenFavourites() throws Exception {
        MainActivity activity = AppRun.start();
        AppRun.laterForUpdate();
        card(activity, "dress-rose-midi").performClick(); AppRun.idle();
        AppRun.await(activity, "تفاصيل القطعة");
        assertNotNull(AppRun.find(activity, "١٬٤٥٠ ل.ت"));
        assertNotNull(AppRun.find(activity, "اللون  ·  وردي، عنابي"));
        for (String size : new String[]{"S", "M", "L"}) assertTrue(size, texts(activity).contains(size));
        assertNotNull(AppRun.find(activity, "فستان ميدي بقصّة ناعمة"));
        // Two photos: the first shows, the second thumbnail swaps it in.
        AppRun.await(activity, "الصورة 1 من 2");
        AppRun.waitFor("the product photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (View view : AppRun.shown(activity.getWindow().getDecorView()))
                if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return true;
            return false;
        });
        AppRun.tap(activity, "عرض الصورة 2");
        AppRun.await(activity, "الصورة 2 من 2");

        AppRun.tap(activity, "مشاركة القطعة");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("فستان ميدي وردي\nhttps://store.example/product/dress-rose-midi", send.getStringExtra(Intent.EXTRA_TEXT));

        // Heart on the page, heart on a listing card; the favourites tab lists both, and un-hearting drops one.
        AppRun.tap(activity, "حفظ في المفضلة");
        assertNotNull(AppRun.find(activity, "إزالة من المفضلة"));
        AppRun.tap(activity, "العودة إلى التشكيلة");
        AppRun.find(card(activity, "abaya-black-classic"), "حفظ في المفضلة").performClick(); AppRun.idle();
        AppRun.tap(activity, "المفضلة");
        AppRun.await(activity, "2 موديل");
        assertEquals(List.of("dress-rose-midi", "abaya-black-classic"), AppRun.cards(activity));
        AppRun.find(card(activity, "dress-rose-midi"), "إزالة من المفضلة").performClick(); AppRun.idle();
        assertEquals(List.of("abaya-black-classic"), AppRun.cards(activity));
        AppRun.tap(activity, "الرئيسية");
        AppRun.await(activity, "7 موديل");
        AppRun.bottomTab(activity, "المفضلة");
        AppRun.await(activity, "1 موديل");
        assertEquals(List.of("abaya-black-classic"), AppRun.cards(activity));
        assertNull(AppRun.find(activity, "مفضلتك تنتظر اختياراتك"));

        // A heart saved under a link that is stored in another form comes off by that same link.
        BookmarkStore bookmarks = new BookmarkStore(activity);
        bookmarks.save("فستان ميدي وردي", "https://store.example/product/dress-rose-midi/");
        bookmarks.remove("https://store.example/product/dress-rose-midi/");
        assertFalse(bookmarks.contains("https://store.example/product/dress-rose-midi"));
    }

    private static View card(MainActivity activity, String id) { return AppRun.await(activity, "تفاصيل المنتج " + id + "،"); }

    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : AppRun.shown(activity.getWindow().getDecorView())) if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }
}
