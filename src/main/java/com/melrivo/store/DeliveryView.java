/*
 * Builds a scrollable right-to-left delivery screen with a flat-fee card, a coverage strip, a grid
 * of governorate cells, a banner for the chosen governorate, a numbered steps card and a button
 * that hands control back through the onShop callback. The chosen governorate lives in the
 * selected field. It is restored from the activity's private preferences under
 * "deliveryGovernorate" and written back there. Every change goes through updateSelection, which
 * restyles all cells in choices and rewrites the coverage banner. Small helpers convert dp values
 * and build rows, columns, text views, rounded shapes and top-margined children, so the
 * constructor reads as a layout script.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

final class DeliveryView extends ScrollView {
    /**
     * Fourteen names in grid order. A stored preference counts only if it equals one of them
     * exactly, and each name doubles as its cell's tag.
     */
    private static final String[] GOVERNORATES = {
            "إدلب", "حلب", "دمشق", "ريف دمشق", "حمص", "حماة", "اللاذقية",
            "طرطوس", "درعا", "السويداء", "القنيطرة", "دير الزور", "الرقة", "الحسكة"
    };

    private final Activity activity;
    private final int ROSE = AtelierStyle.PINK;
    private final int INK = AtelierStyle.TEXT;
    private final int MUTED = AtelierStyle.MUTED;
    private final int BLUSH = AtelierStyle.BLUSH;
    private final int LINE = AtelierStyle.LINE;
    /**
     * Every governorate cell, in array order, so updateSelection can restyle the whole grid in one
     * pass.
     */
    private final ArrayList<TextView> choices = new ArrayList<>();
    /**
     * An empty string means no choice; otherwise the value is one of GOVERNORATES, as the
     * constructor check and the click handler ensure.
     */
    private String selected;
    /**
     * Created in the constructor before the first updateSelection call, which writes into it.
     */
    private TextView coverage;

    DeliveryView(Activity activity, Runnable onShop) {
        super(activity);
        this.activity = activity;
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(AtelierStyle.BACKGROUND);
        selected = activity.getPreferences(Context.MODE_PRIVATE).getString("deliveryGovernorate", "");
        // An unknown stored name falls back to no selection, so no cell is marked and the banner
        // shows the general all-governorates message.
        if (!Arrays.asList(GOVERNORATES).contains(selected)) selected = "";

        LinearLayout root = column();
        root.setPadding(dp(18), dp(12), dp(18), dp(24));
        addView(root);

        TextView title = text("توصيل مخمل", 24, INK, true);
        // The accessibility heading flag exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        root.addView(title);
        add(root, text("من إدلب إلى جميع المحافظات", 14, MUTED, false), 6);

        LinearLayout feeBox = column();
        feeBox.setPadding(dp(20), dp(18), dp(20), dp(18));
        feeBox.setBackground(shape(BLUSH, 22, 0));
        LinearLayout feeTitle = row();
        ImageView feeIcon = new ImageView(activity);
        feeIcon.setImageDrawable(new PremiumIcon("delivery", ROSE));
        feeIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        feeTitle.addView(feeIcon, new LinearLayout.LayoutParams(dp(27), dp(27)));
        TextView feeHeading = text("التوصيل إلى كل سوريا", 16, INK, true);
        LinearLayout.LayoutParams feeHeadingParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        feeHeadingParams.setMargins(dp(10), 0, dp(10), 0);
        feeTitle.addView(feeHeading, feeHeadingParams);
        feeBox.addView(feeTitle);
        LinearLayout price = row();
        // Above 1.3× font scale, the amount and its caption stack vertically instead of sharing
        // one line.
        if (getResources().getConfiguration().fontScale > 1.3f) price.setOrientation(LinearLayout.VERTICAL);
        TextView amount = text("١ $", 36, ROSE, true);
        // Forced left-to-right so the numeral and the dollar sign keep their order inside the RTL
        // layout.
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        price.addView(amount);
        LinearLayout priceText = column();
        priceText.addView(text("دولار واحد للطلب", 15, INK, true));
        add(priceText, text("أجرة التوصيل", 13, MUTED, false), 5);
        // A stacked layout gets full width, because a zero width with weight would be weighed
        // along the vertical axis. Side by side, the caption takes whatever width the amount
        // leaves. At exactly 1.3 the side-by-side branch applies.
        LinearLayout.LayoutParams textParams = getResources().getConfiguration().fontScale > 1.3f ?
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) :
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(dp(12), dp(4), dp(12), 0);
        price.addView(priceText, textParams);
        add(feeBox, price, 16);
        add(root, feeBox, 20);

        LinearLayout providers = row();
        providers.setPadding(dp(13), dp(12), dp(13), dp(12));
        providers.setBackground(shape(AtelierStyle.SURFACE, 16, 1));
        ImageView providerIcon = new ImageView(activity);
        providerIcon.setImageDrawable(new PremiumIcon("location", ROSE));
        providers.addView(providerIcon, new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView providerText = text("١٤ محافظة  ·  أجرة واحدة", 14, INK, true);
        LinearLayout.LayoutParams providerTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        providerTextParams.setMargins(dp(10), 0, dp(10), 0);
        providers.addView(providerText, providerTextParams);
        add(root, providers, 12);

        add(root, text("اختاري محافظتك", 18, INK, true), 22);
        add(root, text("اطّلعي على التغطية في منطقتك", 14, MUTED, false), 6);
        LinearLayout governorates = column();
        // One column above 1.3× font scale, otherwise three on screens at least 600dp wide and two
        // below. For example, three columns give rows of 3, 3, 3, 3 and 2.
        int columns = getResources().getConfiguration().fontScale > 1.3f ? 1 : (getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2);
        LinearLayout row = null;
        for (int i = 0; i < GOVERNORATES.length; i++) {
            // A fresh row starts at each multiple of columns. i = 0 always starts one, so row is
            // set before the first cell is added.
            if (i % columns == 0) {
                row = row();
                governorates.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            String name = GOVERNORATES[i];
            TextView choice = text(name, 15, INK, false);
            // The tag carries the name that updateSelection compares with selected.
            choice.setTag(name);
            choice.setGravity(Gravity.CENTER);
            choice.setPadding(dp(12), dp(14), dp(12), dp(14));
            choice.setMinHeight(dp(52));
            choice.setFocusable(true);
            // A tap saves the name with apply, which writes in the background, and restyles at
            // once without waiting for the write.
            choice.setOnClickListener(view -> {
                selected = name;
                activity.getPreferences(Context.MODE_PRIVATE).edit().putString("deliveryGovernorate", selected).apply();
                updateSelection();
            });
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            choiceParams.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(choice, choiceParams);
            choices.add(choice);
        }
        // Fill the last row with empty cells so its choices keep the same width.
        if (GOVERNORATES.length % columns != 0) {
            // The number of missing cells is columns minus the remainder. With 3 columns, 14 % 3 =
            // 2 leaves one spacer; 2 columns divide 14 evenly, and 1 column never leaves a gap.
            for (int i = GOVERNORATES.length % columns; i < columns; i++) {
                // A 1-pixel-high spacer with weight 1 takes a cell's share of width without
                // showing anything.
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        add(root, governorates, 12);

        coverage = text("", 14, ROSE, true);
        coverage.setGravity(Gravity.CENTER);
        coverage.setPadding(dp(14), dp(14), dp(14), dp(14));
        coverage.setBackground(shape(BLUSH, 16, 0));
        // Polite live region, so screen readers announce the new banner text after each selection.
        coverage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, coverage, 12);
        // Applies the restored selection; it must come after coverage is assigned above.
        updateSelection();

        LinearLayout steps = column();
        steps.setPadding(dp(16), dp(16), dp(16), dp(16));
        steps.setBackground(shape(AtelierStyle.SURFACE, 18, 1));
        steps.addView(text("طلبك بخطوات واضحة", 15, INK, true));
        add(steps, step("١", "اختاري القطعة", "شاهدي الصور والفيديو وحددي ما يناسبك."), 15);
        add(steps, step("٢", "أكملي بيانات الطلب", "المقاس والكمية والعنوان في صفحة الطلب."), 15);
        add(steps, step("٣", "راجعي الطلب وأكّديه", "تحققي من بيانات التواصل والمبلغ قبل التأكيد."), 15);
        add(root, steps, 16);

        TextView shop = text("تسوّقي الآن", 16, Color.WHITE, true);
        shop.setGravity(Gravity.CENTER);
        shop.setMinHeight(dp(52));
        shop.setFocusable(true);
        shop.setPadding(dp(16), dp(15), dp(16), dp(15));
        shop.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), AtelierStyle.button(dp(16)), null));
        // Navigation is left to the caller's callback.
        shop.setOnClickListener(view -> onShop.run());
        add(root, shop, 16);
        TextView note = text("اختيار المحافظة هنا لعرض التغطية. يُكتب عنوان التوصيل ويُؤكّد الطلب في شاشة الطلب.", 13, MUTED, false);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(dp(4), 1f);
        add(root, note, 12);
    }

    /**
     * Rebuilds each cell's background rather than toggling state. The active cell gets brand fill,
     * no stroke, white text and a light ripple; the others get surface fill with a 1dp outline.
     * The content description appends a suffix for selected or coverage. The banner falls back to
     * the general message when nothing is selected.
     */
    private void updateSelection() {
        for (TextView choice : choices) {
            // Every cell has a tag, so getTag is never null here; an empty selected matches no
            // cell.
            boolean active = choice.getTag().equals(selected);
            choice.setTextColor(active ? Color.WHITE : INK);
            choice.setBackground(new RippleDrawable(ColorStateList.valueOf(active ? 0x30FFFFFF : 0x20711C3B),
                    shape(active ? AtelierStyle.BRAND : AtelierStyle.SURFACE, 14, active ? 0 : 1), null));
            choice.setSelected(active);
            choice.setContentDescription(choice.getText() + (active ? "، محددة" : "، عرض التغطية"));
        }
        coverage.setText(selected.isEmpty() ?
                "توصيل بدولار واحد إلى جميع المحافظات" :
                "نوصل إلى " + selected + "  ·  ١ دولار للطلب");
    }

    /**
     * One numbered step: a badge with a fixed minimum size beside a title and body column. Top
     * gravity keeps the badge level with the title when the body wraps.
     */
    private LinearLayout step(String number, String title, String body) {
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        TextView badge = text(number, 14, ROSE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(32));
        badge.setMinHeight(dp(32));
        badge.setPadding(dp(6), dp(4), dp(6), dp(4));
        badge.setBackground(shape(BLUSH, 12, 0));
        row.addView(badge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout textColumn = column();
        textColumn.addView(text(title, 15, INK, true));
        TextView description = text(body, 13, MUTED, false);
        description.setLineSpacing(dp(3), 1f);
        add(textColumn, description, 5);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // In RTL the badge sits on the right, so this right margin is the gap between the badge
        // and the text.
        textParams.setMargins(0, 0, dp(11), 0);
        row.addView(textColumn, textParams);
        return row;
    }

    /**
     * Rounds dp to pixels for the display density. For example, 18dp at density 2.75 is 49.5,
     * rounded to 50.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal by LinearLayout default, with children centred vertically.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The size is in sp, so it follows the user's font scale, and medium switches to the
     * sans-serif-medium face. Font padding is dropped so margins alone set the spacing.
     */
    private TextView text(String value, int sizeSp, int color, boolean medium) {
        TextView item = new TextView(activity);
        item.setText(value);
        item.setTextSize(sizeSp);
        item.setTextColor(color);
        item.setIncludeFontPadding(false);
        item.setGravity(Gravity.CENTER_VERTICAL);
        if (medium) item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return item;
    }

    /**
     * Radius and stroke are in dp. A stroke of 0 draws no outline; otherwise the outline uses
     * LINE.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(fill);
        item.setCornerRadius(dp(radius));
        if (stroke > 0) item.setStroke(dp(stroke), LINE);
        return item;
    }

    /**
     * Adds a full-width, content-height child with its top margin converted from dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }
}
