/*
 * Stores the appearance choice as 0, 1 or 2 in a private preferences file and resolves it to dark
 * or light, reading SYSTEM from the device's night-mode configuration. Each apply method reads
 * that decision when it runs, so after save() each one must run again for the change to show.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

final class ThemePreference {
    static final int SYSTEM = 0;
    static final int LIGHT = 1;
    static final int DARK = 2;

    private static final String FILE = "appearance";
    private static final String KEY = "mode";

    private ThemePreference() {
    }

    static int selected(Context context) {
        int value = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY, SYSTEM);
        // A stored value outside 0..2, such as 5, is read as SYSTEM rather than rejected.
        return value >= SYSTEM && value <= DARK ? value : SYSTEM;
    }

    static boolean isDark(Context context) {
        int selected = selected(context);
        if (selected == DARK) return true;
        if (selected == LIGHT) return false;
        // Only SYSTEM reaches this line. The mask keeps the night bits of uiMode, so an undefined
        // night mode counts as light.
        int mode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    static void save(Context context, int mode) {
        // Rejects anything outside 0..2. apply() on the editor writes in the background, but later
        // reads in this process already see the new value.
        if (mode < SYSTEM || mode > DARK) {
            throw new IllegalArgumentException("Unknown appearance");
        }
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putInt(KEY, mode).apply();
    }

    /**
     * setTheme affects only views created after it, so this call must come before the activity
     * inflates its content.
     */
    static void apply(Activity activity) {
        boolean dark = isDark(activity);
        AtelierStyle.configure(dark);
        activity.setTheme(dark ? R.style.AppTheme : R.style.AppLightTheme);
    }

    static void applySystemBars(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The light-bar flags draw dark icons for a light background, so dark theme clears them
        // and light theme sets them.
        if (isDark(activity)) {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    static void applyWebView(WebView webView) {
        webView.setBackgroundColor(AtelierStyle.BACKGROUND);
        // Darkening is toggled only where the WebView supports the feature; elsewhere only the
        // background colour is set.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(
                    webView.getSettings(),
                    isDark(webView.getContext()));
        }
    }
}
