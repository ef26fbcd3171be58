package com.melrivo.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start the app as Android does, wait for the stand-in's answers, find and tap views. */
final class AppRun {
    private AppRun() {}

    /** MelrivoApplication (from the manifest), then MainActivity, with the welcome overlay dismissed. */
    static MainActivity start() {
        MainActivity activity = launch().get();
        View begin = find(activity, "ابدئي التسوّق");
        if (begin != null) { begin.performClick(); idle(); }
        return activity;
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds; background work posts back only when idled. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for a shown view whose text or description contains the text, and returns it. */
    static View await(Activity activity, String text) {
        View[] found = new View[1];
        try {
            waitFor(text, () -> (found[0] = find(activity, text)) != null);
        } catch (AssertionError timeout) {
            throw new AssertionError(timeout.getMessage() + "; shown: " + texts(activity));
        }
        return found[0];
    }

    static void tap(Activity activity, String text) {
        View view = await(activity, text);
        view.performClick();
        idle();
    }

    static View find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    static View find(View root, String text) {
        for (View view : shown(root)) {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
            CharSequence description = view.getContentDescription();
            if (label != null && label.toString().contains(text) || description != null && description.toString().contains(text)) return view;
        }
        return null;
    }

    /** The texts on screen, for failure messages. */
    static String texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        for (View view : shown(root))
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) all.append(" | ").append(((TextView) view).getText());
        return all.toString();
    }

    /** The shown view whose text is exactly this (size buttons, colour options, "+" and tab labels are short texts). */
    static View exact(View root, String text) {
        for (View view : shown(root))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        throw new AssertionError("no view with text " + text + "; shown: " + texts(root));
    }

    /** The bottom navigation's tab, by its exact label (the header carries the same name on an icon). */
    static void bottomTab(Activity activity, String label) {
        for (View view : shown(activity.getWindow().getDecorView()))
            if (view instanceof TextView && view.isClickable() && label.equals(((TextView) view).getText().toString())) { view.performClick(); idle(); return; }
        throw new AssertionError("no tab " + label);
    }

    /** The ids of the product cards shown, in order. */
    static List<String> cards(Activity activity) {
        List<String> ids = new ArrayList<>();
        for (View view : shown(activity.getWindow().getDecorView())) {
            CharSequence description = view.getContentDescription();
            if (description != null && description.toString().startsWith("تفاصيل المنتج ")) ids.add(description.toString().substring(14).split("،")[0]);
        }
        return ids;
    }

    /** The shown alert with this title (the update offer may pop up over the catalog meanwhile). */
    static AlertDialog dialog(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && shown.isShowing() && title.contentEquals(shadowOf((AlertDialog) shown).getTitle())) return (AlertDialog) shown;
        throw new AssertionError("no dialog " + title);
    }

    /** The stand-in offers an app update (checked each second once the catalog shows); "later" puts it off for a day. */
    static void laterForUpdate() {
        waitFor("the update offer", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The stand-in's products, as https://store.example/api/products lists them. */
    static JSONArray products() throws Exception {
        try (InputStream in = new URL("https://store.example/api/products").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
        }
    }

    /** The stand-in's shown product with a single colour and the most stock, at least minimumStock (stock is shared by all test classes). */
    static JSONObject mostInStock(int minimumStock) throws Exception { return mostInStock(products(), minimumStock); }

    static JSONObject mostInStock(JSONArray products, int minimumStock) throws Exception {
        JSONObject best = null;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.optBoolean("hidden") || NativeCartStore.choices(product).length() != 1 || product.getJSONArray("sizes").length() == 0) continue;
            if (best == null || product.getInt("stock") > best.getInt("stock")) best = product;
        }
        assertTrue("a product with stock", best != null && best.getInt("stock") >= minimumStock);
        return best;
    }

    /** A cart line in the pink colour choice. */
    static JSONObject line(String id, String size, int qty) throws Exception {
        return new JSONObject().put("id", id).put("size", size).put("choiceId", "color:وردي").put("qty", qty);
    }

    /** Every shown view below root, depth first. */
    static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(shown(group.getChildAt(i)));
        }
        return views;
    }

    /** Draws the window into target/screenshots/NAME.png (needs GraphicsMode NATIVE). */
    static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080, height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        assertNotNull(file);
        return file;
    }
}
