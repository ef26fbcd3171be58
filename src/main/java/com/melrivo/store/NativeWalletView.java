/*
 * Builds a right-to-left wallet screen in code and drives it through one wallet endpoint. A GET
 * loads a snapshot with the wallet, balances, ledger entries and top-up requests. POSTs carry the
 * login, topup, preview, pay and logout actions. Every call goes through request, which refuses to
 * start while another call is in flight, disables the registered controls, and re-enables them
 * before running the callback for that action. Rendering rebuilds the body from the current
 * snapshot: a login form when there is none or after a 401, otherwise the balance, top-up, payment
 * and history cards. close must be called when the view goes away, so that late results and open
 * dialogs are dropped.
 */
package com.melrivo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Android interface for the optional Melrivo wallet. Amounts are
 * integral minor units.
 */
public final class NativeWalletView extends ScrollView {
  private static final String WAITING_FOR_PAYMENT = "محفظة دانتيل — بانتظار الدفع";
  /**
   * Server currency codes. Entry i pairs with CURRENCY_LABELS[i], and topup maps the spinner
   * position back through this array, so both arrays must keep the same order and length.
   */
  private static final String[] CURRENCIES = { "TRY", "SYP", "USD" };
  private static final String[] CURRENCY_LABELS = { "ليرة تركية", "ليرة سورية", "دولار" };

  private final Activity activity;
  private final String origin;
  private final TextView message;
  private final LinearLayout body;
  /**
   * Views disabled while busy. input, button and renderTopup fill it, and resetBody clears it. The
   * header's delete and back buttons are not in it.
   */
  private final ArrayList<View> controls = new ArrayList<>();

  private EditText codeField;
  private EditText orderNumber;
  private EditText topupAmount;
  private EditText topupReference;
  private Spinner topupCurrency;
  private LinearLayout previewCard;
  /**
   * Last response that passed validSnapshot, or null when logged out. renderWallet, renderHistory
   * and pendingKey dereference it, so they run only after a valid load.
   */
  private JSONObject snapshot;
  /**
   * Last validated preview. It is cleared on every edit of the order number, and pay compares it
   * by identity to reject a confirmation that has gone stale.
   */
  private JSONObject preview;
  /**
   * Future of the call in flight, kept so close can cancel it.
   */
  private Future<?> request;
  private AlertDialog confirmation;
  /**
   * busy is true from the start of a call until its result arrives. submitting is true only while
   * a POST is in flight. closed is set once by close and never reset.
   */
  private boolean busy;
  private boolean submitting;
  private boolean closed;

  public NativeWalletView(
    Activity activity,
    String origin,
    Runnable back,
    Runnable deletionRequest
  ) {
    super(activity);
    this.activity = activity;
    this.origin = origin;
    // Mirrors the whole tree for the Arabic text. Fields that hold codes, numbers or phones switch
    // back to LTR one by one.
    setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setBackgroundColor(AtelierStyle.BACKGROUND);
    setFillViewport(true);

    LinearLayout root = column();
    root.setPadding(dp(18), dp(18), dp(18), dp(28));
    addView(root);

    TextView title = text("محفظة دانتيل", 25, true);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    add(root, title, 0);
    add(root, note(
      "المحفظة اختيارية. يمكنكِ الطلب بشام كاش أو بالدفع عند الاستلام دون إنشاء محفظة أو إضافة رصيد."
    ), 10);

    Button delete = new Button(activity);
    delete.setText("طلب حذف المحفظة وبياناتي");
    delete.setAllCaps(false);
    delete.setTextColor(AtelierStyle.PINK);
    delete.setMinHeight(dp(48));
    // Guarded by submitting rather than busy, so deletion stays available during a GET refresh but
    // not while a POST is being sent.
    delete.setOnClickListener(v -> {
      if (!closed && !submitting) deletionRequest.run();
    });
    add(root, delete, 10);

    message = text("", 14, false);
    // The polite live region makes screen readers announce each status message that request, error
    // or the callbacks write here.
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(root, message, 12);

    // Only this container is rebuilt by the render methods. The title, delete button, message and
    // back button persist across states.
    body = column();
    add(root, body, 6);

    Button backButton = new Button(activity);
    backButton.setText("العودة للمتجر");
    backButton.setTextColor(AtelierStyle.PINK);
    backButton.setMinHeight(dp(48));
    backButton.setOnClickListener(v -> back.run());
    add(root, backButton, 16);

    // Starts the first GET. The body stays empty until its result picks the login, wallet or retry
    // screen.
    refresh();
  }

