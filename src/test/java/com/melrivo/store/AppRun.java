package com.melrivo.store;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
    static String texts(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (View view : shown(activity.getWindow().getDecorView()))
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) all.append(" | ").append(((TextView) view).getText());
        return all.toString();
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
