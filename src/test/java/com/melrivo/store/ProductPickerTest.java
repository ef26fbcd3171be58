package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the product picker (NativeProductSelection) from a catalog card, and the refusals it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProductPickerTest {
    /** Card → product page → "اطلبي الآن" → size and quantity → add to cart (toast, cart line); then buy now adds to the same line. */
    @Test public void pickSizeAndQuantityThenAddOrBuyNow() throws Exception {
        JSONObject product = AppRun.mostInStock(3);
        MainActivity activity = AppRun.start();
        AppRun.tap(activity, "اطلبي الآن، اختاري المقاس واللون: " + product.getString("category") + "، " + product.getString("color"));
        AppRun.tap(activity, "اطلبي الآن");
        View picker = awaitPicker();
        String size = product.getJSONArray("sizes").getString(0);
        AppRun.exact(picker, size).performClick();
        AppRun.find(picker, "زيادة الكمية").performClick();
        assertEquals("2", ((TextView) AppRun.find(picker, "الكمية المختارة")).getText().toString());
        AppRun.find(picker, "إضافة إلى السلة").performClick();
        AppRun.await(activity, "إكمال الطلب");
        assertEquals("تمت الإضافة إلى السلة", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppRun.find(activity, "المقاس: " + size + "   •   اللون: " + product.getString("color")));
        assertNotNull(AppRun.find(activity, "الكمية 2"));

        AppRun.tap(activity, "العودة");
        AppRun.tap(activity, "اطلبي الآن");
        picker = awaitPicker();
        AppRun.exact(picker, size).performClick();
        AppRun.find(picker, "شراء الآن").performClick();
        AppRun.await(activity, "الكمية 3");
    }

    /** No size or no colour chosen, no stock, no real size, a failed cart readiness: each is refused with its text and adds nothing. */
    @Test @Config(application = Application.class) // no app start: the picker alone, and the app starts once per JVM
    public void refusesIncompleteOrUnavailableChoices() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeCartStore store = new NativeCartStore(activity);
        JSONObject twoColours = new JSONObject().put("id", "p1").put("category", "فساتين").put("color", "وردي، عنابي")
                .put("sizes", new JSONArray().put("S").put("M")).put("stock", 3).put("priceTry", 100).put("priceSyp", 0).put("priceUsd", 0);
        NativeProductSelection.show(activity, twoColours, "TRY", store, null, null);
        View picker = awaitPicker();
        AppRun.find(picker, "إضافة إلى السلة").performClick();
        assertNotNull(AppRun.find(picker, "اختاري المقاس المناسب أولًا."));
        AppRun.exact(picker, "M").performClick();
        AppRun.find(picker, "شراء الآن").performClick();
        assertNotNull(AppRun.find(picker, "اختاري اللون المطلوب أولًا."));
        for (int i = 0; i < 5; i++) AppRun.find(picker, "زيادة الكمية").performClick();
        assertEquals("3", ((TextView) AppRun.find(picker, "الكمية المختارة")).getText().toString()); // capped at stock
        ShadowDialog.getLatestDialog().dismiss();

        NativeProductSelection.show(activity, UrlPolicy.HOME, twoColours, "TRY", store, null, null,
                callback -> callback.complete(false, null));
        picker = awaitPicker();
        AppRun.exact(picker, "S").performClick();
        AppRun.exact(picker, "عنابي").performClick();
        AppRun.find(picker, "إضافة إلى السلة").performClick();
        AppRun.idle();
        assertNotNull(AppRun.find(picker, "تعذّر تجهيز السلة السابقة. لم نغيّر اختياراتكِ؛ حاولي مجددًا."));
        assertTrue(AppRun.find(picker, "إضافة إلى السلة").isEnabled());
        assertEquals(0, store.count());
        ShadowDialog.getLatestDialog().dismiss();

        NativeProductSelection.show(activity, new JSONObject(twoColours.toString()).put("stock", 0), "TRY", store, null, null);
        picker = awaitPicker();
        assertNotNull(AppRun.find(picker, "نفد المخزون حاليًا."));
        assertFalse(AppRun.find(picker, "شراء الآن").isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        NativeProductSelection.show(activity, new JSONObject(twoColours.toString()).put("sizes", new JSONArray().put("حسب الطلب")), "TRY", store, null, null);
        picker = awaitPicker();
        assertNotNull(AppRun.find(picker, "اختيار المقاس غير متاح لهذه القطعة حاليًا."));
        assertFalse(AppRun.find(picker, "إضافة إلى السلة").isEnabled());
    }

    /** The window of the picker dialog once it shows. */
    private static View awaitPicker() {
        AppRun.waitFor("the product picker", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && AppRun.find(dialog.getWindow().getDecorView(), "إضافة إلى السلة") != null;
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
