package com.melrivo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCheckoutView extends LinearLayout {

    interface CatalogReader {
        Future<?> read(NativeApi.Callback callback);
    }
    private static final String SHIPPING = "أجرة الشحن دولار واحد للطلب، منفصلة عن سعر القطع. عند الدفع بالليرة نؤكد معكِ قيمة الشحن بعملة الدفع قبل الدفع.";
    private static final int BRAND = 0xFFA51657;
    private static final String[] PROVINCES = {"اختاري المحافظة","إدلب","حلب","دمشق","ريف دمشق","حمص","حماة","اللاذقية","طرطوس","درعا","القنيطرة","دير الزور","الرقة","الحسكة","السويداء"};
    private static final String[] PAYMENTS = {"اختاري طريقة الدفع","شام كاش","الدفع عند الاستلام"};
    private static final String[] CURRENCIES = {"", "TRY", "SYP", "USD"};

    private final Activity activity;
    private final String origin;
    private final NativeCartStore store;
    private final Runnable back;
    private final CatalogReader catalogReader;
    private final ArrayList<View> controls = new ArrayList<>();
    private LinearLayout content;
    private TextView status;
    private Button submit;
    private EditText name, phone, address;
    private Spinner province, payment, currency;
    private CheckBox consent;
    private Future<?> readRequest;
    private boolean submitting, loading, catalogCurrent, closed;
    private JSONArray catalog = new JSONArray(), items = new JSONArray();
    private String cartError, draftName = "", draftPhone = "", draftAddress = "", draftProvince = "",
            draftPayment = "", draftCurrency = "";
    private JSONObject confirmation;

    public NativeCheckoutView(Activity activity, String origin, NativeCartStore store, Runnable back) {
        this(activity, origin, store, back, new JSONArray());
    }

    public NativeCheckoutView(Activity activity, NativeCartStore store, Runnable back) {
        this(activity, UrlPolicy.HOME, store, back);
    }

    public NativeCheckoutView(
            Activity activity, String origin, NativeCartStore store, Runnable back, JSONArray catalog) {
        this(activity, origin, store, back, catalog,
                handler -> NativeApi.request(activity, origin, "/api/products", "GET", null, handler));
    }

    NativeCheckoutView(Activity activity, String origin, NativeCartStore store,
            Runnable back, JSONArray catalog, CatalogReader catalogReader) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.store = store;
        this.back = back;
        this.catalog = catalog == null ? new JSONArray() : catalog;
        this.catalogReader = catalogReader;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setBackgroundColor(AtelierStyle.BACKGROUND);
        loadPreview();
        render();
        refresh();
    }

    public boolean isSubmitting() {
        return submitting;
    }

    public void close() {
        captureDraft();
        closed = true;
        Future<?> request = readRequest;
        if (request != null) request.cancel(true);
    }

    private boolean loadPreview() {
        try {
            items = store.preview(catalog);
            cartError = null;
            return true;
        } catch (IllegalStateException error) {
            items = new JSONArray();
            cartError = error.getMessage();
            return false;
        }
    }

    public void refresh() {
        if (loading || submitting || closed) return;
        captureDraft();
        catalogCurrent = false;
        if (!loadPreview()) {
            render();
            return;
        }
        loading = true;
        render();
        readRequest = catalogReader.read(result -> {
            if (closed) return;
            loading = false;
            JSONArray products = NativeCatalogContract.products(result.json);
            if (!result.ok() || products == null) {
                render();
                showError("تعذر تحديث السلة. تحققي من الاتصال واضغطي تحديث الأسعار والتوفر.");
                return;
            }
            try {
                NativeCartStore.Cart current = store.refresh(products);
                catalog = products;
                items = current.items;
                catalogCurrent = true;
                render();
                if (current.adjusted) showError(
                        "حدّثنا السلة بحسب المقاسات والألوان والمخزون الحالي. راجعي الاختيارات والكمية قبل التأكيد.");
            } catch (IllegalStateException error) {
                cartError = error.getMessage();
                render();
            }
        });
    }

    public void saveState(Bundle state) {
        captureDraft();
        state.putString("nativeCheckoutName", draftName);
        state.putString("nativeCheckoutPhone", draftPhone);
        state.putString("nativeCheckoutAddress", draftAddress);
        state.putString("nativeCheckoutProvince", draftProvince);
        state.putString("nativeCheckoutPayment", draftPayment);
        state.putString("nativeCheckoutCurrency", draftCurrency);
        if (confirmation != null) state.putString("nativeCheckoutConfirmation", confirmation.toString());
    }

    public void restoreState(Bundle state) {
        if (state == null) return;
        draftName = state.getString("nativeCheckoutName", "");
        draftPhone = state.getString("nativeCheckoutPhone", "");
        draftAddress = state.getString("nativeCheckoutAddress", "");
        draftProvince = state.getString("nativeCheckoutProvince", "");
        draftPayment = state.getString("nativeCheckoutPayment", "");
        draftCurrency = state.getString("nativeCheckoutCurrency", "");
        try {
            String saved = state.getString("nativeCheckoutConfirmation");
            if (saved != null) confirmation = new JSONObject(saved);
        } catch (Exception ignored) {}
        render();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(VERTICAL);
        return view;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(16));
        drawable.setStroke(dp(1), AtelierStyle.LINE);
        return drawable;
    }

    private TextView label(String text, int sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(AtelierStyle.TEXT);
        view.setTextSize(sp);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    private Button button(String text, Runnable action, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(dp(50));
        button.setTextColor(primary ? Color.WHITE : AtelierStyle.TEXT);
        button.setBackgroundTintList(ColorStateList.valueOf(primary ? BRAND : AtelierStyle.BLUSH));
        button.setOnClickListener(view -> action.run());
        controls.add(button);
        return button;
    }

    private void addSection(LinearLayout section) {
        section.setPadding(dp(16), dp(12), dp(16), dp(12));
        section.setBackground(shape(AtelierStyle.SURFACE));
        LinearLayout.LayoutParams params = new LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(12));
        content.addView(section, params);
    }

    private void render() {
        removeAllViews();
        controls.clear();
        name = phone = address = null;
        province = payment = currency = null;
        consent = null;
        submit = null;
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(14), dp(8), dp(14), dp(8));
        TextView title = label(confirmation == null ? "سلة دانتيل" : "تم تسجيل الطلب", 23);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        toolbar.addView(title, new LayoutParams(0, -2, 1));
        toolbar.addView(button("العودة", () -> {
            if (!submitting) { captureDraft(); if (back != null) back.run(); }
        }, false));
        addView(toolbar);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        content = column();
        content.setPadding(dp(14), dp(4), dp(14), dp(24));
        scroll.addView(content);
        addView(scroll, new LayoutParams(-1, 0, 1));
        status = label("", 15);
        status.setTextColor(AtelierStyle.PINK);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        if (confirmation != null) {
            showConfirmation();
            return;
        }
        if (cartError != null) {
            showError(cartError);
            content.addView(button("إعادة قراءة السلة المحفوظة", this::refresh, false));
            return;
        }
        if (store.hasPending()) content.addView(label("توجد محاولة طلب لم يصل تأكيدها. عند إعادة المحاولة بالبيانات نفسها نستخدم رقمها السابق لتجنب تكرار الطلب.", 14));
        if (loading) {
            content.addView(new ProgressBar(activity));
            content.addView(label("جارٍ تحديث السلة والأسعار…", 16));
        }
        Button refresh = button("تحديث الأسعار والتوفر", this::refresh, false);
        refresh.setEnabled(!loading);
        content.addView(refresh, new LayoutParams(-1, dp(52)));
        if (loading && items.length() == 0) return;
        if (items.length() == 0) {
            content.addView(label("سلتكِ فارغة. اختاري المقاس واللون من صفحة المنتج ثم أضيفيه إلى السلة.", 17));
            return;
        }
        if (!catalogCurrent) content.addView(label(
                "اختياراتكِ محفوظة من السلة السابقة والجديدة. الأسعار والتوفر بحاجة إلى تحديث قبل تأكيد الطلب.", 15));
        for (int index = 0; index < items.length(); index++) itemRow(items.optJSONObject(index));
        if (!catalogCurrent) return;

        LinearLayout order = column();
        TextView heading = label("إكمال الطلب", 21);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        order.addView(heading);
        name = field(order, "الاسم الكامل بالعربية", draftName,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 100);
        phone = field(order, "رقم الهاتف السوري", draftPhone, InputType.TYPE_CLASS_PHONE, 40);
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        province = spinner(order, "المحافظة", PROVINCES, draftProvince);
        address = field(order, "العنوان التفصيلي — اختياري", draftAddress,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 300);
        address.setSingleLine(false);
        address.setMinLines(2);
        payment = spinner(order, "طريقة الدفع", PAYMENTS, draftPayment);
        currency = spinner(order, "عملة الطلب", new String[]{"اختاري عملة الطلب", "الليرة التركية — ل.ت", "الليرة السورية — ل.س", "الدولار الأمريكي — $"}, "");
        currency.setSelection(Math.max(0, Arrays.asList(CURRENCIES).indexOf(draftCurrency)));
        total = label("", 20);
        total.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        total.setTextColor(AtelierStyle.PINK);
        order.addView(total);
        updateTotal();
        order.addView(label(AppEnvironment.isDemo()
                ? "شحن تجريبي فقط؛ لا دفع أو توصيل حقيقي."
                : SHIPPING, 14));
        consent = new CheckBox(activity);
        consent.setText("راجعتُ المقاسات والألوان والأسعار وبياناتي، وأوافق على عدم التبديل أو الترجيع.");
        consent.setTextSize(15);
        consent.setTextColor(AtelierStyle.TEXT);
        consent.setButtonTintList(ColorStateList.valueOf(AtelierStyle.PINK));
        consent.setMinHeight(dp(56));
        order.addView(consent);
        controls.add(consent);
        order.addView(submit = button("تأكيد الطلب", this::submitOrder, true),
                new LayoutParams(-1, dp(58)));
        addSection(order);
        AdapterView.OnItemSelectedListener selectionChanged = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (consent != null) consent.setChecked(false);
                if (parent == currency) updateTotal();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
        province.setOnItemSelectedListener(selectionChanged);
        payment.setOnItemSelectedListener(selectionChanged);
        currency.setOnItemSelectedListener(selectionChanged);
        setBusy(submitting);
    }

    private EditText field(LinearLayout form, String hint, String value, int inputType, int max) {
        TextView label = label(hint, 15);
        form.addView(label);
        EditText field = new EditText(activity);
        field.setId(View.generateViewId());
        label.setLabelFor(field.getId());
        field.setTextColor(AtelierStyle.TEXT);
        field.setHintTextColor(AtelierStyle.MUTED);
        field.setTextSize(17);
        field.setInputType(inputType);
        field.setText(value);
        field.setMinHeight(dp(52));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setSingleLine(true);
        field.setBackgroundTintList(ColorStateList.valueOf(AtelierStyle.PINK));
        form.addView(field, new LayoutParams(-1, -2));
        controls.add(field);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (consent != null) consent.setChecked(false);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        return field;
    }

    private Spinner spinner(LinearLayout form, String hint, String[] values, String draft) {
        TextView label = label(hint, 15);
        form.addView(label);
        Spinner spinner = new Spinner(activity);
        spinner.setId(View.generateViewId());
        label.setLabelFor(spinner.getId());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convert, parent);
                view.setTextColor(AtelierStyle.TEXT);
                view.setTextSize(16);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(draft)));
        spinner.setContentDescription(hint);
        form.addView(spinner, new LayoutParams(-1, dp(54)));
        controls.add(spinner);
        return spinner;
    }

    private void itemRow(JSONObject item) {
        if (item == null) return;
        LinearLayout row = column();
        String category = item.optString("category", "");
        TextView title = label(category.isEmpty() ? "قطعة محفوظة من دانتيل" : category, 18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(title);
        if (!catalogCurrent) row.addView(label("رمز القطعة: " + item.optString("id"), 14));
        row.addView(label("المقاس: " + item.optString("size") + "   •   اللون: "
                + item.optString("selectedColor"), 15));
        StringBuilder prices = new StringBuilder();
        for (String code : new String[]{"TRY", "SYP", "USD"}) {
            if (prices.length() > 0) prices.append('\n');
            prices.append(NativePricePresentation
                    .display(item.opt(NativeCartStore.priceField(code)), code));
        }
        row.addView(label((catalogCurrent ? "" : "أسعار محفوظة — ")
                + prices, 15));
        LinearLayout quantityRow = new LinearLayout(activity);
        quantityRow.setGravity(Gravity.CENTER_VERTICAL);
        String key = NativeCartStore.key(item);
        int quantity = item.optInt("qty", 1);
        Button minus = button("−", () -> changeQuantity(key, quantity - 1), false);
        Button plus = button("+", () -> changeQuantity(key, quantity + 1), false);
        minus.setEnabled(catalogCurrent && !loading);
        plus.setEnabled(catalogCurrent && !loading);
        quantityRow.addView(minus, new LayoutParams(dp(54), dp(50)));
        TextView quantityLabel = label(String.valueOf(quantity), 19);
        quantityLabel.setGravity(Gravity.CENTER);
        quantityLabel.setContentDescription("الكمية " + quantity);
        quantityRow.addView(quantityLabel, new LayoutParams(0, dp(50), 1));
        quantityRow.addView(plus, new LayoutParams(dp(54), dp(50)));
        row.addView(quantityRow);
        Button remove = button("حذف من السلة", () -> changeQuantity(key, 0), false);
        remove.setEnabled(!loading);
        row.addView(remove, new LayoutParams(-1, dp(50)));
        addSection(row);
    }

    private void changeQuantity(String key, int next) {
        if (submitting || loading || closed) return;
        if (next > 0 && !catalogCurrent) {
            showError("حدّثي الأسعار والتوفر قبل تعديل الكمية.");
            return;
        }
        captureDraft();
        try {
            if (next <= 0 ? !store.remove(key) : !store.quantity(key, next, catalog)) {
                showError("وصلتِ إلى الكمية المتاحة أو الحد الأقصى للسلة.");
                return;
            }
            if (catalogCurrent) {
                items = store.refresh(catalog).items;
            } else {
                loadPreview();
            }
            render();
        } catch (IllegalStateException error) {
            showError(error.getMessage());
        }
    }

    private void captureDraft() {
        if (name != null) draftName = name.getText().toString();
        if (phone != null) draftPhone = phone.getText().toString();
        if (address != null) draftAddress = address.getText().toString();
        if (province != null) draftProvince = province.getSelectedItemPosition() > 0
                ? String.valueOf(province.getSelectedItem()) : "";
        if (payment != null) draftPayment = payment.getSelectedItemPosition() > 0
                ? String.valueOf(payment.getSelectedItem()) : "";
        if (currency != null) draftCurrency = CURRENCIES[Math.max(0, currency.getSelectedItemPosition())];
    }

    private TextView total;
    private void updateTotal() {
        if (total == null) return;
        String code = currency == null ? draftCurrency
                : CURRENCIES[Math.max(0, currency.getSelectedItemPosition())];
        BigDecimal amount = exactTotal(items, code);
        total.setText(code.isEmpty() ? "اختاري عملة الطلب"
                : amount == null ? "سعر بعض القطع غير متوفر بهذه العملة"
                : "مجموع المنتجات دون الشحن: " + amount(amount, code));
    }

    private String amount(BigDecimal value, String code) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("ar", "SY"));
        format.setMaximumFractionDigits("USD".equals(code) ? 2 : 0);
        format.setRoundingMode(RoundingMode.UNNECESSARY);
        return format.format(value) + " " + NativeCartStore.symbol(code);
    }

    static BigDecimal exactTotal(JSONArray source, String code) {
        return exactTotal(source, code, true);
    }

    private static BigDecimal exactTotal(JSONArray source, String code, boolean requirePositive) {
        String field = NativeCartStore.priceField(code);
        if (field == null || source == null) return null;
        ArrayList<NativeCheckoutContract.Line> validated = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) return null;
            validated.add(new NativeCheckoutContract.Line(item.opt(field), item.optInt("qty", 1)));
        }
        return requirePositive ? NativeCheckoutContract.total(validated, code)
                : NativeCheckoutContract.quotedTotal(validated, code);
    }

    static JSONObject quotedLine(JSONObject source) {
        if (source == null) return null;
        JSONObject line = NativeCartStore.selection(source);
        for (String code : new String[]{"TRY", "SYP", "USD"}) {
            String field = NativeCartStore.priceField(code);
            Number quote = NativeCheckoutContract.quote(source.opt(field), code);
            if (quote == null) return null;
            NativeCartStore.put(line, field, quote);
        }
        return line;
    }

    private void showError(String message) {
        if (status != null) {
            status.setText(message == null ? "تعذر إكمال العملية." : message);
            status.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        }
    }

    private void invalid(String message, View field) {
        showError(message);
        if (field != null) {
            field.requestFocus();
            field.requestRectangleOnScreen(
                    new Rect(0, 0, field.getWidth(), field.getHeight()), true);
        }
    }

    private void setBusy(boolean busy) {
        for (View control : controls) control.setEnabled(!busy);
        if (submit != null) submit.setText(busy ? "جارٍ إرسال الطلب…" : "تأكيد الطلب");
    }

    private void submitOrder() {
        if (submitting || loading || closed) return;
        captureDraft();
        if (!catalogCurrent) {
            showError("حدّثي الأسعار والتوفر قبل تأكيد الطلب. اختياراتكِ ما زالت محفوظة.");
            return;
        }
        if (items.length() == 0) { showError("السلة فارغة."); return; }
        if (!validArabicName(draftName)) {
            invalid("اكتبي اسمكِ الكامل بالحروف العربية، مطابقًا تمامًا لمعلوماتكِ الشخصية.", name); return;
        }
        if (!validSyrianPhone(draftPhone)) {
            invalid("اكتبي رقم هاتف سوريًا صحيحًا؛ تُقبل الأرقام السورية فقط.", phone); return;
        }
        if (draftProvince.isEmpty()) { invalid("اختاري المحافظة لإكمال الطلب.", province); return; }
        if (draftPayment.isEmpty()) { invalid("اختاري طريقة الدفع لإكمال الطلب.", payment); return; }
        if (draftCurrency.isEmpty() || exactTotal(items, draftCurrency) == null) {
            invalid("اختاري عملة متوفرة لجميع قطع الطلب.", currency); return;
        }
        if (consent == null || !consent.isChecked()) {
            invalid("راجعي بيانات الطلب ووافقي على عدم التبديل أو الترجيع قبل التأكيد.", consent); return;
        }
        JSONObject body = new JSONObject();
        JSONArray minimalItems = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || !NativeCartStore.sizes(item).contains(item.optString("size"))) {
                showError("أحد المقاسات يحتاج إلى تحديث. حدّثي السلة أولًا.");
                return;
            }
            JSONObject minimalItem = quotedLine(item);
            if (minimalItem == null) {
                showError("السعر يحتاج إلى تحديث. الدولار يقبل منزلتين عشريتين، والتركي والسوري أعدادًا صحيحة.");
                return;
            }
            minimalItems.put(minimalItem);
        }
        if (exactTotal(items, "USD", false) == null) {
            showError("إجمالي الدولار يتجاوز المبلغ المدعوم. قلّلي عدد القطع قبل الطلب.");
            return;
        }
        NativeCartStore.put(body, "customerName", draftName.trim());
        NativeCartStore.put(body, "phone", normalizePhone(draftPhone));
        NativeCartStore.put(body, "province", draftProvince);
        NativeCartStore.put(body, "address", draftAddress.trim().isEmpty()
                ? "يُستكمل عبر واتساب" : draftAddress.trim());
        NativeCartStore.put(body, "paymentMethod", draftPayment);
        NativeCartStore.put(body, "currency", draftCurrency);
        NativeCartStore.put(body, "orderPolicyAccepted", true);
        NativeCartStore.put(body, "shippingCompany", "شركة الشحن يحددها المتجر");
        NativeCartStore.put(body, "items", minimalItems);
        // Reject request bodies larger than 64512 bytes of UTF-8.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > 64512) {
            showError("بيانات السلة أكبر من الحد المسموح للطلب. قلّلي عدد الاختيارات ثم حاولي مجددًا.");
            return;
        }
        NativeCartStore.Attempt attempt;
        try {
            attempt = store.prepare(body);
        } catch (IllegalStateException error) {
            showError(error.getMessage());
            return;
        }
        if (!"ready".equals(attempt.kind)) {
            showConflict(attempt);
            return;
        }
        NativeCartStore.put(body, "requestId", attempt.id);
        submitting = true;
        setBusy(true);
        showError("جارٍ إرسال الطلب…");
        send(body, attempt, minimalItems, false);
    }

    private void showConflict(NativeCartStore.Attempt attempt) {
        String message = "expired".equals(attempt.kind)
                ? "انتهت مدة محاولة الطلب السابقة. راجعي طلباتكِ قبل إنشاء طلب جديد."
                : "توجد محاولة طلب سابقة ببيانات مختلفة. أعيدي بياناتها للتحقق من نتيجتها، أو راجعي طلباتكِ أولًا قبل بدء طلب جديد.";
        showError(message);
        new AlertDialog.Builder(activity)
                .setTitle("التحقق من الطلب السابق")
                .setMessage(message)
                .setNegativeButton("العودة للمراجعة", null)
                .setPositiveButton("راجعتُ طلباتي، ابدئي طلبًا جديدًا", (dialog, which) -> {
                    try {
                        store.settle(attempt.id);
                        if (consent != null) consent.setChecked(false);
                        showError("راجعي البيانات ووافقي على الشروط ثم اضغطي تأكيد الطلب. لم نرسل طلبًا جديدًا بعد.");
                    } catch (IllegalStateException error) {
                        showError(error.getMessage());
                    }
                }).show();
    }

    private void send(JSONObject body, NativeCartStore.Attempt attempt, JSONArray orderedItems, boolean sessionRetried) {
        NativeApi.request(activity, origin, "/api/orders", "POST", body, result -> {
            JSONObject json = result.json;
            // Resend once when the server asks for a device session.
            if (result.status == 409 && json != null && "DEVICE_SESSION_REQUIRED".equals(json.optString("code"))
                    && !json.optBoolean("ok") && json.optString("orderNumber", "").isEmpty() && !sessionRetried) {
                send(body, attempt, orderedItems, true); return;
            }
            if (result.ok() && json != null && json.optBoolean("ok") && !json.optString("orderNumber", "").isEmpty()) {
                confirmation = NativeCartStore.copy(json);
                String discardError = "";
                try { store.confirmed(attempt.id, orderedItems); }
                catch (IllegalStateException error) { discardError = "تم تسجيل الطلب، لكن تعذر تحديث السلة المحفوظة. لا تعيدي إرسال القطع نفسها."; }
                submitting = false;
                if (closed) return;
                render();
                if (!discardError.isEmpty()) showError(discardError);
                return;
            }
            boolean definitiveServer = (result.status == 400 || result.status == 409 || result.status == 429)
                    && json != null && !json.optBoolean("ok") && json.optString("orderNumber", "").isEmpty()
                    && !json.optString("error", "").isEmpty();
            if (attempt.firstAttempt && definitiveServer) {
                try { store.settle(attempt.id); } catch (IllegalStateException ignored) {}
            }
            submitting = false;
            if (closed) return;
            setBusy(false);
            if (definitiveServer) showError(json.optString("error"));
            else showError("لم يصل تأكيد الطلب. تحققي من الاتصال وأعيدي المحاولة بالبيانات نفسها؛ سنستخدم رقم المحاولة السابق لتجنب تكراره.");
        });
    }

    private void showConfirmation() {
        LinearLayout done = column();
        TextView title = label("وصل طلبكِ إلى دانتيل", 24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        done.addView(title);
        String number = confirmation.optString("orderNumber");
        done.addView(label("رقم الطلب: " + number, 21));
        String paidCurrency = confirmation.optString("currency", draftCurrency);
        JSONObject paidTotals = confirmation.optJSONObject("totals");
        BigDecimal paidTotal = paidTotals == null ? null : NativeCheckoutContract.price(
                paidTotals.opt("TRY".equals(paidCurrency) ? "try" : "SYP".equals(paidCurrency) ? "syp" : "usd"), paidCurrency);
        if (paidTotal != null && paidTotal.signum() > 0) done.addView(
                label("مجموع المنتجات دون الشحن: " + amount(paidTotal, paidCurrency), 19));
        done.addView(label("طريقة الدفع: " + confirmation.optString("paymentMethod", draftPayment), 17));
        done.addView(label("تم إرسال طلبكِ إلى المتجر. سنتواصل معكِ لتأكيد التوصيل. لا تحتاجين إلى إرسال الطلب مرة أخرى.", 16));
        done.addView(label(AppEnvironment.isDemo()
                ? "شحن تجريبي فقط؛ لا دفع أو توصيل حقيقي."
                : SHIPPING, 14));
        done.addView(button("نسخ رقم الطلب", () -> {
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText("رقم طلب دانتيل", number));
                Toast.makeText(activity, "تم نسخ رقم الطلب", Toast.LENGTH_SHORT).show();
            }
        }, false));
        done.addView(button("العودة إلى المتجر", () -> { if (back != null) back.run(); }, true));
        addSection(done);
    }

    public static boolean validArabicName(String rawName) {
        if (rawName == null || rawName.matches("(?s).*[\\u0000-\\u001F\\u007F\\u2028\\u2029\\uFEFF].*")) return false;
        String value = rawName.trim();
        if (value.length() > 100) return false;
        int arabicLetters = 0;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint == ' ') continue;
            int type = Character.getType(codePoint);
            boolean formatMark = type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK;
            if (!Character.isLetter(codePoint) && !formatMark) return false;
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script != Character.UnicodeScript.ARABIC
                    && codePoint != 0x0640
                    && !(codePoint >= 0x064B && codePoint <= 0x065F)
                    && codePoint != 0x0670) return false;
            if (Character.isLetter(codePoint) && codePoint != 0x0640) arabicLetters++;
        }
        return arabicLetters >= 2;
    }

    public static boolean validSyrianPhone(String value) {
        if (value == null || value.length() > 40
                || value.matches("(?s).*[\\u0000-\\u001F\\u007F\\u2028\\u2029\\uFEFF].*")) return false;
        String normalized = asciiDigits(value).replaceAll("[ ().\\-\\u00A0\\u061C\\u200E\\u200F]", "");
        return normalized.matches("(?:09[0-9]{8}|(?:\\+|00)?9639[0-9]{8})");
    }

    public static String normalizePhone(String value) {
        String digits = asciiDigits(value.trim());
        if (digits.length() > 40) digits = digits.substring(0, 40);
        String cleaned = digits.replaceAll("[^0-9]", "");
        return digits.startsWith("+") ? "+" + cleaned : cleaned;
    }

    // Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII digits.
    private static String asciiDigits(String value) {
        StringBuilder out = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch >= '\u0660' && ch <= '\u0669') ch = (char) ('0' + (ch - '\u0660'));
            else if (ch >= '\u06F0' && ch <= '\u06F9') ch = (char) ('0' + (ch - '\u06F0'));
            out.append(ch);
        }
        return out.toString();
    }

}