  /**
   * Reloads the snapshot with a GET. On success it replaces the snapshot, drops any preview and
   * redraws. On a 401 it shows login. Any other failure keeps a wallet that is already shown and
   * falls back to the retry screen only when nothing has loaded yet.
   */
  public void refresh() {
    if (closed || busy) return;
    request(null, result -> {
      if (result.ok() && validSnapshot(result.json)) {
        snapshot = result.json;
        preview = null;
        renderWallet();
        message.setText("");
        return;
      }
      if (result.status == 401) {
        snapshot = null;
        preview = null;
        renderLogin();
      } else if (snapshot == null) {
        renderUnavailable();
      }
      message.setText(error(result));
    });
  }

  /**
   * Accepts a response only with wallet and balances objects, a non-empty wallet id (pendingKey
   * needs it), and amountScale exactly 100. A missing amountScale reads as 0 and is rejected. The
   * value 100 matches money and pay, which treat amounts as hundredths.
   */
  private boolean validSnapshot(JSONObject json) {
    JSONObject wallet = json == null ? null : json.optJSONObject("wallet");
    JSONObject balances = json == null ? null : json.optJSONObject("balances");
    return wallet != null && balances != null && json.optInt("amountScale", 0) == 100
      && !wallet.optString("id").isEmpty();
  }

  private void renderUnavailable() {
    resetBody();
    add(body, note(
      "يمكنكِ متابعة التسوق بالطريقة المعتادة، ثم العودة إلى محفظتكِ لاحقًا."
    ), 4);
    add(body, button("المحاولة مجددًا", this::refresh, false), 12);
  }

