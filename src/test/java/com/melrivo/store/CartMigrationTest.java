package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 9: the old web cart in the WebView's localStorage moves into NativeCartStore once. Robolectric's WebView runs no
 * JavaScript, so the test plays the engine: it finishes the page load and answers evaluateJavascript as Chromium would.
 * (A fresh install without a WebView data folder opening the cart at once is CartTest's first step.)
 */
@RunWith(RobolectricTestRunner.class)
public class CartMigrationTest {
    /** With WebView data, opening the cart reads localStorage; a broken answer offers a retry; the old line then shows, and is read only once. */
    @Test public void importsLegacyWebCartOnce() throws Exception {
        MainActivity activity = AppRun.start();
        JSONObject product = AppRun.mostInStock(2);
        String size = product.getJSONArray("sizes").getString(0), colour = NativeCartStore.choices(product).getJSONObject(0).getString("id");
        assertTrue(new File(activity.getApplicationInfo().dataDir, "app_webview").mkdirs());

        AppRun.tap(activity, "السلة");
        WebView page = reader(activity);
        shadowOf(page).getWebViewClient().onPageFinished(page, UrlPolicy.HOME);
        assertEquals("[localStorage.getItem(\"melrivo-cart-v1\"),localStorage.getItem(\"melrivo.checkout.pending.v1\")]",
                shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        AppRun.idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تعذّر نقل سلتكِ السابقة. لم نغيّر شيئًا؛ أعيدي المحاولة.", shadowOf(failed).getMessage().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        page = reader(activity);
        shadowOf(page).getWebViewClient().onPageFinished(page, UrlPolicy.HOME);
        String legacyCart = new JSONArray().put(new JSONObject().put("id", product.getString("id")).put("size", size)
                .put("choiceId", colour).put("qty", 2)).toString();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(new JSONArray().put(legacyCart).put(JSONObject.NULL).toString());
        AppRun.await(activity, "إكمال الطلب");
        assertNotNull(AppRun.find(activity, "المقاس: " + size + "   •   اللون: " + product.getString("color")));
        assertNotNull(AppRun.find(activity, "الكمية 2"));

        AppRun.tap(activity, "العودة");
        AppRun.tap(activity, "السلة");
        assertNull("imported once: no second read", reader(activity));
        assertNotNull(AppRun.find(activity, "سلة دانتيل"));
    }

    /** A bad line, a bad pending record or over 100 lines writes nothing (retry stays possible); lines merge keeping the larger quantity; once done, later imports are ignored. */
    @Test @Config(application = Application.class) // no app start: the store alone, and the app starts once per JVM
    public void importTakesValidLinesOnceOrNothing() throws Exception {
        NativeCartStore store = new NativeCartStore(Robolectric.buildActivity(Activity.class).get());
        JSONArray catalog = new JSONArray().put(new JSONObject().put("id", "p1").put("color", "وردي").put("sizes", new JSONArray().put("S").put("M")).put("stock", 9));
        assertTrue(store.add(AppRun.line("p1", "M", 2), catalog));
        for (String bad : new String[]{"[{\"size\":\"M\",\"choiceId\":\"color:وردي\",\"qty\":1}]", "[" + AppRun.line("p1", "S", 0) + "]",
                "[{\"id\":\"p1\",\"size\":\"S\",\"choiceId\":\"color:وردي\",\"qty\":1.5}]", "[{\"id\":\"p1\",\"size\":2,\"choiceId\":\"color:وردي\",\"qty\":1}]", "{}"})
            assertFalse(bad, store.importLegacy(bad, null));
        JSONArray tooMany = new JSONArray();
        for (int i = 0; i < 101; i++) tooMany.put(AppRun.line("p" + i, "S", 1));
        assertFalse(store.importLegacy(tooMany.toString(), null));
        String legacy = new JSONArray().put(AppRun.line("p1", "S", 3)).put(AppRun.line("p1", "M", 1)).toString();
        assertFalse(store.importLegacy(legacy, "{\"version\":1,\"id\":\"not-a-uuid\",\"fingerprint\":\"" + "a".repeat(64) + "\",\"createdAt\":1}"));
        assertFalse(store.legacyImported());
        assertEquals(2, store.count());

        assertTrue(store.importLegacy(legacy, "null"));
        assertTrue(store.legacyImported());
        assertFalse(store.hasPending());
        assertEquals("[{\"id\":\"p1\",\"size\":\"S\",\"choiceId\":\"color:وردي\",\"qty\":3},{\"id\":\"p1\",\"size\":\"M\",\"choiceId\":\"color:وردي\",\"qty\":2}]",
                store.selections().toString());
        assertTrue(store.importLegacy("[" + AppRun.line("p1", "S", 9) + "]", "not json"));
        assertEquals(5, store.count());
    }

    /** The WebView the migration reads localStorage with, or null when no read is in flight. */
    private static WebView reader(MainActivity activity) throws Exception {
        Field migration = MainActivity.class.getDeclaredField("migration");
        migration.setAccessible(true);
        Field reader = NativeCartMigration.class.getDeclaredField("reader");
        reader.setAccessible(true);
        return (WebView) reader.get(migration.get(activity));
    }
}
