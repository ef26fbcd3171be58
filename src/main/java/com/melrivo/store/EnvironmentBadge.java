/*
 * Builds a full-width banner for the demo environment. Its text is one of two fixed messages,
 * chosen by whether the environment is operational. The banner is only added to a layout when demo
 * mode is on.
 */
package com.melrivo.store;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class EnvironmentBadge {
    private EnvironmentBadge() {}

    /**
     * Returns a styled badge without attaching it. Callers that want the demo check should use add
     * instead.
     */
    static TextView create(Activity owner) {
        TextView badge = new TextView(owner);
        badge.setText(AppEnvironment.operational()
                ? "\u0628\u064a\u0626\u0629 \u062a\u062c\u0631\u064a\u0628\u064a\u0629 · \u0628\u064a\u0627\u0646\u0627\u062a \u0648\u0647\u0645\u064a\u0629 · \u0644\u0627 \u0637\u0644\u0628\u0627\u062a \u0623\u0648 \u0645\u062f\u0641\u0648\u0639\u0627\u062a \u062d\u0642\u064a\u0642\u064a\u0629"
                : "\u0628\u064a\u0626\u0629 \u062a\u062c\u0631\u064a\u0628\u064a\u0629 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629 · \u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u062e\u0631\u0648\u062c \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629");
        badge.setTextSize(12);
        badge.setTextColor(0xff542c00);
        badge.setBackgroundColor(0xffffe0a8);
        badge.setGravity(Gravity.CENTER);
        // Converts 6 density-independent pixels to physical pixels, so a device with density 2.0
        // gets 12 px of padding on every side.
        int pad = Math.round(6 * owner.getResources().getDisplayMetrics().density);
        badge.setPadding(pad, pad, pad, pad);
        // A polite live region lets accessibility services read text changes without interrupting
        // speech already under way.
        badge.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return badge;
    }

    static void add(Activity owner, LinearLayout root) {
        if (AppEnvironment.isDemo()) {
            // The -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            root.addView(create(owner), new LinearLayout.LayoutParams(-1, -2));
        }
    }
}