  private void renderLogin() {
    resetBody();
    // codeField is recreated on every call, so login always reads the field currently on screen.
    LinearLayout card = card("تفعيل محفظتكِ");
    add(card, note(
      AppEnvironment.isDemo()
        ? "هذه محفظة تدريب برصيد وهمي. رمزها متاح في القائمة ضمن «بيانات الدخول للتجربة». لا تحولي أي مبلغ حقيقي."
        : "اطلبي من إدارة دانتيل إنشاء محفظتكِ وتزويدكِ برمز التفعيل. يبقى رصيدكِ محفوظًا عند تسجيل الخروج."
    ), 10);
    // A maximum length of 101 equals 36 + 1 + 64, the exact length the pattern in login accepts.
    codeField = input(card, "رمز التفعيل", 101, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    codeField.setTextDirection(View.TEXT_DIRECTION_LTR);
    // Save and autofill are both off, so the code is neither restored by the framework nor offered
    // to autofill services.
    codeField.setSaveEnabled(false);
    codeField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    add(card, button("فتح المحفظة", this::login, true), 12);
    add(body, card, 8);
  }

  private void login() {
    String code = codeField.getText().toString().trim();
    // The trimmed code must be 36 lowercase hex digits or hyphens, a dot, then 64 lowercase hex
    // digits. Uppercase input fails here before any request is made.
    if (!code.matches("[a-f0-9-]{36}\\.[a-f0-9]{64}")) {
      codeField.setError("راجعي رمز التفعيل كاملًا");
      return;
    }
    // A failed login, including a 401, leaves the form in place and only shows the error.
    // handleFailure is not used here.
    request(json("action", "login", "code", code), result -> {
      if (result.ok() && validSnapshot(result.json)) {
        codeField.setText("");
        snapshot = result.json;
        renderWallet();
        message.setText("تم فتح محفظتكِ.");
      } else {
        message.setText(error(result));
      }
    });
  }

  /**
   * Rebuilds the body from the snapshot: the balance card, then the top-up, payment and history
   * cards, then logout. The cards are added in this order.
   */
  private void renderWallet() {
    resetBody();
    JSONObject wallet = snapshot.optJSONObject("wallet");
    LinearLayout balance = card(wallet.optString("customer_name", "محفظتي"));
    TextView phone = note(wallet.optString("phone", ""));
    phone.setTextDirection(View.TEXT_DIRECTION_LTR);
    add(balance, phone, 6);
    JSONObject balances = snapshot.optJSONObject("balances");
    for (String currency : CURRENCIES) {
      // Balances are minor units, and a missing currency reads as 0. For example, 12345 under TRY
      // is shown as 123.45 with its label.
      TextView value = text(money(balances.optLong(currency, 0), currency), 23, true);
      value.setTextColor(AtelierStyle.PINK);
      add(balance, value, 13);
    }
    add(balance, button("تحديث الرصيد والسجل", this::refresh, false), 15);
    add(body, balance, 8);

    renderTopup();
    renderPayment();
    renderHistory();

    add(body, button("تسجيل الخروج من المحفظة", this::confirmLogout, false), 18);
  }

  private void renderTopup() {
    LinearLayout card = card("إضافة رصيد");
    add(card, note(
      AppEnvironment.isDemo()
        ? "للتدريب فقط: أدخلي مبلغًا ومرجعًا وهميين لتجربة اعتماد الشحن. لا تحولي أموالًا ولا تدفعي للمتجر."
        : "حوّلي المبلغ عبر شام كاش أو ادفعيه للمتجر، ثم أدخلي مرجع العملية. يُضاف الرصيد بعد التحقق من التحويل واعتماده من الإدارة."
    ), 8);
    add(card, text("العملة", 14, true), 14);
    topupCurrency = new Spinner(activity);
    ArrayAdapter<String> currencies = new ArrayAdapter<>(
      activity, android.R.layout.simple_spinner_item, CURRENCY_LABELS
    );
    currencies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    topupCurrency.setAdapter(currencies);
    topupCurrency.setContentDescription("عملة شحن المحفظة");
    topupCurrency.setMinimumHeight(dp(48));
    // Added by hand because the spinner, unlike fields and buttons, is not created through input
    // or button.
    controls.add(topupCurrency);
    add(card, topupCurrency, 4);
    topupAmount = input(
      card,
      "المبلغ",
      10,
      InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
    );
    topupAmount.setTextDirection(View.TEXT_DIRECTION_LTR);
    topupReference = input(card, "رقم التحويل أو مرجع الدفع", 160, InputType.TYPE_CLASS_TEXT);
    add(card, button("إرسال طلب إضافة الرصيد", this::topup, true), 12);
    // Removes the stored request id and fingerprint for this wallet, so the next topup generates a
    // fresh UUID.
    add(card, button("بدء محاولة شحن جديدة", () -> {
      pending().edit()
        .remove(pendingKey())
        .remove(pendingKey() + "_fingerprint")
        .apply();
      message.setText("بدأت محاولة جديدة. راجعي سجل طلبات الشحن قبل إرسال تحويل سبق طلبه.");
    }, false), 4);
    add(body, card, 16);
  }

  /**
   * Sends a top-up request with a stable idempotency id. The id and a fingerprint of the data are
   * committed per wallet before sending, and removed only on success. A retry with identical data
   * therefore reuses the same requestId. For example, "TRY, 150, ABC" fails over the network, and
   * resending it reuses id X. Changing the amount to 200 yields a different fingerprint and is
   * refused until a new attempt is started.
   */
  private void topup() {
    String amount = normalizedAmount(topupAmount.getText().toString());
    if (amount == null) {
      topupAmount.setError("أدخلي مبلغًا موجبًا بمنزلتين عشريتين كحد أقصى");
      return;
    }
    String reference = topupReference.getText().toString().trim();
    if (reference.isEmpty()) {
      topupReference.setError("أدخلي رقم التحويل أو مرجع الدفع");
      return;
    }
    // Spinner positions follow CURRENCY_LABELS, which lines up with CURRENCIES.
    String currency = CURRENCIES[topupCurrency.getSelectedItemPosition()];
    // The amount is hashed after normalization, so "150" and "150.0" both hash as "150.00" and
    // count as the same attempt.
    String fingerprint = fingerprint(currency + "\n" + amount + "\n" + reference);
    String requestKey = pendingKey();
    String storedFingerprint = pending().getString(requestKey + "_fingerprint", "");
    String storedId = pending().getString(requestKey, "");
    if (!storedFingerprint.isEmpty() && !storedFingerprint.equals(fingerprint)) {
      message.setText(
        "تغيّرت بيانات محاولة الشحن السابقة. راجعي السجل، ثم اختاري «بدء محاولة شحن جديدة» إذا كان هذا تحويلًا آخر."
      );
      return;
    }
    String requestId = storedId;
    if (requestId.isEmpty()) {
      requestId = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = pending().edit();
      // commit is synchronous, so the id is on disk before the request leaves. If the write fails,
      // nothing is sent.
      if (!editor.putString(requestKey, requestId)
        .putString(requestKey + "_fingerprint", fingerprint).commit()) {
        message.setText("تعذّر حفظ محاولة الشحن على الهاتف. حاولي مجددًا.");
        return;
      }
    }
    request(json(
      "action", "topup",
      "requestId", requestId,
      "currency", currency,
      "amount", amount,
      "reference", reference
    ), result -> {
      // Success needs both a successful result and ok true in the body. Anything else keeps the
      // stored id for a retry.
      if (result.ok() && result.json != null && result.json.optBoolean("ok")) {
        pending().edit().remove(requestKey).remove(requestKey + "_fingerprint").apply();
        topupAmount.setText("");
        topupReference.setText("");
        reloadAfter("وصل طلب الشحن إلى الإدارة. يُضاف الرصيد بعد التحقق من التحويل واعتماده.");
      } else {
        handleFailure(result);
      }
    });
  }

  private void renderPayment() {
    LinearLayout card = card("دفع طلب من المحفظة");
    add(card, note(
      "أدخلي رقم طلبكِ لعرض قيمته. يجب أن يكون هاتف الطلب مطابقًا لهاتف المحفظة. أجور الشحن منفصلة."
    ), 8);
    orderNumber = input(card, "رقم الطلب", 80, InputType.TYPE_CLASS_TEXT);
    orderNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
    // Any edit clears the preview and its card, so a displayed amount always belongs to the order
    // number that produced it.
    orderNumber.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        preview = null;
        if (previewCard != null) previewCard.removeAllViews();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    add(card, button("عرض مبلغ الطلب", this::previewOrder, false), 12);
    previewCard = column();
    add(card, previewCard, 8);
    add(body, card, 16);
  }

  /**
   * Clears the old preview before fetching. The response is accepted only if validPreview passes
   * and it echoes the exact trimmed number that was sent, which rejects a reply for a different
   * order.
   */
  private void previewOrder() {
    String number = orderNumber.getText().toString().trim();
    if (number.isEmpty()) {
      orderNumber.setError("أدخلي رقم الطلب");
      return;
    }
    preview = null;
    previewCard.removeAllViews();
    request(json("action", "preview", "orderNumber", number), result -> {
      if (result.ok() && validPreview(result.json) && number.equals(result.json.optString("orderNumber"))) {
        preview = result.json;
        renderPreview();
        message.setText("راجعي المبلغ والعملة قبل الدفع.");
      } else {
        handleFailure(result);
      }
    });
  }

  /**
   * Shows the order, the amount and the payment method. The debit button appears only when canPay
   * holds; otherwise a note is shown instead.
   */
  private void renderPreview() {
    previewCard.removeAllViews();
    add(previewCard, text("الطلب " + preview.optString("orderNumber"), 17, true), 12);
    TextView value = text(money(preview.optLong("amount"), preview.optString("currency")), 23, true);
    value.setTextColor(AtelierStyle.PINK);
    add(previewCard, value, 7);
    add(previewCard, note("طريقة الدفع الحالية: " + preview.optString("paymentMethod")), 7);
    if (canPay(preview)) {
      add(previewCard, button("تأكيد خصم "
        + money(preview.optLong("amount"), preview.optString("currency")),
        this::confirmPayment, true), 12);
    } else {
      add(previewCard, note(
        "راجعي إدارة دانتيل لاعتماد تحويل الطلب إلى الدفع بالمحفظة والتحقق من عدم تسديده مسبقًا، أو راجعي السجل إذا كان مدفوعًا."
      ), 10);
    }
  }

  private void confirmPayment() {
    if (busy || !canPay(preview)) return;
    // Captures the preview being confirmed, so pay can check that the same object is still current
    // when the dialog button is pressed.
    JSONObject committed = preview;
    confirmation = new AlertDialog.Builder(activity)
      .setTitle("تأكيد الدفع")
      .setMessage("سيُخصم " + money(committed.optLong("amount"), committed.optString("currency"))
        + " من محفظتكِ لدفع الطلب " + committed.optString("orderNumber") + ".")
      .setNegativeButton("رجوع", null)
      .setPositiveButton("تأكيد الخصم", (dialog, which) -> pay(committed))
      .create();
    confirmation.show();
    // The direction is applied after show, on the dialog's decor view.
    confirmation.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
  }

  /**
   * Rechecks closed, busy and preview identity. A dialog confirmed after the number changed, or
   * after a newer preview arrived, therefore sends nothing. The amount goes out as a two-decimal
   * string: 12345 becomes "123.45".
   */
  private void pay(JSONObject committed) {
    if (closed || busy || preview != committed || !canPay(committed)) return;
    request(json(
      "action", "pay",
      "orderNumber", committed.optString("orderNumber"),
      "currency", committed.optString("currency"),
      "amount", BigDecimal.valueOf(committed.optLong("amount"), 2).toPlainString()
    ), result -> {
      if (result.ok() && result.json != null && result.json.optBoolean("ok")) {
        preview = null;
        reloadAfter(result.json.optBoolean("refunded")
          ? "هذا الطلب ملغى وقد أُعيد رصيده."
          : "تم دفع الطلب من محفظة دانتيل.");
      } else {
        // Failure drops the preview, so a retry requires a new preview that shows the order's
        // current state.
        preview = null;
        previewCard.removeAllViews();
        handleFailure(result);
        // A 401 has already switched to the login form through handleFailure, so the retry
        // guidance is added only for other errors.
        if (result.status != 401) {
          message.append("\nراجعي الرصيد وسجل الحركات قبل إعادة المحاولة. أعيدي عرض قيمة الطلب للتحقق من حالته.");
        }
      }
    });
  }

  /**
   * Lists at most 100 ledger entries and 50 top-ups. Null items are skipped but still count toward
   * those caps.
   */
  private void renderHistory() {
    LinearLayout movements = card("سجل الحركات");
    JSONArray entries = snapshot.optJSONArray("entries");
    if (entries == null || entries.length() == 0) {
      add(movements, note("لا توجد حركات بعد."), 10);
    } else {
      for (int i = 0; i < Math.min(entries.length(), 100); i++) {
        JSONObject entry = entries.optJSONObject(i);
        if (entry == null) continue;
        add(movements, text(entry.optString("reason", "حركة محفظة"), 14, true), 15);
        add(movements, text(money(entry.optLong("amount"), entry.optString("currency")), 17, true), 3);
        add(movements, note(NativeAccountView.date(entry.opt("created_at"))), 3);
      }
    }
    add(body, movements, 16);

    LinearLayout topups = card("طلبات شحن الرصيد");
    JSONArray requests = snapshot.optJSONArray("topups");
    if (requests == null || requests.length() == 0) {
      add(topups, note("لم يُطلب شحن الرصيد بعد."), 10);
    } else {
      for (int i = 0; i < Math.min(requests.length(), 50); i++) {
        JSONObject item = requests.optJSONObject(i);
        if (item == null) continue;
        add(topups, text(money(item.optLong("amount"), item.optString("currency")), 17, true), 15);
        String status = item.optString("status");
        // Only approved and rejected have their own labels. Any other or missing status is shown
        // as pending review.
        String state = "approved".equals(status) ? "معتمد"
          : "rejected".equals(status) ? "مرفوض" : "بانتظار المراجعة";
        add(topups, note(state + " · " + item.optString("reference")), 4);
        add(topups, note(NativeAccountView.date(item.opt("created_at"))), 3);
      }
    }
    add(body, topups, 16);
  }

  /**
   * Logs out only after confirmation. Success clears the snapshot and preview and shows login.
   * Failure goes through handleFailure.
   */
  private void confirmLogout() {
    if (busy) return;
    confirmation = new AlertDialog.Builder(activity)
      .setTitle("تسجيل الخروج من المحفظة؟")
      .setMessage("سيبقى رصيدكِ محفوظًا. ستحتاجين رمز التفعيل لفتح المحفظة مجددًا.")
      .setNegativeButton("بقاء", null)
      .setPositiveButton("تسجيل الخروج", (dialog, which) -> request(
        json("action", "logout"),
        result -> {
          if (result.ok() && result.json != null && result.json.optBoolean("ok")) {
            snapshot = null;
            preview = null;
            renderLogin();
            message.setText("تم تسجيل الخروج. رصيدكِ محفوظ.");
          } else {
            handleFailure(result);
          }
        }
      ))
      .create();
    confirmation.show();
    confirmation.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
  }

  /**
   * Runs a GET after a successful action. The success message is shown either way. If the reload
   * fails, the old snapshot and screen stay, with a hint to refresh.
   */
  private void reloadAfter(String successMessage) {
    request(null, result -> {
      if (result.ok() && validSnapshot(result.json)) {
        snapshot = result.json;
        renderWallet();
        message.setText(successMessage);
      } else {
        message.setText(successMessage + "\nتعذّر تحديث الرصيد الآن. اختاري تحديث الرصيد والسجل.");
      }
    });
  }

  /**
   * Drops the call silently when closed or busy. Flags are reset before the callback runs, so a
   * callback may start another call, as reloadAfter does.
   */
  private void request(JSONObject payload, NativeApi.Callback callback) {
    if (closed || busy) return;
    submitting = payload != null;
    setBusy(true);
    message.setText(payload == null ? "جارٍ فتح المحفظة…" : "جارٍ تنفيذ العملية…");
    request = NativeApi.request(
      activity,
      origin,
      "/api/wallet",
      payload == null ? "GET" : "POST",
      payload,
      result -> {
        // After close, the result is ignored entirely and busy is never cleared. The closed flag
        // blocks every action anyway.
        if (closed) return;
        submitting = false;
        setBusy(false);
        callback.onResult(result);
      }
    );
  }

  /**
   * A 401 discards the snapshot and preview and returns to login. Every failure then shows its
   * error text.
   */
  private void handleFailure(NativeApi.Result result) {
    if (result.status == 401) {
      snapshot = null;
      preview = null;
      renderLogin();
    }
    message.setText(error(result));
  }

  /**
   * True only while a POST is in flight. The header's delete button uses the same flag.
   */
  public boolean isSubmitting() {
    return submitting;
  }

  /**
   * Prefers the server's error field, then the result's own error text, then a generic connection
   * message.
   */
  private static String error(NativeApi.Result result) {
    if (result.json != null && !result.json.optString("error").isEmpty()) {
      return result.json.optString("error");
    }
    if (result.error != null && !result.error.isEmpty()) return result.error;
    return "تعذّر إكمال العملية. تحققي من الاتصال وحاولي مجددًا.";
  }

  private void setBusy(boolean value) {
    busy = value;
    for (View control : controls) control.setEnabled(!value);
  }

  /**
   * Clears controls together with the views, because the render methods register a fresh set of
   * controls.
   */
  private void resetBody() {
    body.removeAllViews();
    controls.clear();
  }

  private SharedPreferences pending() {
    return activity.getSharedPreferences("melrivo_wallet_pending", Activity.MODE_PRIVATE);
  }

  /**
   * Scopes the stored attempt to the wallet id, as "topup_<id>" plus "_fingerprint". It needs a
   * non-null snapshot.
   */
  private String pendingKey() {
    return "topup_" + snapshot.optJSONObject("wallet").optString("id");
  }

  /**
   * Maps the digits '٠'–'٩' and '۰'–'۹' to ASCII and '٫' to '.', then allows at most 7 integer
   * digits and 2 decimals. For example, "١٢٫٥" becomes "12.5" and then "12.50". The input "0" and
   * "1,5" both return null. setScale(2) cannot round here, since the pattern allows at most two
   * decimals.
   */
  static String normalizedAmount(String raw) {
    if (raw == null) return null;
    StringBuilder ascii = new StringBuilder();
    for (char c : raw.trim().toCharArray()) {
      if (c >= '٠' && c <= '٩') ascii.append((char) ('0' + c - '٠'));
      else if (c >= '۰' && c <= '۹') ascii.append((char) ('0' + c - '۰'));
      else ascii.append(c == '٫' ? '.' : c);
    }
    String amount = ascii.toString();
    if (!amount.matches("[0-9]{1,7}(?:\\.[0-9]{1,2})?")) return null;
    try {
      BigDecimal value = new BigDecimal(amount).setScale(2);
      if (value.signum() <= 0 || value.compareTo(new BigDecimal("10000000.00")) > 0) return null;
      return value.toPlainString();
    } catch (ArithmeticException ignored) {
      return null;
    }
  }

  /**
   * Requires an order number of 1 to 80 characters, one of the three currencies, and a JSON number
   * amount that is an integer from 1 to 1,000,000,000 minor units. A value like 12.5 makes
   * longValueExact throw, and the method returns false.
   */
  static boolean validPreview(JSONObject value) {
    if (value == null || value.optString("orderNumber").isEmpty()
      || value.optString("orderNumber").length() > 80) return false;
    String currency = value.optString("currency");
    if (!"TRY".equals(currency) && !"SYP".equals(currency) && !"USD".equals(currency)) return false;
    Object raw = value.opt("amount");
    if (!(raw instanceof Number)) return false;
    try {
      BigDecimal amount = new BigDecimal(raw.toString());
      long minor = amount.longValueExact();
      return minor > 0 && minor <= 1_000_000_000L;
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  /**
   * Payment is offered only for status new or confirmed, and only when the payment method is
   * exactly WAITING_FOR_PAYMENT.
   */
  static boolean canPay(JSONObject value) {
    return validPreview(value)
      && ("new".equals(value.optString("status"))
      || "confirmed".equals(value.optString("status")))
      && WAITING_FOR_PAYMENT.equals(value.optString("paymentMethod"));
  }

  /**
   * Returns the SHA-256 digest as 64 lowercase hex characters. A missing algorithm surfaces as
   * IllegalStateException.
   */
  private static String fingerprint(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder text = new StringBuilder();
      for (byte item : digest) {
        text.append(String.format(Locale.ROOT, "%02x", item & 255));
      }
      return text.toString();
    } catch (NoSuchAlgorithmException unavailable) {
      throw new IllegalStateException(unavailable);
    }
  }

  /**
   * Takes alternating keys and values. An odd count throws when pairs[i + 1] is read.
   */
  static JSONObject json(String... pairs) {
    JSONObject json = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
    } catch (JSONException impossible) {
      throw new IllegalArgumentException(impossible);
    }
    return json;
  }

  /**
   * Divides minor units by 100 and formats them with the ar-SY locale, showing at most two
   * decimals. For example, 150000 with SYP shows as 1500 followed by its label. An unknown code is
   * shown as the raw code.
   */
  private static String money(long minor, String currency) {
    NumberFormat format = NumberFormat.getNumberInstance(new Locale("ar", "SY"));
    format.setMaximumFractionDigits(2);
    String label = currency;
    for (int i = 0; i < CURRENCIES.length; i++) if (CURRENCIES[i].equals(currency)) label = CURRENCY_LABELS[i];
    return format.format(BigDecimal.valueOf(minor, 2)) + " " + label;
  }

  /**
   * Sets closed first, so a result still delivered after cancellation is ignored. Also dismisses
   * the last dialog and clears the activation code.
   */
  public void close() {
    closed = true;
    if (request != null) request.cancel(true);
    if (confirmation != null) confirmation.dismiss();
    if (codeField != null) codeField.setText("");
  }

  private int dp(int value) {
    // Rounds to whole pixels. For example, 18dp at density 2.5 gives 45px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * Returns a padded, rounded, outlined column that already holds its heading, ready for the
   * caller to add rows.
   */
  private LinearLayout card(String title) {
    LinearLayout card = column();
    card.setPadding(dp(16), dp(16), dp(16), dp(16));
    GradientDrawable background = new GradientDrawable();
    background.setColor(AtelierStyle.SURFACE);
    background.setCornerRadius(dp(17));
    background.setStroke(dp(1), AtelierStyle.LINE);
    card.setBackground(background);
    TextView heading = text(title, 19, true);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    add(card, heading, 0);
    return card;
  }

  private TextView text(String value, int size, boolean semibold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(AtelierStyle.TEXT);
    view.setLineSpacing(dp(3), 1.0f);
    view.setGravity(Gravity.START);
    if (semibold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  private TextView note(String value) {
    TextView view = text(value, 13, false);
    view.setTextColor(AtelierStyle.MUTED);
    return view;
  }

  /**
   * Adds a label linked to the field through a generated id, then the single-line field itself.
   * The field is registered in controls, so it is disabled while busy.
   */
  private EditText input(LinearLayout parent, String hint, int maxLength, int type) {
    TextView label = text(hint, 14, true);
    add(parent, label, 14);
    EditText field = new EditText(activity);
    field.setId(View.generateViewId());
    field.setHint(hint);
    field.setContentDescription(hint);
    label.setLabelFor(field.getId());
    field.setInputType(type);
    field.setSingleLine(true);
    field.setTextSize(16);
    field.setTextColor(AtelierStyle.TEXT);
    field.setHintTextColor(AtelierStyle.MUTED);
    field.setMinHeight(dp(50));
    field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    field.setSaveEnabled(false);
    controls.add(field);
    add(parent, field, 4);
    return field;
  }

  /**
   * Clicks are ignored while busy or closed. The button is registered in controls, but not added
   * to any parent; callers add it.
   */
  private Button button(String label, Runnable action, boolean primary) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(50));
    button.setTextSize(14);
    button.setPadding(dp(12), dp(10), dp(12), dp(10));
    button.setTextColor(primary ? Color.WHITE : AtelierStyle.PINK);
    if (primary) button.setBackground(AtelierStyle.button(dp(12)));
    button.setOnClickListener(v -> {
      if (!closed && !busy) action.run();
    });
    controls.add(button);
    return button;
  }

  /**
   * Every child gets full width, wrapped height and a top margin given in dp.
   */
  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }
}
