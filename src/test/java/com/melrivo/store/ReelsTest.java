package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the reels tab opens the feed; ordering from a reel returns to MainActivity and opens the product picker. */
@RunWith(RobolectricTestRunner.class)
public class ReelsTest {
    @Test public void reelOrderOpensPicker() throws Exception {
        ActivityController<MainActivity> main = AppRun.launch();
        MainActivity activity = main.get();
        AppRun.tap(activity, "ابدئي التسوّق");
        AppRun.laterForUpdate();
        AppRun.await(activity, "متوفر الآن");

        AppRun.bottomTab(activity, "ريلز");
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductVideoActivity.class.getName(), feed.getComponent().getClassName());
        // Published reels first (linked to their products), then the other visible products; the hidden one never.
        JSONArray entries = new JSONArray(feed.getStringExtra("shoppingFeed"));
        assertEquals(7, entries.length());
        assertEquals("dress-rose-midi", entries.getJSONObject(0).getString("id"));
        assertEquals("abaya-black-classic", entries.getJSONObject(1).getString("id"));
        assertTrue(!feed.getStringExtra("shoppingFeed").contains("bag-red-mini"));

        ProductVideoActivity reels = Robolectric.buildActivity(ProductVideoActivity.class, feed).setup().get();
        assertNotNull(AppRun.find(reels, "الفستان الوردي في حركة"));
        AppRun.tap(reels, "الريل التالي");
        AppRun.await(reels, "العباية الكلاسيكية ليومكِ كله.");
        assertNotNull(AppRun.find(reels, "١٬٦٥٠ ل.ت"));
        AppRun.tap(reels, "اطلبي الآن");
        assertTrue(reels.isFinishing());
        Intent order = shadowOf(reels).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("https://store.example/product/abaya-black-classic", order.getStringExtra("shoppingAction"));

        main.newIntent(order);
        AppRun.waitFor("the product picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "إضافة إلى السلة") != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(AppRun.find(picker.getWindow().getDecorView(), "عبايات"));
        assertNotNull(AppRun.find(picker.getWindow().getDecorView(), "XL"));
    }
}
