/*
 * Shows a modal dialog where the shopper picks a size, a color choice and a quantity, then adds
 * the item to the cart or buys it at once. A static show call builds a private instance, and its
 * instance show method lays out the views. add checks the picks, may wait on a ReadinessGate, and
 * then refreshAndAdd fetches the live product list before handing the pick to NativeCartStore. UI
 * handlers and async callbacks share the pick state, the busy flag and a generation counter. Each
 * async step rechecks active, so a callback does nothing once the dialog closes, the activity
 * finishes or a newer attempt starts.
 */
package com.melrivo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeProductSelection {
    /**
     * A gate lets the caller run setup before any cart change; the callback may run on any thread
     * because its result is posted back to the UI thread.
     */
    public interface ReadinessGate { void ensure(ReadyCallback callback); }
    public interface ReadyCallback { void complete(boolean ready, String message); }
    /**
     * Opaque ARGB color for the primary action buttons and the selected size button.
     */
    private static final int BRAND = 0xFFA51657;
    private final Activity activity;
    private final String origin;
    private final JSONObject product;
    private final String currency;
    private final NativeCartStore store;
    private final Runnable openCart;
    private final Runnable buyNow;
    private final NativeImageLoader images;
    private final ReadinessGate readinessGate;
    /**
     * Every view registered here is disabled while busy and enabled again after, so one request
     * can't be started twice.
     */
    private final ArrayList<View> controls = new ArrayList<>();
    private AlertDialog dialog;
    private boolean closed;
    private boolean busy;
    /**
     * Bumped for each add attempt and on dismiss; a callback acts only while its captured value
     * still equals this field.
     */
    private int actionGeneration;
    private ImageView photo;
    private TextView price;
    private TextView error;
    private TextView quantityText;
    /**
     * An empty string means nothing is picked yet; add refuses to go on until both of these are
     * set.
     */
    private String selectedSize = "";
    private String selectedChoice = "";
    private int quantity = 1;

    private NativeProductSelection(Activity activity, String origin, JSONObject product, String currency, NativeCartStore store,
                                   Runnable openCart, Runnable buyNow, ReadinessGate readinessGate) {
        // The product is kept as returned by NativeCartStore.copy, and add builds each cart entry
        // from it.
        this.activity = activity; this.origin = origin; this.product = NativeCartStore.copy(product); this.currency = currency;
        this.store = store; this.openCart = openCart; this.buyNow = buyNow; this.readinessGate = readinessGate;
        images = new NativeImageLoader(activity);
    }

    public static void show(Activity activity, JSONObject product, String currency, NativeCartStore store, Runnable openCart, Runnable buyNow) {
        // Defaults the origin to UrlPolicy.HOME and passes no readiness gate.
        show(activity, UrlPolicy.HOME, product, currency, store, openCart, buyNow);
    }

    public static void show(Activity activity, String origin, JSONObject product, String currency, NativeCartStore store,
                     Runnable openCart, Runnable buyNow) {
        // A null gate makes add go straight to the live refresh without waiting.
        show(activity, origin, product, currency, store, openCart, buyNow, null);
    }

    public static void show(Activity activity, String origin, JSONObject product, String currency, NativeCartStore store,
                     Runnable openCart, Runnable buyNow, ReadinessGate readinessGate) {
        new NativeProductSelection(activity, origin, product, currency, store, openCart, buyNow, readinessGate).show();
    }

    /**
     * Converts density-independent units to pixels, e.g. dp(14) at density 2.0 gives 28 pixels for
     * the corner radius.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text); view.setTextColor(AtelierStyle.TEXT); view.setTextSize(size);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(14)); return drawable;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text); button.setAllCaps(false); button.setTextSize(16); button.setTextColor(0xFFFFFFFF);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(BRAND)); button.setMinHeight(dp(52));
        // Each button made here is also registered in controls, so setBusy covers the quantity and
        // action buttons too.
        button.setOnClickListener(v -> action.run());
        controls.add(button);
        return button;
    }

    private void show() {
        LinearLayout root = column(); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setPadding(dp(20), dp(8), dp(20), dp(18));
        root.setBackgroundColor(AtelierStyle.SURFACE);
        // The category text serves as the heading, with a fixed fallback when it is blank.
        String title = product.optString("category", "").trim();
        TextView heading = label(title.isEmpty() ? "قطعة من دانتيل" : title, 22); heading.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        root.addView(heading);
        photo = new ImageView(activity); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setBackground(background(AtelierStyle.BLUSH)); photo.setClipToOutline(true); photo.setContentDescription("صورة القطعة المختارة"); root.addView(photo, new LinearLayout.LayoutParams(-1, dp(160)));
        JSONArray choices = NativeCartStore.choices(product);
        // The first choice's image is preferred for the photo, then the product's first image;
        // with neither, the photo is hidden until a choice that has an image is checked.
        String startingImage = choices.optJSONObject(0).optString("image", "");
        if (startingImage.isEmpty()) {
            JSONArray productImages = product.optJSONArray("images");
            if (productImages != null) startingImage = productImages.optString(0, "");
        }
        if (!startingImage.isEmpty()) images.show(startingImage, photo); else photo.setVisibility(View.GONE);

        // price must exist before updatePrice runs, because the quantity buttons call it again
        // later.
        price = label("", 19); price.setTextColor(AtelierStyle.PINK); root.addView(price); updatePrice();
        ArrayList<String> sizes = NativeCartStore.sizes(product);
        root.addView(label("المقاس", 16));
        if (sizes.isEmpty()) {
            root.addView(label("المقاسات غير مؤكدة. تواصلي مع المتجر لتأكيد المقاس قبل الطلب.", 15));
        } else {
            // The size row is laid out left to right inside the right-to-left root so the size
            // labels keep their natural order.
            LinearLayout sizeRow = new LinearLayout(activity); sizeRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            HorizontalScrollView sizeScroll = new HorizontalScrollView(activity); sizeScroll.setHorizontalScrollBarEnabled(false); sizeScroll.addView(sizeRow); root.addView(sizeScroll);
            for (String size : sizes) {
                Button sizeButton = new Button(activity); sizeButton.setText(size); sizeButton.setAllCaps(false); sizeButton.setMinHeight(dp(48)); sizeButton.setTextColor(AtelierStyle.TEXT);
                sizeButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(AtelierStyle.BLUSH)); controls.add(sizeButton);
                sizeRow.addView(sizeButton, new LinearLayout.LayoutParams(dp(72), dp(52)));
                // A click on one size restyles every button in the row, so only the tapped one
                // shows the brand tint and white text.
                sizeButton.setOnClickListener(v -> { selectedSize = size; error.setText(""); for (int i = 0; i < sizeRow.getChildCount(); i++) { Button b = (Button) sizeRow.getChildAt(i); boolean selected = b == sizeButton; b.setSelected(selected); b.setTextColor(selected ? 0xFFFFFFFF : AtelierStyle.TEXT); b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(selected ? BRAND : AtelierStyle.BLUSH)); } });
            }
        }
        root.addView(label("اللون", 16)); RadioGroup group = new RadioGroup(activity); group.setOrientation(RadioGroup.VERTICAL); root.addView(group);
        for (int i = 0; i < choices.length(); i++) {
            JSONObject choice = choices.optJSONObject(i); RadioButton option = new RadioButton(activity); option.setId(View.generateViewId()); option.setText(choice.optString("label")); option.setTextColor(AtelierStyle.TEXT); option.setTextSize(16); option.setMinHeight(dp(48)); option.setButtonTintList(android.content.res.ColorStateList.valueOf(AtelierStyle.PINK)); group.addView(option); controls.add(option);
            // The listener is attached before setChecked below, so a single auto-selected choice
            // also fires it; error is still null at that point, hence the null check.
            option.setOnCheckedChangeListener((button, checked) -> { if (checked) { selectedChoice = choice.optString("id"); if (error != null) error.setText(""); String image = choice.optString("image", ""); if (!image.isEmpty()) { photo.setVisibility(View.VISIBLE); images.show(image, photo); } } });
            // With exactly one choice it is checked up front, so the shopper never has to pick a
            // color.
            if (choices.length() == 1) { selectedChoice = choice.optString("id"); option.setChecked(true); }
        }
        LinearLayout quantityRow = new LinearLayout(activity); quantityRow.setGravity(Gravity.CENTER); root.addView(label("الكمية", 16));
        // Quantity never drops below 1.
        Button minus = button("−", () -> { if (this.quantity > 1) { this.quantity--; quantityText.setText(String.valueOf(this.quantity)); updatePrice(); } }); minus.setContentDescription("تقليل الكمية"); quantityRow.addView(minus, new LinearLayout.LayoutParams(dp(58), dp(52)));
        quantityText = label("1", 20); quantityText.setGravity(Gravity.CENTER); quantityText.setContentDescription("الكمية المختارة"); quantityRow.addView(quantityText, new LinearLayout.LayoutParams(0, dp(52), 1));
        // The upper bound is the stock capped at 99: stock 5 allows up to 5, stock 200 allows 99,
        // and stock 0 stops any increase.
        Button plus = button("+", () -> { int max = Math.min(99, product.optInt("stock", 0)); if (this.quantity < max) { this.quantity++; quantityText.setText(String.valueOf(this.quantity)); updatePrice(); } }); plus.setContentDescription("زيادة الكمية"); quantityRow.addView(plus, new LinearLayout.LayoutParams(dp(58), dp(52)));
        root.addView(quantityRow);
        error = label("", 14); error.setTextColor(AtelierStyle.PINK); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(error);
        Button buyButton = button("شراء الآن", () -> add(true));
        Button add = button("إضافة إلى السلة", () -> add(false));
        root.addView(buyButton, new LinearLayout.LayoutParams(-1, dp(56)));
        root.addView(add, new LinearLayout.LayoutParams(-1, dp(56)));
        // Buying needs stock above zero and at least one known size; otherwise both action buttons
        // are disabled, and the message names the missing size list first.
        boolean available = product.optInt("stock", 0) > 0 && !sizes.isEmpty();
        buyButton.setEnabled(available); add.setEnabled(available); if (!available) error.setText(sizes.isEmpty() ? "اختيار المقاس غير متاح لهذه القطعة حاليًا." : "نفد المخزون حاليًا.");
        ScrollView scroll = new ScrollView(activity); scroll.addView(root);
        dialog = new AlertDialog.Builder(activity).setView(scroll).setNegativeButton("إغلاق", null).create();
        // Closing marks the dialog closed and bumps the generation, so any pending gate or network
        // callback finds active false and does nothing.
        dialog.setOnDismissListener(d -> { closed = true; actionGeneration++; images.close(); });
        dialog.show();
    }

    private void updatePrice() {
        String field = NativeCartStore.priceField(currency);
        // When no price field maps to the currency, null is passed through, and
        // NativePricePresentation decides what to display.
        price.setText(NativePricePresentation.display(field == null ? null : product.opt(field), currency, quantity));
    }

    private void add(boolean buyNow) {
        // Ignores taps while a request is pending or after the dialog or activity has gone away.
        if (busy || closed || activity.isFinishing() || activity.isDestroyed()) return;
        if (selectedSize.isEmpty()) { error.setText("اختاري المقاس المناسب أولًا."); return; }
        if (selectedChoice.isEmpty()) { error.setText("اختاري اللون المطلوب أولًا."); return; }
        // The cart entry is the product plus the picked size, choice id and quantity under the
        // keys NativeCartStore reads.
        JSONObject selected = NativeCartStore.copy(product); NativeCartStore.put(selected, "size", selectedSize); NativeCartStore.put(selected, "choiceId", selectedChoice); NativeCartStore.put(selected, "qty", quantity);
        // The generation is taken before any async work, so later checks can tell whether this
        // attempt is still the current one.
        int generation = ++actionGeneration; setBusy(true);
        if (readinessGate == null) {
            refreshAndAdd(buyNow, selected, generation);
            return;
        }
        error.setText("جارٍ تجهيز سلتكِ المحفوظة…");
        AtomicBoolean completed = new AtomicBoolean();
        // Results are moved to the UI thread; the completed flag lets only the first report act,
        // even if the gate calls back more than once.
        ReadyCallback readyCallback = (ready, message) -> activity.runOnUiThread(() -> {
            if (!active(generation) || !completed.compareAndSet(false, true)) return;
            if (!ready) {
                setBusy(false);
                error.setText(message == null || message.isEmpty()
                        ? "تعذّر تجهيز السلة السابقة. لم نغيّر اختياراتكِ؛ حاولي مجددًا."
                        : message);
                return;
            }
            refreshAndAdd(buyNow, selected, generation);
        });
        try {
            readinessGate.ensure(readyCallback);
        } catch (RuntimeException failure) {
            readyCallback.complete(false,
                    "تعذّر تجهيز السلة السابقة. لم نغيّر اختياراتكِ؛ حاولي مجددًا.");
        }
    }

    private boolean active(int generation) {
        // An attempt is current only if the dialog is open, no newer attempt or dismissal has
        // bumped the generation, and the activity is alive.
        return !closed && generation == actionGeneration && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void setBusy(boolean value) {
        busy = value; for (View control : controls) control.setEnabled(!value);
        // The dialog stays cancelable and its close button enabled even while busy, so the shopper
        // can always leave; dismissing cancels the pending attempt through the generation.
        dialog.setCancelable(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
    }

    private void refreshAndAdd(boolean buyNow, JSONObject selected, int generation) {
        if (!active(generation)) return;
        error.setText("جارٍ التحقق من السعر والمخزون…");
        // Asks the origin for the current product list so price, stock and options are checked
        // against live data rather than the data shown.
        NativeApi.request(activity, origin, "/api/products", "GET", null, result -> {
            if (!active(generation)) return;
            // Controls are enabled again before the outcome is known, so every failure path below
            // leaves the form usable.
            setBusy(false);
            JSONArray live = NativeCatalogContract.products(result.json);
            if (!result.ok() || live == null) {
                error.setText("تعذر تحديث التوفر. لم نغيّر سلتكِ؛ حاولي مجددًا.");
                return;
            }
            boolean added;
            try { added = store.add(selected, live); }
            catch (IllegalStateException stateError) { error.setText(stateError.getMessage()); return; }
            if (!added) { error.setText("تغيّر توفر المقاس أو اللون أو الكمية، أو وصلتِ للحد الأقصى للسلة. راجعي السلة."); return; }
            // Dismissing first fires the dismiss listener, which closes the image loader and stops
            // late callbacks before the next screen opens.
            dialog.dismiss();
            if (buyNow && this.buyNow != null) this.buyNow.run();
            else if (buyNow) {
                if (openCart != null) openCart.run();
            }
            else {
                // A plain add shows a short confirmation and then opens the cart when a cart
                // action was given.
                android.widget.Toast.makeText(activity, "تمت الإضافة إلى السلة", android.widget.Toast.LENGTH_SHORT).show();
                if (openCart != null) openCart.run();
            }
        });
    }
}
