/*
 * Builds a scrolling right-to-left account screen in code, with buttons that forward to the
 * caller's Actions, plus an orders card filled from a network request. The constructor lays out
 * every view and then calls refresh(). refresh() sends one request at a time, and its callback
 * rebuilds the orders list from the "customerOrders" array of the JSON reply. The closed flag, set
 * by close(), stops late callbacks and button clicks from acting after the screen is dismissed.
 */
package com.melrivo.store;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAccountView extends ScrollView {
  /**
   * Callbacks the host supplies for the four navigation buttons; the view only invokes them and
   * never handles the navigation itself.
   */
  public interface Actions {
    void wallet();
    void notifications();
    void dataDeletion();
    void shop();
  }

  private final Activity activity;
  private final String origin;
  private final LinearLayout orders;
  private final TextView message;
  private final Button refreshButton;
  /**
   * Handle of the in-flight orders request, kept so close() can cancel it.
   */
  private Future<?> request;
  /**
   * Once true it is never reset, so a closed view ignores refreshes, request results and clicks
   * for the rest of its life.
   */
  private boolean closed;
  /**
   * True between sending a request and handling its result, which lets refresh() ignore repeated
   * taps.
   */
  private boolean loading;

  public NativeAccountView(Activity activity, String origin, Actions actions) {
    super(activity);
    this.activity = activity;
    this.origin = origin;
    setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setBackgroundColor(AtelierStyle.BACKGROUND);
    setFillViewport(true);
    LinearLayout root = column();
    root.setPadding(dp(18), dp(18), dp(18), dp(28));
    addView(root);

    TextView title = text("حسابي في دانتيل", 25, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    add(root, title, 0);
    TextView subtitle = text("طلباتك ومحفظتك في مكان واحد", 15, false);
    subtitle.setTextColor(AtelierStyle.MUTED);
    add(root, subtitle, 7);
    add(root, button("محفظتي", actions::wallet), 18);
    add(root, button("إعدادات الإشعارات", actions::notifications), 8);
    add(root, button("طلب حذف الحساب والبيانات", actions::dataDeletion), 8);

    LinearLayout ordersArea = card();
    TextView ordersTitle = text("طلباتي", 20, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ordersTitle.setAccessibilityHeading(true);
    add(ordersArea, ordersTitle, 0);
    TextView ordersHint = text("تظهر هنا الطلبات المرتبطة بهذا الجهاز. لا تحتاجين إلى كلمة مرور لمتابعتها. الطلبات التي أُنشئت على جهاز آخر لا تظهر تلقائيًا هنا.", 14, false);
    ordersHint.setTextColor(AtelierStyle.MUTED);
    add(ordersArea, ordersHint, 9);
    message = text("", 14, false);
    // A polite live region makes screen readers announce loading, error and empty-list messages as
    // they replace each other.
    message.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    add(ordersArea, message, 12);
    refreshButton = button("تحديث حالة الطلبات", this::refresh);
    add(ordersArea, refreshButton, 9);
    orders = column();
    add(ordersArea, orders, 12);
    add(root, ordersArea, 20);
    add(root, button("متابعة التسوق", actions::shop), 16);
    // Orders start loading as soon as the view is built, without waiting for a tap.
    refresh();
  }

  public void refresh() {
    // Skips the call while a request is pending, so results from two requests never interleave in
    // the list.
    if (closed || loading) return;
    loading = true;
    refreshButton.setEnabled(false);
    message.setText("جارٍ تحميل طلباتك…");
    request = NativeApi.request(activity, origin, "/api/notifications?kind=android", "GET", null, result -> {
      // The result can arrive after close(); returning early keeps a dismissed screen from being
      // updated.
      if (closed) return;
      loading = false;
      refreshButton.setEnabled(true);
      if (!result.ok() || result.json == null) {
        // A server-supplied error is shown as is, and a generic connection message covers a null
        // or empty error.
        message.setText(result.error == null || result.error.isEmpty() ? "تعذّر تحديث الطلبات. تحققي من الاتصال وحاولي مجددًا." : result.error);
        return;
      }
      JSONArray rows = result.json.optJSONArray("customerOrders");
      // A missing array is reported as unavailable, which is different from an empty array meaning
      // no orders.
      if (rows == null) {
        message.setText("سجل الطلبات غير متاح حاليًا. حاولي لاحقًا.");
        return;
      }
      // The old list is cleared only once a usable reply exists, so a failed refresh leaves the
      // previous orders on screen.
      orders.removeAllViews();
      message.setText(rows.length() == 0 ? "لا توجد طلبات مرتبطة بهذا الجهاز بعد." : "آخر تحديث لحالة طلباتك");
      // Shows at most the first 30 entries and skips entries that are not objects.
      for (int index = 0; index < Math.min(rows.length(), 30); index++) {
        JSONObject order = rows.optJSONObject(index);
        if (order != null) renderOrder(order);
      }
    });
  }

  private void renderOrder(JSONObject order) {
    LinearLayout card = card();
    add(card, text("الطلب " + order.optString("number", ""), 17, true), 0);
    // isNull is also true when "label" is absent, so the screen falls back to a text derived from
    // "status".
    TextView status = text(order.isNull("label") ? statusLabel(order.optString("status")) : order.optString("label"), 15, true);
    status.setTextColor(AtelierStyle.PINK);
    add(card, status, 8);
    String created = date(order.opt("created"));
    if (!created.isEmpty()) {
      add(card, text(created, 12, false), 7);
    }
    JSONArray timeline = order.optJSONArray("history");
    if (timeline != null && timeline.length() > 0) {
      // Starts with a no-op action because the real listener needs both this button and the
      // history column, and it is set further down.
      Button reveal = button("عرض مراحل الطلب", () -> {});
      LinearLayout history = column();
      history.setVisibility(View.GONE);
      // Caps the timeline at 100 steps, with the same label fallback and an optional timestamp on
      // a second line.
      for (int index = 0; index < Math.min(timeline.length(), 100); index++) {
        JSONObject step = timeline.optJSONObject(index);
        if (step != null) {
          String at = date(step.opt("at"));
          add(history, text((step.isNull("label") ? statusLabel(step.optString("status")) : step.optString("label")) + (at.isEmpty() ? "" : "\n" + at), 13, false), 12);
        }
      }
      reveal.setOnClickListener(view -> {
        boolean willShow = history.getVisibility() != View.VISIBLE;
        history.setVisibility(willShow ? View.VISIBLE : View.GONE);
        reveal.setText(willShow ? "إخفاء مراحل الطلب" : "عرض مراحل الطلب");
      });
      add(card, reveal, 10);
      add(card, history, 0);
    }
    add(orders, card, 10);
  }

  /**
   * Any unknown value, including the empty string that optString returns for a missing key, falls
   * to the default processing text.
   */
  static String statusLabel(String status) {
    switch (status) {
      case "confirmed": return "تم تأكيد طلبك";
      case "shipping": return "طلبك قيد الشحن";
      case "completed": return "تم توصيل طلبك";
      case "cancelled": return "تم إلغاء طلبك";
      case "new": return "تم استلام طلبك";
      default: return "جارٍ معالجة الطلب";
    }
  }

  /**
   * Accepts numbers, digit strings or ISO-like text and returns an empty string whenever no
   * positive time can be parsed.
   */
  static String date(Object value) {
    if (value == null || value == JSONObject.NULL) return "";
    try {
      long time;
      // A limit of 16 digits keeps Long.parseLong within range.
      if (value instanceof Number || value.toString().matches("[0-9]{1,16}")) {
        time = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        // Small values are epoch seconds rather than milliseconds.
        if (time < 100_000_000_000L) time *= 1000L;
      } else {
        String raw = value.toString().replace(' ', 'T');
        // A space separator becomes 'T', and text with no Z or ±hh:mm suffix is read as UTC by
        // appending Z.
        if (!raw.endsWith("Z") && !raw.matches(".*[+-][0-9]{2}:[0-9]{2}$")) raw += "Z";
        time = Instant.parse(raw).toEpochMilli();
      }
      if (time <= 0) return "";
      // A new formatter is built on each call and rendered in a fixed locale and time zone,
      // whatever the device settings are.
      DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("ar", "SY"));
      formatter.setTimeZone(TimeZone.getTimeZone("Asia/Damascus"));
      return formatter.format(new Date(time));
    } catch (RuntimeException ignored) {
      return "";
    }
  }

  public void close() {
    closed = true;
    // Cancels with interruption allowed; the closed flag still covers a callback that has already
    // been queued.
    if (request != null) request.cancel(true);
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; for example, 18 dp at density 2.0 gives 36 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout card() {
    LinearLayout layout = column();
    layout.setPadding(dp(16), dp(16), dp(16), dp(16));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(AtelierStyle.SURFACE);
    shape.setCornerRadius(dp(17));
    shape.setStroke(dp(1), AtelierStyle.LINE);
    layout.setBackground(shape);
    return layout;
  }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(AtelierStyle.TEXT);
    view.setLineSpacing(dp(3), 1f);
    view.setGravity(Gravity.START);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(50));
    button.setTextSize(14f);
    button.setTextColor(AtelierStyle.PINK);
    // Each button checks closed at click time, so actions passed in earlier stop firing after
    // close().
    button.setOnClickListener(view -> { if (!closed) action.run(); });
    return button;
  }

  /**
   * Every child fills the parent's width, and topDp is the only spacing applied between stacked
   * views.
   */
  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }
}
