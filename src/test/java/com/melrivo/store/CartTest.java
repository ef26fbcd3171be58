/*
 * Exercises the cart at three depths. The first test runs the whole app and opens the cart from
 * the header bag, the bottom tab, the drawer and a ?view=cart link. The second runs
 * NativeCartStore alone against small built catalogs. The third puts NativeCheckoutView in a bare
 * activity with a fetcher that answers synchronously. The app test seeds the store directly and
 * relies on there being no WebView data, so no legacy read runs.
 */
package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: the cart (NativeCartMigration → NativeCheckoutView) and the NativeCartStore caps it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {
    /** Header bag opens the cart at once on a fresh install; a line's quantity grows, prices refresh, the line goes; tab, drawer and ?view=cart open it too. */
    @Test public void bagOpensCartToChangeRefreshAndRemove() throws Exception {
        MainActivity activity = AppRun.start();
        JSONArray products = AppRun.products();
        JSONObject product = AppRun.mostInStock(products, 2);
        String size = product.getJSONArray("sizes").getString(0);
        // The line is written through a separate store instance, and the deletion is later read
        // back through yet another one, so the test relies on instances sharing the stored cart.
        assertTrue(new NativeCartStore(activity).add(new JSONObject().put("id", product.getString("id")).put("size", size)
                .put("choiceId", NativeCartStore.choices(product).getJSONObject(0).getString("id")).put("qty", 1), products));
        assertFalse(new File(activity.getApplicationInfo().dataDir, "app_webview").exists());

        // find, not await: it returns the first match depth first, which is the header bag, and
        // the cart must show after a single idle.
        AppRun.find(activity, "السلة").performClick(); // the header bag comes first on screen
        AppRun.idle();
        assertNotNull("no WebView data: the cart opens without a read", AppRun.find(activity, "سلة دانتيل"));
        AppRun.await(activity, "إكمال الطلب");
        assertNotNull(AppRun.find(activity, "المقاس: " + size + "   •   اللون: " + product.getString("color")));
        // exact avoids matching any longer text that merely contains a plus sign.
        AppRun.exact(activity.getWindow().getDecorView(), "+").performClick();
        AppRun.idle();
        assertNotNull(AppRun.find(activity, "الكمية 2"));
        AppRun.find(activity, "تحديث الأسعار والتوفر").performClick();
        assertNotNull(AppRun.find(activity, "جارٍ تحديث السلة والأسعار…")); // the answer comes only when the looper idles
        AppRun.await(activity, "إكمال الطلب");
        // The quantity survives the refresh because the chosen product was required to have at
        // least two in stock.
        assertNotNull(AppRun.find(activity, "الكمية 2"));
        AppRun.screenshot(activity, "cart");
        AppRun.tap(activity, "حذف من السلة");
        assertNotNull(AppRun.find(activity, "سلتكِ فارغة."));
        assertEquals(0, new NativeCartStore(activity).count());

        AppRun.tap(activity, "العودة");
        AppRun.exact(activity.getWindow().getDecorView(), "السلة").performClick(); // bottom tab
        AppRun.await(activity, "سلتكِ فارغة.");
        AppRun.tap(activity, "العودة");
        AppRun.tap(activity, "قائمة دانتيل");
        // The loop keeps the last exact match, which is the drawer row; the header and tab with
        // the same label come earlier.
        View drawerRow = null;
        for (View view : AppRun.shown(activity.getWindow().getDecorView()))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("السلة")) drawerRow = view; // the drawer comes last
        drawerRow.performClick();
        AppRun.await(activity, "سلتكِ فارغة.");
        AppRun.tap(activity, "العودة");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlPolicy.HOME + "?view=cart")));
        AppRun.await(activity, "سلتكِ فارغة.");
    }

    /** Caps: stock shared by a product's sizes, 99 a line, 200 a cart, 50 lines, 18 products; unknown size, colour or hidden product dropped; a clipped add or quantity writes nothing. */
    @Test @Config(application = Application.class) // no app start: the store alone, and the app starts once per JVM
    public void storeKeepsCartWithinItsCaps() throws Exception {
        NativeCartStore store = new NativeCartStore(Robolectric.buildActivity(Activity.class).get());
        JSONArray catalog = new JSONArray().put(product("few", 5, "S", "M")).put(product("many", 500, "S", "M"));
        assertTrue(store.add(AppRun.line("few", "S", 3), catalog));
        // Stock is shared across sizes: 3 of 5 already taken leaves 2 for M, so asking for 3 is
        // refused and nothing is written, and the count stays 3.
        assertFalse(store.add(AppRun.line("few", "M", 3), catalog)); // 2 left for M
        assertEquals(3, store.count());
        assertTrue(store.add(AppRun.line("few", "M", 2), catalog));
        // Raising M to 3 would need 3 + 3 = 6 of the 5 in stock, so the change is refused.
        assertFalse(store.quantity(NativeCartStore.key(AppRun.line("few", "M", 0)), 3, catalog));
        assertEquals(5, store.count());
        assertTrue(store.add(AppRun.line("many", "S", 99), catalog));
        // The line is already at the 99 cap; the total is then 5 from "few" plus 99.
        assertFalse(store.add(AppRun.line("many", "S", 1), catalog));
        assertEquals(104, store.count());

        JSONArray wide = new JSONArray();
        JSONArray sizes = new JSONArray();
        for (int i = 1; i <= 60; i++) sizes.put(String.valueOf(i));
        wide.put(product("sized", 500).put("sizes", sizes));
        for (int i = 0; i < 20; i++) wide.put(product("p" + i, 500, "S"));
        // Restoring 99 + 99 + 99 against the 200 cap keeps the first two whole and clips the third
        // to 200 − 198 = 2, flagging the cart as adjusted.
        NativeCartStore.Cart whole = NativeCartStore.restore(new JSONArray().put(AppRun.line("p0", "S", 99)).put(AppRun.line("p1", "S", 99)).put(AppRun.line("p2", "S", 99)), wide);
        assertEquals(2, whole.items.getJSONObject(2).getInt("qty"));
        assertTrue(whole.adjusted);
        JSONArray lines = new JSONArray();
        for (int i = 1; i <= 51; i++) lines.put(AppRun.line("sized", String.valueOf(i), 1));
        // Fifty-one lines of one product, each with a distinct size, are cut to the 50-line cap.
        assertEquals(50, NativeCartStore.restore(lines, wide).items.length());
        JSONArray productsWide = new JSONArray();
        for (int i = 0; i < 19; i++) productsWide.put(AppRun.line("p" + i, "S", 1));
        // Nineteen products with one line each are cut to the 18-product cap.
        assertEquals(18, NativeCartStore.restore(productsWide, wide).items.length());
        catalog.put(product("gone", 5, "S").put("hidden", true));
        // An unknown size, an unknown colour and a hidden product each drop their line, leaving an
        // empty cart that is still flagged as adjusted.
        NativeCartStore.Cart dropped = NativeCartStore.restore(new JSONArray().put(AppRun.line("few", "XL", 1))
                .put(new JSONObject(AppRun.line("few", "S", 1).toString()).put("choiceId", "color:أزرق")).put(AppRun.line("gone", "S", 1)), catalog);
        assertEquals(0, dropped.items.length());
        assertTrue(dropped.adjusted);
    }

    /** In the cart: a refresh with less stock clips the line and says so; more than the stock is refused; a failed refresh says to retry. */
    @Test @Config(application = Application.class) // no app start: the cart view alone, and the app starts once per JVM
    public void cartViewFollowsStockAndFailedRefresh() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeCartStore store = new NativeCartStore(activity);
        assertTrue(store.add(AppRun.line("few", "S", 3), new JSONArray().put(product("few", 5, "S"))));
        // One-element arrays let the test change the fetcher's status and body after the view is
        // built. The fetcher answers at once and now reports a stock of 2.
        String[] answer = {"{\"products\":[" + product("few", 2, "S") + "]}"};
        int[] status = {200};
        NativeCheckoutView cart = new NativeCheckoutView(activity, UrlPolicy.HOME, store, null, new JSONArray(),
                callback -> { callback.onResult(new NativeApi.Result(status[0], answer[0], null)); return null; });
        activity.setContentView(cart);
        AppRun.idle();
        // After one idle the view has refreshed: the line of 3 is clipped to 2 and a notice says
        // so.
        assertNotNull(AppRun.find(activity, "حدّثنا السلة بحسب المقاسات والألوان والمخزون الحالي."));
        assertNotNull(AppRun.find(activity, "الكمية 2"));
        AppRun.exact(activity.getWindow().getDecorView(), "+").performClick();
        assertNotNull(AppRun.find(activity, "وصلتِ إلى الكمية المتاحة أو الحد الأقصى للسلة."));
        // The refused step writes nothing, so the store still holds 2.
        assertEquals(2, store.count());
        // A status of 0 from the fetcher yields the failed-refresh notice and marks prices as
        // needing a refresh before the order is confirmed.
        status[0] = 0;
        AppRun.find(activity, "تحديث الأسعار والتوفر").performClick();
        assertNotNull(AppRun.find(activity, "تعذر تحديث السلة. تحققي من الاتصال واضغطي تحديث الأسعار والتوفر."));
        assertNotNull(AppRun.find(activity, "الأسعار والتوفر بحاجة إلى تحديث قبل تأكيد الطلب."));
    }

    /**
     * Built products use the pink colour that AppRun.line's choice id names, so those lines match
     * them.
     */
    private static JSONObject product(String id, int stock, String... sizes) throws Exception {
        JSONArray list = new JSONArray();
        for (String size : sizes) list.put(size);
        return new JSONObject().put("id", id).put("category", "فساتين").put("color", "وردي").put("sizes", list).put("stock", stock)
                .put("priceTry", 100).put("priceSyp", 0).put("priceUsd", 0);
    }
}
