package com.melrivo.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the information pages, from the drawer and from store links delivered to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    @Test public void informationPages() throws Exception {
        ActivityController<MainActivity> main = AppRun.launch();
        MainActivity activity = main.get();
        AppRun.tap(activity, "ابدئي التسوّق");
        laterForUpdate();
        AppRun.await(activity, "متوفر الآن");

        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "الخصوصية");
        AppRun.await(activity, "سياسة الخصوصية");
        assertNotNull(AppRun.find(activity, "نرسل إلى متجر دانتيل ما يلزم لطلبكِ فقط"));
        AppRun.tap(activity, "العودة للمتجر");
        AppRun.await(activity, "متوفر الآن");

        open(main, "https://store.example/about", "أناقتكِ بلمسة دانتيل");
        open(main, "https://store.example/contact", "أسرع طريقة هي المحادثة داخل التطبيق");
        open(main, "https://store.example/returns", "لاستبدال مقاس راسلينا");
        open(main, "https://store.example/data-deletion", "لطلب حذف حسابكِ ومحفظتكِ");
        // A recreated activity reopens the page it showed.
        main.recreate();
        AppRun.await(main.get(), "لطلب حذف حسابكِ ومحفظتكِ");
        // Any other store path shows the catalog, not a page.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/shipping")));
        AppRun.await(main.get(), "متوفر الآن");
        assertNull(AppRun.find(main.get(), "القياسات والاستبدال"));
    }

    /** Delivers a store link to the running MainActivity and waits for the page's text. */
    private static void open(ActivityController<MainActivity> main, String url, String text) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        AppRun.await(main.get(), text);
    }

    /** The stand-in offers an app update (checked each second once the catalog shows); "later" puts it off for a day. */
    private static void laterForUpdate() {
        AppRun.waitFor("the update offer", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
    }
}
