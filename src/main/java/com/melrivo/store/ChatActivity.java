/*
 * Runs a customer-support chat screen built entirely in code. It fetches messages from the server
 * in pages, polls every four seconds while in the foreground, and sends one message at a time.
 * Each message carries a nonce that is kept in a local draft, so a retry after a lost reply reuses
 * the same nonce. A generation counter is bumped whenever the session or the block state resets,
 * and every async callback compares the generation it captured, dropping its result on a mismatch.
 * onResume sets active and calls refresh, which bootstraps /chat once, then reads
 * /api/chat/messages and acknowledges read ids; the block flag and the accepted terms version
 * persist in private preferences.
 */
package com.melrivo.store;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatActivity extends EnvironmentActivity {
  /**
   * Origin passed to every NativeApi.request call made by request().
   */
  private static final String ORIGIN = AppEnvironment.appOrigin();
  private static final long POLL_MS = 4000L;
  /**
   * Private preferences file holding the per-device block flag and the accepted terms version;
   * both are read fresh on every check.
   */
  private static final String SAFETY_PREFS = "native-chat-safety-v1";
  /**
   * termsAccepted tests for equality with this number, so raising it makes any earlier acceptance
   * count as missing and the terms dialog appears again before the next send.
   */
  private static final int TERMS_VERSION = 1;
  private static final String SUPPORT_TERMS =
      "هذه المحادثة مخصصة لخدمة عملاء دانتيل بشأن المنتجات والطلبات فقط، ولا تتيح التواصل مع عملاء آخرين.\n\n"
          + "يُمنع إرسال الإساءة أو التهديد أو التحرش أو المحتوى الجنسي أو غير القانوني أو نشر بيانات الآخرين الخاصة. "
          + "لا ترسل أرقام البطاقات أو رموزها السرية أو كلمات المرور أو رموز التحقق أو بيانات الدفع الحساسة.\n\n"
          + "يمكنك الإبلاغ عن رسالة لخدمة عملاء دانتيل، أو إيقاف المحادثة على هذا الجهاز واستئنافها لاحقًا. "
          + "تُحفظ رسائل هذه الخدمة لمدة ٣٠ يومًا من إرسالها ثم تُحذف تلقائيًا. "
          + "قد تراجع إدارة دانتيل البلاغات وتتخذ إجراءً مناسبًا.";
  /**
   * Used as the tel: target and, without its leading plus, as the path of the wa.me report link.
   */
  private static final String SAFETY_SUPPORT_NUMBER = "+963000000000";
  /**
   * Main-thread handler for the poll loop and the debounced draft save; onDestroy clears
   * everything queued on it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by server id, so iteration is in ascending id order, which is the order the feed shows;
   * containsKey also filters repeats across pages and polls.
   */
  private final TreeMap<Long, JSONObject> messages = new TreeMap<>();
  /**
   * Re-arms itself only while active and not destroyed; schedule removes any queued copy first, so
   * at most one poll is ever waiting.
   */
  private final Runnable poll =
      () -> {
        if (this.active && !this.destroyed) {
          refresh();
          schedule();
        }
      };
  private NativeChatDraftStore drafts;
  private LinearLayout root;
  private TextView title;
  private TextView status;
  private LinearLayout conversation;
  private LinearLayout profile;
  private EditText name;
  private ScrollView feedScroll;
  private LinearLayout feed;
  private TextView productAttached;
  private TextView pendingNote;
  private EditText body;
  private Button send;
  private Button discard;
  private Button blockConversation;
  private LinearLayout composer;
  private TextView blockedNote;
  private AlertDialog termsDialog;
  private AlertDialog safetyDialog;
  /**
   * Session scope reported by the server; drafts are stored under "customer:" plus this value, and
   * it stays empty until a messages response passes validScope.
   */
  private String scope = "";
  /**
   * Captured by the message-load and send callbacks and compared when they return; a callback
   * whose captured value no longer matches discards its result.
   */
  private String selected = "";
  /**
   * Customer name last returned by the server; while it is empty, updateUi shows the name row.
   */
  private String selectedName = "";
  /**
   * Product link attached to the next message; cleared after a confirmed send, a discard or a
   * session reset.
   */
  private String product = "";
  /**
   * Message awaiting server confirmation; while it is set, the body field is locked and the send
   * button turns into a resend that reuses its nonce.
   */
  private NativeChatPolicy.Pending pending;
  /**
   * Highest message id seen so far, sent as the after= query so that each poll asks only for newer
   * messages; resets to 0 with the session.
   */
  private long after;
  /**
   * Highest id confirmed by /api/chat/read; a read call is made only when after exceeds it.
   */
  private long acknowledged;
  /**
   * Server read marker; customer messages with an id at or below it are labelled as read.
   */
  private long readByOther;
  /**
   * Server expiry cutoff in seconds; 0 means none has been received yet.
   */
  private long cutoff;
  /**
   * elapsedRealtime in milliseconds when cutoff arrived, used by currentCutoff to age it.
   */
  private long cutoffAt;
  /**
   * Bumped on every reset; async callbacks carry the value they started with and ignore their
   * results once it has moved on.
   */
  private int generation;
  /**
   * Handle of the latest load or read request, so cancelRead can stop it; send requests are not
   * stored here, so resets never cancel a send.
   */
  private Future<?> readRequest;
  private boolean active;
  private boolean destroyed;
  /**
   * Keeps refresh from starting a second load while one is running; only finishLoading for the
   * current generation clears it.
   */
  private boolean loading;
  private boolean sending;
  private boolean naming;
  /**
   * Set around programmatic setText calls so the text watchers do not queue a draft save for them.
   */
  private boolean changing;
  /**
   * True once the stored draft for the current scope has been loaded into the fields; saveDraft
   * refuses until then.
   */
  private boolean restored;
  /**
   * True after a messages response has confirmed the scope; sending and draft saving both need it.
   */
  private boolean verified;
  /**
   * True once GET /chat has succeeded, so later refreshes go straight to the messages call.
   */
  private boolean bootstrapped;

  /**
   * Posted 300 ms after the latest keystroke by the text watchers.
   */
  private final Runnable saveLater = this::saveDraft;

  @Override
  public void onCreate(Bundle savedState) {
    ThemePreference.apply(this);
    super.onCreate(savedState);
    ThemePreference.applySystemBars(this);
    // The product extra is kept only if validProduct accepts it; otherwise nothing is attached.
    String value = getIntent().getStringExtra("product");
    product = NativeChatPolicy.validProduct(value) ? value : "";
    drafts = new NativeChatDraftStore(this);
    buildUi();
    // On API 33 and later the back gesture goes to goBack through the dispatcher; older versions
    // reach it through the onBackPressed override.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
  }

  private void buildUi() {
    root = column();
    root.setBackgroundColor(AtelierStyle.BACKGROUND);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    // Pads the root by the system bars and, on API 30 and later, by the keyboard too, so the
    // composer stays visible above the keyboard; older versions use the system-window inset
    // getters.
    root.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
          } else {
            view.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
          }
          return insets;
        });

    LinearLayout header = row();
    header.setPadding(dp(10), dp(6), dp(10), dp(6));
    header.setBackgroundColor(AtelierStyle.SURFACE);
    EnvironmentBadge.add(this, root);
    ImageButton back = icon("back", "رجوع");
    back.setOnClickListener(view -> goBack());
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

    title = label("راسل دانتيل", 18, AtelierStyle.TEXT);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    ImageButton refresh = icon("refresh", "تحديث المحادثة");
    refresh.setOnClickListener(view -> refresh());
    header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
    root.addView(header);

    // Hidden until showStatus receives non-empty text; the polite live region makes screen readers
    // announce each change.
    status = label("", 14, AtelierStyle.PINK);
    status.setPadding(dp(18), dp(10), dp(18), dp(10));
    status.setBackgroundColor(AtelierStyle.BLUSH);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    status.setVisibility(View.GONE);

    TextView retention =
        label("تُحذف كل رسالة تلقائيًا بعد ٣٠ يومًا من إرسالها", 12, AtelierStyle.MUTED);
    retention.setPadding(dp(16), dp(7), dp(16), dp(7));
    root.addView(retention);

    LinearLayout safetyActions = column();
    safetyActions.setPadding(dp(12), 0, dp(12), dp(6));
    Button terms = button("شروط محادثة خدمة العملاء", false);
    terms.setOnClickListener(view -> showTerms());
    safetyActions.addView(terms, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout safetyRow = row();
    Button report = button("الإبلاغ عن إساءة", false);
    // Id 0 reports the whole conversation, so no message number is attached to the report.
    report.setOnClickListener(view -> reportMessage(0));
    safetyRow.addView(report, new LinearLayout.LayoutParams(0, dp(48), 1));
    blockConversation = button("إيقاف المحادثة", false);
    blockConversation.setOnClickListener(view -> confirmConversationBlock());
    safetyRow.addView(blockConversation, new LinearLayout.LayoutParams(0, dp(48), 1));
    safetyActions.addView(safetyRow);
    blockedNote = label("", 14, AtelierStyle.MUTED);
    blockedNote.setPadding(dp(6), dp(10), dp(6), dp(8));
    blockedNote.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    safetyActions.addView(blockedNote);
    root.addView(safetyActions);

    conversation = column();

    profile = row();
    profile.setPadding(dp(12), dp(6), dp(12), dp(6));
    // The 80-character cap matches the range that sendMessage asks for when validName fails; the
    // body below is capped at 2000 to match validBody.
    name = input("اسمك", 80, false);
    name.setContentDescription("اسمك");
    profile.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    conversation.addView(profile);

    feedScroll = new ScrollView(this);
    feedScroll.setFillViewport(true);
    feed = column();
    feed.setPadding(dp(14), dp(10), dp(14), dp(10));
    feedScroll.addView(feed);
    // Zero height with weight 1 lets the feed fill the space left between the name row and the
    // composer.
    conversation.addView(feedScroll, new LinearLayout.LayoutParams(-1, 0, 1));

    productAttached = label("المنتج مرفق بالرسالة التالية", 13, AtelierStyle.PINK);
    productAttached.setPadding(dp(16), dp(6), dp(16), dp(6));
    productAttached.setOnClickListener(view -> openProduct(product));
    conversation.addView(productAttached);

    composer = column();
    composer.setPadding(dp(12), dp(8), dp(12), dp(10));
    composer.setBackgroundColor(AtelierStyle.SURFACE);
    pendingNote = label("", 12, AtelierStyle.MUTED);
    composer.addView(pendingNote);
    body = input("اكتب رسالتك…", 2000, true);
    body.setMinLines(2);
    body.setMaxLines(5);
    body.setContentDescription("نص الرسالة");
    composer.addView(body, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout actions = row();
    send = button("إرسال", true);
    send.setOnClickListener(view -> sendMessage());
    actions.addView(send, new LinearLayout.LayoutParams(0, dp(48), 1));
    discard = button("مسح المسودة", false);
    discard.setOnClickListener(view -> confirmDiscard());
    actions.addView(discard, new LinearLayout.LayoutParams(0, dp(48), 1));
    composer.addView(actions);
    conversation.addView(composer);
    root.addView(conversation, new LinearLayout.LayoutParams(-1, 0, 1));

    // Debounce draft saving while the user types.
    body.addTextChangedListener(watcher(() -> { if (!changing) { handler.removeCallbacks(saveLater); handler.postDelayed(saveLater, 300); } }));
    // Each change cancels the queued save and posts it again, so one save runs 300 ms after the
    // last keystroke in either field; changes made while changing is set schedule nothing.
    name.addTextChangedListener(watcher(() -> { if (!changing) { handler.removeCallbacks(saveLater); handler.postDelayed(saveLater, 300); } }));
    setContentView(root);
    // verified is still false here, so the feed shows the loading placeholder until the first
    // response arrives.
    renderMessages(false);
    updateUi();
  }

  private void schedule() {
    handler.removeCallbacks(poll);
    // No poll is queued while the conversation is blocked; unblocking calls schedule again.
    if (active && !conversationBlocked()) handler.postDelayed(poll, POLL_MS);
  }

  /**
   * Drops expired messages even when no request can start, then starts a load unless one is
   * already running.
   */
  private void refresh() {
    if (conversationBlocked()) {
      updateUi();
      return;
    }
    expire();
    if (!active || destroyed || loading) return;
    loading = true;
    // Captured so that the callbacks can tell whether a reset happened while they were in flight.
    int request = generation;
    if (!bootstrapped) {
      showStatus("جارٍ الاتصال…");
      readRequest = request("/chat", "GET", null, result -> {
        // For a stale request finishLoading does nothing, because it only clears loading when the
        // generation still matches, so it cannot end a newer load.
        if (request != generation) { finishLoading(request); return; }
        if (!result.ok()) {
          handleFailure(result, request);
          finishLoading(request);
          return;
        }
        bootstrapped = true;
        loadMessages(request, 0);
      });
      return;
    }
    loadMessages(request, 0);
  }

  /**
   * Loads one page of up to 100 messages after the cursor, then either fetches the next page or
   * acknowledges reads; loading stays true across the whole chain.
   */
  private void loadMessages(int request, int page) {
    if (!active || conversationBlocked()) { finishLoading(request); return; }
    String customer = selected;
    // Checked before the request so the auto-scroll choice reflects where the user was when the
    // load began.
    boolean shouldScrollToBottom = isAtBottom();
    readRequest = request(
        "/api/chat/messages?after=" + after,
        "GET",
        null,
        result -> {
          if (request != generation || !customer.equals(selected)) { finishLoading(request); return; }
          if (!validJson(result)) { handleFailure(result, request); finishLoading(request); return; }
          JSONObject response = result.json;
          JSONArray array = response.optJSONArray("messages");
          if (array == null) { showStatus("تعذر قراءة الرسائل. أعد التحديث."); finishLoading(request); return; }
          String nextScope = response.optString("draftScope", "");
          if (!NativeChatPolicy.validScope(nextScope)) { showStatus("تعذر التحقق من جلسة المحادثة. أعد التحديث."); finishLoading(request); return; }
          // The server switched sessions: forgetCustomer wipes local state and bumps the
          // generation, bootstrapped is set again to skip /chat, and a fresh refresh is posted to
          // load the new scope from id 0.
          if (verified && !scope.equals(nextScope)) {
            forgetCustomer();
            bootstrapped = true;
            showStatus("تغيّرت جلسة المحادثة. يمكنك بدء رسالة جديدة.");
            finishLoading(request);
            handler.post(this::refresh);
            return;
          }
          scope = nextScope;
          verified = true;
          // Restores only after the scope is known, because the draft key depends on it, and only
          // once per verified scope.
          if (!restored) { restoreDraft(); restored = true; }
          updateCutoff(response);
          String serverName = response.optString("customerName", "");
          selectedName = serverName;
          changing = true;
          if (!serverName.isEmpty()) name.setText(serverName);
          changing = false;
          // Taking the max means a smaller value in a later response never moves the read marker
          // back.
          readByOther = Math.max(readByOther, response.optLong("read", 0));
          boolean added = false;
          for (int index = 0; index < array.length(); index++) {
            JSONObject message = array.optJSONObject(index);
            if (message == null) continue;
            long id = message.optLong("id", 0);
            String sender = message.optString("sender");
            // Ignores ids below 1 and unknown senders; for the rest, the cursor advances even when
            // the message is then skipped as expired or already held, so it is not asked for
            // again.
            if (id < 1 || (!"customer".equals(sender) && !"admin".equals(sender))) continue;
            after = Math.max(after, id);
            if (message.optLong("created") <= currentCutoff() || messages.containsKey(id)) continue;
            messages.put(id, message);
            added = true;
          }
          // Scrolls down only if the user was near the bottom and something new was added;
          // otherwise the scroll position is kept.
          renderMessages(shouldScrollToBottom && added);
          updateUi();
          // A full page means more messages may follow; fetch up to 20 pages in a row.
          if (array.length() == 100 && page < 19 && active) {
            // The same request number is passed on, so the chain keeps the same stale check. For
            // example, pages 0 to 19 give at most 20 calls of 100, or 2000 messages, per refresh.
            loadMessages(request, page + 1);
            return;
          }
          // Acknowledges through the newest id; the read callback finishes the load instead of
          // this one.
          if (active && after > acknowledged) { markRead(request, after); return; }
          // The status is cleared only when no send, pending retry or naming step owns the
          // message.
          if (!sending && pending == null && !naming) showStatus("");
          finishLoading(request);
        });
  }

  /**
   * Posts the highest id read along with the scope; acknowledged rises only on ok:true, so a
   * failure is retried on the next refresh, which sees after still above it.
   */
  private void markRead(int request, long throughId) {
    if (conversationBlocked()) { finishLoading(request); return; }
    JSONObject payload = json("id", throughId);
    put(payload, "draftScope", scope);
    readRequest = request("/api/chat/read", "POST", payload, result -> {
      if (request == generation) {
        if (validJson(result) && result.json.optBoolean("ok")) {
          acknowledged = Math.max(acknowledged, throughId);
          if (!sending && pending == null && !naming) showStatus("");
        } else {
          handleFailure(result, request);
        }
      }
      finishLoading(request);
    });
  }

  private void finishLoading(int request) { if (request == generation) loading = false; }

  /**
   * Validates the body, the name and the terms in that order, persists the pending message, then
   * posts it; the draft is written before the network call so the nonce survives if the process
   * dies.
   */
  private void sendMessage() {
    if (!active || conversationBlocked() || sending || naming || !verified) return;
    String text = body.getText().toString().trim();
    String requestedName = name.getText().toString().trim();
    if (!NativeChatPolicy.validBody(text)) { showStatus("اكتب رسالة من ١ إلى ٢٠٠٠ حرف"); body.requestFocus(); return; }
    if (!NativeChatPolicy.validName(requestedName)) { showStatus("اكتب اسمك من ١ إلى ٨٠ حرفًا"); name.requestFocus(); return; }
    if (!termsAccepted()) {
      showTerms();
      return;
    }
    long now = System.currentTimeMillis();
    // An expired pending message blocks any new send until the user discards it.
    if (pending != null && !pending.valid(now, false)) { showStatus("انتهت مهلة إعادة إرسال المسودة. امسحها قبل بدء رسالة جديدة."); return; }
    // The pending message keeps its nonce so a retry cannot create a duplicate.
    if (pending == null) pending = new NativeChatPolicy.Pending(text, requestedName, product, NativeChatPolicy.nonce(), now);
    // If the draft cannot be written, nothing is sent, so a message is never in flight without a
    // stored nonce for its retry.
    if (!saveDraft()) { showStatus("تعذر حفظ الرسالة بأمان على الجهاز. تحقق من مساحة التخزين وأعد المحاولة."); updateUi(); return; }
    NativeChatPolicy.Pending request = pending;
    String customer = selected;
    String requestedScope = scope;
    int requestGeneration = generation;
    // Body and product come from pending, so a retry resends exactly what the first attempt sent;
    // only the name is taken from the field.
    JSONObject payload = json("body", request.body);
    put(payload, "nonce", request.nonce);
    put(payload, "customerName", requestedName);
    put(payload, "product", request.product);
    put(payload, "draftScope", scope);
    sending = true;
    showStatus("جارٍ الإرسال…");
    updateUi();
    request("/api/chat/messages", "POST", payload, result -> {
      // Cleared before any check, so even a stale reply unlocks the composer.
      sending = false;
      // Reset, different customer or changed scope: the result is dropped, and any pending draft
      // stays stored under its old key.
      if (requestGeneration != generation || !customer.equals(selected) || !requestedScope.equals(scope)) { updateUi(); return; }
      // Success needs ok:true and a positive id; saving with an empty body and no pending then
      // deletes the stored draft.
      if (validJson(result) && result.json.optBoolean("ok") && result.json.optLong("id", 0) > 0) {
        pending = null;
        product = "";
        changing = true;
        body.setText("");
        changing = false;
        saveDraft();
        showStatus("أُرسلت رسالتك");
      } else if (!handleFailure(result, requestGeneration)) {
        saveDraft();
        showStatus((result.ok() ? "لم يصل تأكيد حفظ الرسالة." : error(result)) + " اضغط إعادة الإرسال بأمان؛ لن تُكرر الرسالة.");
      }
      updateUi();
      // Refreshes so the sent message appears from the server and the feed scrolls to it.
      if (active && verified) { refresh(); scrollBottom(); }
    });
  }

  /**
   * Saves before finishing, because onPause would otherwise save only after the activity had
   * started to finish.
   */
  private void goBack() { saveDraft(); finish(); }

  @Override
  public void onBackPressed() { goBack(); }

  private Future<?> request(String endpoint, String method, JSONObject body, NativeApi.Callback callback) {
    // Returns null while blocked; cancelRead copes with a null handle.
    if (conversationBlocked()) return null;
    Map<String, String> headers = new HashMap<>();
    headers.put("X-Melrivo-Chat", "1");
    return NativeApi.request(
        this,
        ORIGIN,
        endpoint,
        method,
        body,
        headers,
        result -> {
          // Results that arrive after onDestroy are dropped, so callbacks never touch dismantled
          // views.
          if (!destroyed) callback.onResult(result);
        });
  }

  private boolean validJson(NativeApi.Result result) { return result.ok() && result.json != null; }

  /**
   * Prefers the server's error text, then a rate-limit message for 429, then a generic connection
   * message.
   */
  private String error(NativeApi.Result result) {
    if (result.json != null && !result.json.optString("error", "").isEmpty()) return result.json.optString("error");
    if (result.status == 429) return "رسائل كثيرة خلال دقيقة. انتظر قليلًا وأعد المحاولة.";
    return "تعذر الاتصال. تحقق من الإنترنت وأعد المحاولة.";
  }

  /**
   * Returns true when the caller must not treat the result as an ordinary failure: the request is
   * stale, or a 401 or session_changed code has reset the session.
   */
  private boolean handleFailure(NativeApi.Result result, int request) {
    if (request != generation) return true;
    String code = result.json == null ? "" : result.json.optString("code", "");
    if (result.status == 401 || "session_changed".equals(code)) {
      forgetSession();
      showStatus("تغيّرت جلسة المحادثة. أعد الاتصال قبل كتابة رسالة جديدة.");
      return true;
    }
    showStatus(error(result));
    return false;
  }

  /**
   * Clears customer drafts and then resets the whole in-memory session through forgetCustomer.
   */
  private void forgetSession() {
    drafts.clearPrefix("customer:", "");
    forgetCustomer();
  }

  private void forgetCustomer() {
    // Bumped first so every callback already in flight becomes stale before the state it would
    // touch is cleared.
    generation++;
    cancelRead();
    loading = false; verified = false; restored = false; bootstrapped = false; scope = ""; pending = null; product = ""; after = 0; acknowledged = 0; readByOther = 0;
    messages.clear();
    drafts.clearPrefix("customer:", "");
    changing = true; body.setText(""); name.setText(""); changing = false;
    renderMessages(false);
    updateUi();
  }

  /**
   * Empty whenever the scope is invalid, which makes saveDraft refuse and skips any write under a
   * bare key.
   */
  private String draftKey() { return NativeChatPolicy.validScope(scope) ? "customer:" + scope : ""; }

  private boolean saveDraft() {
    // Refusing before restore matters: an early save with an empty body would otherwise delete the
    // stored draft before restoreDraft could read it.
    if (!verified || !restored || draftKey().isEmpty()) return false;
    // An empty body with nothing pending means there is nothing to keep, so the entry is removed.
    if (body.getText().length() == 0 && pending == null) {
      drafts.remove(draftKey());
      return true;
    }
    long now = System.currentTimeMillis();
    JSONObject draft = json("version", 1);
    // A draft lives for a day, and never longer than its pending message.
    put(draft, "expiresAt", pending == null ? now + 86400000L : Math.min(now + 86400000L, pending.created + 86400000L));
    put(draft, "body", body.getText().toString());
    put(draft, "name", name.getText().toString());
    put(draft, "product", product);
    if (pending != null) {
      JSONObject current = json("body", pending.body);
      put(current, "name", pending.name);
      put(current, "product", pending.product);
      put(current, "nonce", pending.nonce);
      put(current, "created", pending.created);
      put(draft, "pending", current);
    }
    // Returns the store's write result, which sendMessage checks before it sends.
    return drafts.write(draftKey(), draft);
  }

  private void restoreDraft() {
    // Calls clearPrefix on customer drafts with the current key as its second argument, then reads
    // that key.
    drafts.clearPrefix("customer:", draftKey());
    JSONObject draft = drafts.read(draftKey());
    if (draft == null) return;
    String savedBody = draft.optString("body", "");
    String savedName = draft.optString("name", "");
    String savedProduct = draft.optString("product", "");
    // Same limits as the input filters: an oversized field or a rejected product drops the whole
    // stored draft.
    if (savedBody.length() > 2000 || savedName.length() > 80 || !NativeChatPolicy.validProduct(savedProduct)) {
      drafts.remove(draftKey());
      return;
    }
    JSONObject saved = draft.optJSONObject("pending");
    if (saved != null) {
      // The pending part's own fields replace the draft fields below, so the composer shows
      // exactly what a resend will post.
      NativeChatPolicy.Pending savedPending = new NativeChatPolicy.Pending(saved.optString("body"), saved.optString("name"), saved.optString("product"), saved.optString("nonce"), saved.optLong("created"));
      // An invalid pending message discards the whole draft, including its editable text.
      if (!savedPending.valid(System.currentTimeMillis(), false)) { drafts.remove(draftKey()); return; }
      pending = savedPending;
      savedBody = savedPending.body;
      savedName = savedPending.name;
      savedProduct = savedPending.product;
    }
    changing = true;
    body.setText(savedBody);
    name.setText(savedName);
    changing = false;
    product = savedProduct;
    if (pending != null) showStatus("لديك رسالة لم يصل تأكيدها. يمكنك إعادة إرسالها بأمان.");
  }

  /**
   * Asks first only when a message is pending, since it may already have reached the server.
   */
  private void confirmDiscard() {
    if (sending || naming) return;
    if (pending != null) {
      new AlertDialog.Builder(this)
          .setTitle("مسح المسودة؟")
          .setMessage("قد تكون الرسالة وصلت بالفعل رغم فقدان تأكيد الاتصال. امسح المسودة فقط إذا كنت لا تريد التحقق بإعادة الإرسال الآمنة.")
          .setNegativeButton("الاحتفاظ", null)
          .setPositiveButton("مسح المسودة", (dialog, which) -> clearDraft())
          .show();
    } else {
      clearDraft();
    }
  }

  /**
   * With an empty body and pending cleared, saveDraft deletes the stored entry instead of writing
   * one.
   */
  private void clearDraft() { pending = null; changing = true; body.setText(""); changing = false; product = ""; saveDraft(); showStatus(""); updateUi(); }

  private void updateCutoff(JSONObject response) {
    if (response.has("expiresBefore")) {
      cutoff = response.optLong("expiresBefore");
      // elapsedRealtime is monotonic, so changing the device clock cannot shift the aged cutoff.
      cutoffAt = SystemClock.elapsedRealtime();
    }
    expire();
  }

  // Advances the server's expiry cutoff (in seconds) by the time elapsed since it was received.
  private long currentCutoff() {
    // Example: a cutoff of 1000 received 2500 ms ago gives 1000 + 2 = 1002, since the division
    // truncates. A cutoff of 0 stays 0.
    return cutoff == 0 ? 0 : cutoff + Math.max(0, SystemClock.elapsedRealtime() - cutoffAt) / 1000;
  }

  private void expire() {
    if (messages.isEmpty()) return;
    long limit = currentCutoff();
    // removeIf on the values view removes entries from the map itself; the feed is redrawn only if
    // something was removed.
    if (messages.values().removeIf(message -> message.optLong("created") <= limit)) renderMessages(false);
  }

  /**
   * Rebuilds every bubble from the map on each call, restoring the previous scroll offset unless
   * asked to scroll to the end.
   */
  private void renderMessages(boolean scroll) {
    int preservedScroll = feedScroll == null ? 0 : feedScroll.getScrollY();
    feed.removeAllViews();
    // While blocked the feed is left empty, so no message text stays on screen.
    if (conversationBlocked()) return;
    if (messages.isEmpty()) {
      TextView empty = label(verified ? "ابدأ المحادثة برسالتك الأولى" : "جارٍ تحميل المحادثة…", 16, AtelierStyle.MUTED);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(dp(12), dp(30), dp(12), dp(30));
      feed.addView(empty);
    }
    for (JSONObject message : messages.values()) {
      boolean customer = "customer".equals(message.optString("sender"));
      LinearLayout bubble = column();
      bubble.setPadding(dp(14), dp(10), dp(14), dp(10));
      bubble.setBackground(shape(customer ? AtelierStyle.BLUSH : AtelierStyle.SURFACE, 18));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = dp(7);
      params.bottomMargin = dp(3);
      // Customer bubbles are indented from the start edge and staff bubbles from the end edge, so
      // the two sides are offset from each other.
      if (customer) params.setMarginStart(dp(28)); else params.setMarginEnd(dp(28));
      feed.addView(bubble, params);
      TextView text = label(message.optString("body"), 16, AtelierStyle.TEXT);
      text.setTextIsSelectable(true);
      text.setLineSpacing(dp(3), 1);
      bubble.addView(text);
      String messageProduct = message.optString("product", "");
      // Only products that pass validProduct get an open button; others are simply not linked.
      if (!messageProduct.isEmpty() && NativeChatPolicy.validProduct(messageProduct)) {
        Button open = button("المنتج المشار إليه", false);
        open.setOnClickListener(view -> openProduct(messageProduct));
        bubble.addView(open);
      }
      // For example, with readByOther at 42, customer message 42 shows as read and 43 as sent.
      String statusText =
          customer
              ? (message.optLong("id") <= readByOther ? "قُرئت" : "أُرسلت")
              : "دانتيل";
      TextView time = label(stamp(message.optLong("created")) + " · " + statusText, 11, AtelierStyle.MUTED);
      time.setPadding(0, dp(6), 0, 0);
      bubble.addView(time);
      // Only non-customer messages can be reported; the button passes the message id.
      if (!customer) {
        long messageId = message.optLong("id");
        Button report = button("الإبلاغ عن هذه الرسالة", false);
        report.setOnClickListener(view -> reportMessage(messageId));
        bubble.addView(report);
      }
    }
    if (scroll) scrollBottom();
    else if (feedScroll != null) feedScroll.post(() -> { if (!destroyed) feedScroll.scrollTo(0, preservedScroll); });
  }

  private void updateUi() {
    title.setText("راسل دانتيل");
    boolean blocked = conversationBlocked();
    boolean enabled = verified && !sending && !naming && !blocked;
    // The body stays locked while a message is pending, so a resend cannot differ from the content
    // tied to its nonce.
    body.setEnabled(enabled && pending == null);
    name.setEnabled(enabled && !sending);
    send.setEnabled(enabled);
    discard.setEnabled(enabled);
    send.setText(sending ? "جارٍ الإرسال…" : pending != null ? "إعادة الإرسال بأمان" : "إرسال");
    // The name row is shown only until the server returns a name for this customer.
    profile.setVisibility(!blocked && selectedName.isEmpty() ? View.VISIBLE : View.GONE);
    productAttached.setVisibility(!blocked && !product.isEmpty() ? View.VISIBLE : View.GONE);
    feedScroll.setVisibility(blocked ? View.GONE : View.VISIBLE);
    composer.setVisibility(blocked ? View.GONE : View.VISIBLE);
    if (blockConversation != null) {
      blockConversation.setText(blocked ? "استئناف المحادثة" : "إيقاف المحادثة");
      blockedNote.setVisibility(blocked ? View.VISIBLE : View.GONE);
      blockedNote.setText("المحادثة متوقفة على هذا الجهاز. لن تُعرض رسائلها أو تُرسل رسائل جديدة حتى تختار الاستئناف. هذا الإيقاف لا يحذف الرسائل من الخدمة ولا يوقفها على جهاز آخر.");
    }
    pendingNote.setVisibility(pending == null ? View.GONE : View.VISIBLE);
    pendingNote.setText("المسودة محفوظة على جهازك. إعادة الإرسال تتحقق من نفس الرسالة دون تكرارها.");
  }

  private SharedPreferences safetyPreferences() {
    return getSharedPreferences(SAFETY_PREFS, MODE_PRIVATE);
  }

  /**
   * Read on each call, so a committed change takes effect at once everywhere it is checked.
   */
  private boolean conversationBlocked() {
    return safetyPreferences().getBoolean("customer-blocked", false);
  }

  private boolean termsAccepted() {
    return safetyPreferences().getInt("customer-terms-version", 0) == TERMS_VERSION;
  }

  private void showTerms() {
    // Refuses to stack a second terms dialog or to show one on a finishing activity.
    if (destroyed || isFinishing() || (termsDialog != null && termsDialog.isShowing())) return;
    boolean accepted = termsAccepted();
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
            .setTitle("شروط محادثة دانتيل")
            .setMessage(SUPPORT_TERMS);
    if (accepted) builder.setPositiveButton("إغلاق", null);
    else builder.setNegativeButton("لاحقًا", null).setPositiveButton("أوافق على الشروط", null);
    termsDialog = builder.create();
    // If the terms are already accepted, the dialog is only informational, with a close button.
    if (accepted) { termsDialog.show(); return; }
    // The dialog stays open if the acceptance cannot be stored.
    termsDialog.setOnShowListener(dialog ->
        termsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
          // commit is synchronous and reports failure, which apply would not, so the dialog stays
          // open with an error instead of falsely claiming acceptance.
          if (!safetyPreferences().edit()
              .putInt("customer-terms-version", TERMS_VERSION)
              .putLong("customer-terms-accepted-at", System.currentTimeMillis())
              .commit()) {
            showStatus("تعذر حفظ الموافقة على الجهاز. أعد المحاولة.");
            return;
          }
          termsDialog.dismiss();
          showStatus("تم حفظ موافقتك. اضغط إرسال عندما تكون رسالتك جاهزة.");
          updateUi();
        }));
    termsDialog.show();
  }

  private void confirmConversationBlock() {
    if (destroyed || isFinishing()) return;
    boolean blocked = conversationBlocked();
    String message = blocked
        ? "سيعود عرض رسائل دانتيل وتحديثها، ويمكنك إرسال الرسائل من هذا الجهاز."
        : "سيُوقف عرض رسائل هذه المحادثة وتحديثها وإرسال رسائل جديدة على هذا الجهاز حتى تختار الاستئناف. تبقى الرسائل لدى الخدمة وفق مدة الحفظ، وتبقى مسودتك على الجهاز."
          + (sending ? " الرسالة التي بدأ إرسالها قد تكون وصلت بالفعل." : "");
    safetyDialog = new AlertDialog.Builder(this)
        .setTitle(blocked ? "استئناف المحادثة؟" : "إيقاف المحادثة على هذا الجهاز؟")
        .setMessage(message)
        .setNegativeButton("رجوع", null)
        .setPositiveButton(blocked ? "استئناف" : "إيقاف", (dialog, which) -> setConversationBlocked(!blocked))
        .create();
    safetyDialog.show();
  }

  private void setConversationBlocked(boolean blocked) {
    // Saves while the state is still verified and restored; after the reset below, saveDraft would
    // refuse.
    saveDraft();
    // If the flag cannot be stored, nothing else changes and the screen stays as it was.
    if (!safetyPreferences().edit().putBoolean("customer-blocked", blocked).commit()) {
      showStatus("تعذر حفظ إعداد المحادثة. أعد المحاولة.");
      return;
    }
    // Resets like forgetCustomer but keeps the scope, the pending message, the product and the
    // field text, so unblocking resumes the same draft.
    generation++;
    cancelRead();
    loading = false;
    handler.removeCallbacks(poll);
    handler.removeCallbacks(saveLater);
    messages.clear();
    after = 0;
    acknowledged = 0;
    readByOther = 0;
    verified = false;
    restored = false;
    bootstrapped = false;
    renderMessages(false);
    updateUi();
    showStatus(blocked ? "أُوقفت المحادثة على هذا الجهاز." : "جارٍ استئناف المحادثة…");
    // Unblocking restarts from /chat because bootstrapped was cleared; the draft is then restored
    // from the copy saved above.
    if (!blocked && active) { refresh(); schedule(); }
  }

  private Intent buildReportIntent(long reportedId) {
    String safetyMessage = "أود الإبلاغ عن إساءة في محادثة خدمة عملاء تطبيق دانتيل."
        + (reportedId > 0 ? " رقم الرسالة: " + reportedId : " يرجى مساعدتي في مراجعة المحادثة.");
    // substring(1) drops the leading plus for the wa.me path; the query builder encodes the Arabic
    // text.
    Uri uri = Uri.parse("https://wa.me/" + SAFETY_SUPPORT_NUMBER.substring(1))
        .buildUpon()
        .appendQueryParameter("text", safetyMessage)
        .build();
    return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
  }

  private void reportMessage(long messageId) {
    if (destroyed || isFinishing()) return;
    // Tells the user that only the message number, or nothing at all for id 0, goes into the
    // report.
    String privacy = messageId > 0
        ? "سيُرفق رقم الرسالة " + messageId + " فقط؛ لا يُرفق نصها أو بياناتك الخاصة."
        : "لا يُرفق نص المحادثة أو بياناتك الخاصة.";
    safetyDialog = new AlertDialog.Builder(this)
        .setTitle("الإبلاغ لخدمة عملاء دانتيل")
        .setMessage("سيفتح واتساب لتراجع البلاغ وترسله بنفسك إلى خدمة عملاء دانتيل. " + privacy)
        .setNegativeButton("رجوع", null)
        .setNeutralButton("الاتصال بالخدمة", (dialog, which) ->
            openSafetyContact(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SAFETY_SUPPORT_NUMBER))))
        .setPositiveButton("فتح البلاغ في واتساب", (dialog, which) ->
            openSafetyContact(buildReportIntent(messageId)))
        .create();
    safetyDialog.show();
  }

  private void openSafetyContact(Intent intent) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      showStatus("تعذر فتح وسيلة التواصل. يمكنك الاتصال بخدمة دانتيل على +963 000 000 000.");
    }
  }

  private void openProduct(String value) {
    // The empty check is separate from validProduct, so an empty value never launches
    // MainActivity.
    if (!NativeChatPolicy.validProduct(value) || value.isEmpty()) return;
    Intent intent = new Intent(this, MainActivity.class);
    intent.setData(Uri.parse(value));
    startActivity(intent);
  }

  private boolean isAtBottom() {
    // Example: a feed 2000 px tall, scrolled to 1100 in an 800 px view, leaves 100 px below; at
    // density 1 that is not under 90, so it is not at the bottom.
    return feedScroll == null || feed.getHeight() - feedScroll.getScrollY() - feedScroll.getHeight() < dp(90);
  }

  /**
   * Posted so the scroll runs after any newly added bubbles have been laid out.
   */
  private void scrollBottom() { feedScroll.post(() -> { if (!destroyed) feedScroll.fullScroll(View.FOCUS_DOWN); }); }

  /**
   * Server times are in seconds, so they are multiplied by 1000 for Date.
   */
  private String stamp(long seconds) { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("ar")).format(new Date(seconds * 1000)); }

  private void showStatus(String value) { status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }

  /**
   * Cancels with interruption and drops the handle, so a second call does nothing.
   */
  private void cancelRead() { if (readRequest != null) { readRequest.cancel(true); readRequest = null; } }

  private JSONObject json(String key, Object value) { JSONObject result = new JSONObject(); put(result, key, value); return result; }

  /**
   * A JSONException is swallowed, so the key is just missing from the payload.
   */
  private void put(JSONObject result, String key, Object value) { try { result.put(key, value); } catch (JSONException ignored) { } }

  private TextWatcher watcher(Runnable callback) {
    return new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
      // Fires on every edit, including programmatic ones, which is why callers check changing.
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) { callback.run(); }
      @Override public void afterTextChanged(Editable value) { }
    };
  }

  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

  private LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

  private TextView label(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }

  private EditText input(String hint, int maxLength, boolean multiline) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setTextColor(AtelierStyle.TEXT);
    view.setHintTextColor(AtelierStyle.MUTED);
    view.setTextSize(16);
    view.setPadding(dp(12), dp(10), dp(12), dp(10));
    view.setBackgroundTintList(ColorStateList.valueOf(AtelierStyle.PINK));
    view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    view.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
    view.setSingleLine(!multiline);
    // Field text is not restored by the platform on recreation; drafts come back only through the
    // draft store after the scope is verified.
    view.setSaveEnabled(false);
    // Keeps autofill out of the chat fields.
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    return view;
  }

  private Button button(String value, boolean primary) {
    Button view = new Button(this);
    view.setText(value);
    view.setTextSize(14);
    view.setAllCaps(false);
    view.setTextColor(primary ? Color.WHITE : AtelierStyle.PINK);
    view.setBackground(shape(primary ? AtelierStyle.BRAND : AtelierStyle.BLUSH, 14));
    view.setPadding(dp(12), dp(8), dp(12), dp(8));
    view.setMinHeight(dp(48));
    return view;
  }

  private GradientDrawable shape(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }

  private ImageButton icon(String action, String description) {
    ImageButton button = new ImageButton(this);
    button.setImageDrawable(new PremiumIcon(action, AtelierStyle.PINK));
    button.setContentDescription(description);
    button.setTooltipText(description);
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30711C3B), shape(AtelierStyle.BLUSH, 16), null));
    return button;
  }

  /**
   * Converts dp to pixels and rounds, so at density 2.625, 48 dp becomes 126 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * active must be set before refresh, which returns early while it is false.
   */
  @Override protected void onResume() { super.onResume(); active = true; refresh(); schedule(); }

  /**
   * Saves first, then stops the poll and the now-redundant queued save.
   */
  @Override protected void onPause() { saveDraft(); active = false; handler.removeCallbacks(poll); handler.removeCallbacks(saveLater); super.onPause(); }

  @Override
  protected void onDestroy() {
    saveDraft();
    // Set before the callbacks are cleared so any result still arriving from NativeApi, or any
    // posted scroll, does nothing.
    destroyed = true;
    active = false;
    handler.removeCallbacksAndMessages(null);
    cancelRead();
    // Dialogs are dismissed so that none stays attached to a destroyed window.
    if (termsDialog != null) termsDialog.dismiss();
    if (safetyDialog != null) safetyDialog.dismiss();
    super.onDestroy();
  }
}
