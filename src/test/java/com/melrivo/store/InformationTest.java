package com.melrivo.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 12: the information pages, from the drawer and from store links delivered to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    @Test public void informationPages() throws Exception {
        ActivityController<MainActivity> main = AppRun.launch();
        MainActivity activity = main.get();
        AppRun.tap(activity, "ابدئي التسوّق");
        AppRun.laterForUpdate();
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
}
