package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the catalog from MainActivity: hero, categories, chips, search, sort, filter, currency, load more, offline copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest {
    @Test public void browseThenOfflineCopy() throws Exception {
        MainActivity activity = AppRun.start();
        AppRun.laterForUpdate();
        AppRun.await(activity, "7 موديل");
        // The hero carries the config banner; the config's hidden product is left out.
        assertNotNull(AppRun.find(activity, "تشكيلة الربيع وصلت"));
        assertNull(AppRun.find(activity, "حقائب · أحمر"));
        photos(activity);
        AppRun.screenshot(activity, "catalog");

        AppRun.tap(activity, "عرض الكل");
        AppRun.await(activity, "تسوّقي حسب القسم");
        AppRun.tap(activity, "افتحي قسم عبايات، 2 موديل");
        AppRun.await(activity, "تشكيلة عبايات من دانتيل");
        assertEquals(List.of("abaya-black-classic", "abaya-beige-linen"), AppRun.cards(activity));
        activity.onBackPressed(); AppRun.idle();
        activity.onBackPressed(); AppRun.idle();
        tapChip(activity, "بلوزات");
        AppRun.await(activity, "تشكيلة بلوزات من دانتيل");
        activity.onBackPressed(); AppRun.idle();
        activity.onBackPressed(); AppRun.idle();

        // Search ignores hamza forms: "اسود" finds the colour "أسود".
        type(activity, "اسود");
        AppRun.await(activity, "1 موديل");
        assertEquals(List.of("abaya-black-classic"), AppRun.cards(activity));
        type(activity, "");
        AppRun.await(activity, "7 موديل");

        // Highest price first; the product without a lira price goes last.
        AppRun.tap(activity, "ترتيب المنتجات");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppRun.idle();
        List<String> sorted = AppRun.cards(activity);
        assertEquals("dress-navy-evening", sorted.get(0));
        assertEquals("abaya-beige-linen", sorted.get(sorted.size() - 1));

        AppRun.tap(activity, "تصفية");
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.find(filter.getWindow().getDecorView(), "المتوفر فقط").performClick();
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        AppRun.await(activity, "6 موديل");
        assertFalse(AppRun.cards(activity).contains("dress-navy-evening"));

        AppRun.tap(activity, "اختيار عملة العرض");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppRun.idle();
        AppRun.await(activity, "$ ▾");
        // Prices and the sort follow the currency: the piece with no lira price now has a dollar one.
        assertEquals("abaya-beige-linen", AppRun.cards(activity).get(2));
        activity.finish();

        // Restart while the store can't be reached: the saved copy shows, flagged offline.
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        try {
            MainActivity offline = AppRun.launch().get();
            AppRun.await(offline, "تتصفحين النسخة المحفوظة");
            assertNotNull(AppRun.find(offline, "تشكيلة الربيع وصلت"));
            assertEquals(7, AppRun.cards(offline).size());
            assertNotNull(AppRun.find(offline, "$ ▾"));
            offline.finish();

            // Load more: 40 cards at a time.
            JSONArray many = new JSONArray();
            for (int i = 0; i < 45; i++) many.put(new JSONObject().put("id", "p" + i).put("name", "قطعة " + i).put("category", "فساتين").put("stock", 1).put("priceTry", 100 + i).put("priceSyp", 1000).put("priceUsd", 1));
            try (FileOutputStream out = new FileOutputStream(new File(offline.getFilesDir(), "catalog-products.json"))) {
                out.write(new JSONObject().put("products", many).toString().getBytes(StandardCharsets.UTF_8));
            }
            MainActivity more = AppRun.launch().get();
            AppRun.await(more, "تتصفحين النسخة المحفوظة");
            assertEquals(40, AppRun.cards(more).size());
            AppRun.tap(more, "عرض المزيد  ·  5 موديل");
            assertEquals(45, AppRun.cards(more).size());
        } finally {
            ProxySelector.setDefault(online);
        }
    }

    /** Lets the clock run (layout passes, image loads) until a product photo shows. */
    private static void photos(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (View view : AppRun.shown(activity.getWindow().getDecorView()))
                if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no product photo loaded");
    }

    /** Taps the chip with exactly this text (the category orbs carry the same names on unclickable labels). */
    private static void tapChip(MainActivity activity, String text) {
        for (View view : AppRun.shown(activity.getWindow().getDecorView()))
            if (view instanceof android.widget.TextView && view.isClickable() && text.equals(((android.widget.TextView) view).getText().toString())) { view.performClick(); AppRun.idle(); return; }
        throw new AssertionError("no chip " + text + "; shown: " + AppRun.texts(activity));
    }

    /** Types into the catalog's search box and lets the search debounce pass. */
    private static void type(MainActivity activity, String text) {
        for (View view : AppRun.shown(activity.getWindow().getDecorView())) if (view instanceof EditText) { ((EditText) view).setText(text); break; }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
