/*
 * Builds and drives a native right-to-left store catalog inside one LinearLayout, all views made
 * in code. It covers a product listing with search, chips, filters and sort, a category grid, a
 * video tab, a favorites tab, a delivery page and a product detail page. Data comes first from
 * cached JSON files read on a two-thread executor. It then comes from network fetches tagged with
 * a generation counter, and lands in the products list and config object that the render methods
 * read. Background tasks hand results back through runOnUiThread and drop them once the view is
 * closed or a newer request has started. The host must call saveState/restoreState around
 * recreation and close() when finished.
 */
package com.melrivo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogView extends LinearLayout {
  /**
   * Fixed department order for the category grid. Once the catalog has loaded, departmentCounts
   * lists these first, even when they have zero products, and appends any other category names
   * found in the data after them.
   */
  private static final String[] DEPARTMENTS = {
      "بيجامات", "فساتين", "لانجري", "أطقم داخلية", "روب", "كيمونو", "كنزة وبنطال", "أفرولات", "ملابس شرعية",
      "جواكيت جينز", "عبايات", "بيجاما فستان", "روب قطن", "إكسسوارات", "قطنيات"
  };

  private final Activity activity;
  private final Actions actions;
  private final BookmarkStore bookmarks;
  private final NativeImageLoader images;
  private final int INK = AtelierStyle.TEXT;
  private final int BERRY = AtelierStyle.PINK;
  private final int MUTED = AtelierStyle.MUTED;
  private final int ROSE = AtelierStyle.BLUSH;
  private final int BG = AtelierStyle.BACKGROUND;
  private final int LINE = AtelierStyle.LINE;
  private final int GREEN = AtelierStyle.GREEN;
  private final int SURFACE = AtelierStyle.SURFACE;

  /**
   * Two worker threads run the cache read, settings fetch, products fetch and reels fetch. close()
   * calls shutdownNow, which interrupts whatever is still running.
   */
  private final ExecutorService data = Executors.newFixedThreadPool(2);
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Only entries whose productUrl is non-null are kept here, and applyProducts replaces the whole
   * list at once. Index order matters: collection mode 1 keeps just the first twelve entries.
   */
  private final ArrayList<JSONObject> products = new ArrayList<>();
  /**
   * Recently viewed product ids, newest first and without duplicates. rememberViewed writes at
   * most the first 20 to preferences.
   */
  private final ArrayList<String> recent = new ArrayList<>();
  /**
   * Held around the generation check and the file write together, so one writer cannot slip a
   * write between another writer's check and its write.
   */
  private final Object cacheWriteLock = new Object();
  private JSONObject config = new JSONObject();
  /**
   * The catch-all value means no category filter. Any other value on tab 0 turns the listing into
   * a category page (see isCategoryPage).
   */
  private String category = "الكل";
  private String query = "";
  private String currency = "TRY";
  private String size = "";
  /**
   * Id of a product waiting to be shown once it appears in products. It is set by deep links and
   * state restore. A non-empty value also changes how back() and showProduct behave.
   */
  private String restoreProduct = "";
  private String selectedPhoto = "";
  private String restoredPhoto = "";
  /**
   * 0 is the main listing, 1 the category grid, 2 products with video, 3 favorites and 4 the
   * delivery page; selectTab clamps to this range.
   */
  private int tab = 0;
  /**
   * 0 keeps store order, 1 sorts by price ascending and 2 by price descending.
   */
  private int sort = 0;
  /**
   * Number of product cards render draws. It is reset to 40 whenever the result set changes and
   * grows by 40 from the show-more button.
   */
  private int limit = 40;
  private int listingScroll = 0;
  /**
   * 0 means no collection, 1 the first twelve products and 2 the recently viewed ids.
   */
  private int collectionMode = 0;
  /**
   * Each refresh and close() increments this. Any background result tagged with an older value is
   * discarded. It is volatile because worker threads read it.
   */
  private volatile int generation = 0;
  private volatile boolean closed = false;
  private boolean inStock = false;
  /**
   * loading and refreshingConfig track the two halves of a refresh. refreshQueued records that
   * refresh() was called while one was running, so finishRefreshPart starts another once both
   * halves end.
   */
  private boolean loading = false;
  private boolean refreshingConfig = false;
  private boolean refreshQueued = false;
  /**
   * Set after network settings arrive, so a slower cache read cannot overwrite them with cached
   * settings.
   */
  private boolean configurationLoaded = false;
  /**
   * True while the visible products came from the cache, or after a failed fetch with products
   * still on screen; updateFeedStatus shows it.
   */
  private boolean offline = false;
  private boolean loaded = false;
  /**
   * Set when a pending product id is still missing after a successful catalog load; render then
   * shows a dedicated unavailable panel.
   */
  private boolean productUnavailable = false;
  /**
   * reelsAttempted and reelsFailed describe the last finished reels fetch; openReels uses them to
   * decide whether to fetch again.
   */
  private boolean reelsAttempted = false;
  private boolean reelsFailed = false;
  private boolean reelsLoading = false;
  /**
   * Serialized form of the last product array applied, used to skip rebuilding when a fetch
   * returns identical data.
   */
  private String productSnapshot = "";
  private String statusHeading = "";
  /**
   * Last raw favorites string seen by syncFavoriteState, so rebuilding happens only when storage
   * actually changed.
   */
  private String bookmarkSnapshot = "";
  /**
   * Listing scroll offset to apply once, after products are loaded; restoreListingScroll consumes
   * it and sets it back to 0.
   */
  private int pendingScroll = 0;
  private int restoredDetailScroll = 0;
  /**
   * -1 means no pending value. Otherwise it holds the detail offset posted but not yet applied, so
   * a rebuild or saveState before the post runs keeps it instead of reading 0 from a fresh
   * ScrollView.
   */
  private int pendingDetailPosition = -1;
  private TextView status;
  private TextView banner;
  /**
   * Debounced search render; buildListing and each keystroke cancel the previous one.
   */
  private Runnable searchTask;
  private LinearLayout body;
  private LinearLayout chips;
  private LinearLayout categoryOrbs;
  private ScrollView scroll;
  private EditText search;
  private ScrollView detailScroll;
  private JSONObject currentProduct;
  private FrameLayout homeHero;
  private LinearLayout heroDots;
  private int heroIndex = 0;
  /**
   * Normalized reels from the last fetch or the cache, in the shape produced by normalizeReels.
   */
  private JSONArray publishedReels = new JSONArray();
  /**
   * Incremented per reels request and by close(); only the request matching the current value may
   * write the cache or update state.
   */
  private int reelsGeneration = 0;
  /**
   * Wait dialog shown while the first reels fetch runs. pendingReelProduct remembers which
   * product's video the user tapped so it can be opened at that entry afterwards.
   */
  private AlertDialog reelsWait;
  private JSONObject pendingReelProduct;

  /**
   * Callbacks into the hosting screen: toolbar currency symbol, selected bottom tab, sharing and
   * the order flow.
   */
  interface Actions {
    void currencyChanged(String symbol);
    void tabChanged(int tab);
    void share(String title, String url);
    void order(String url);
  }

  /**
   * The order here matters: actions must be assigned before buildListing, which calls
   * actions.currencyChanged. Recent ids and the saved currency are read synchronously before the
   * first render. The hero rotation loop then starts with a 6-second delay.
   */
  CatalogView(Activity activity, Actions actions) {
    super(activity);
    this.activity = activity;
    this.actions = actions;
    bookmarks = new BookmarkStore(activity);
    images = new NativeImageLoader(activity);
    recent.addAll(readRecentIds());
    setOrientation(VERTICAL);
    setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setBackgroundColor(BG);
    currency = activity.getPreferences(Activity.MODE_PRIVATE).getString("catalogCurrency", "TRY");
    buildListing();
    readCacheThenRefresh();
    handler.postDelayed(rotateHero, 6000);
  }

  /**
   * Converts dp to pixels with rounding; for example, at density 2.625, dp(48) is 126 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private GradientDrawable bg(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color); drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private GradientDrawable outline(int color, int radius) {
    GradientDrawable drawable = bg(color, radius); drawable.setStroke(dp(1), LINE); return drawable;
  }

  private TextView label(String text, int sp, int color) {
    TextView view = new TextView(activity); view.setText(text); view.setTextSize(sp);
    view.setTextColor(color); view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER_VERTICAL); return view;
  }

  private TextView copy(String text, int sp, int color) {
    TextView view = label(text, sp, color); view.setPadding(dp(12), dp(6), dp(12), dp(6)); return view;
  }

  private void bold(TextView view) { view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }

  private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(VERTICAL); return layout; }
  private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

  /**
   * Treats a font scale of at least 1.5 or a width under 340 dp as cramped. Callers then switch to
   * single-column, stacked layouts.
   */
  private boolean largeText() {
    return getResources().getConfiguration().fontScale >= 1.5F
        || getResources().getConfiguration().screenWidthDp < 340;
  }

  /**
   * Makes a plain view focusable and reports it to accessibility services as a Button, so screen
   * readers announce it as actionable.
   */
  private void buttonRole(View view) {
    view.setFocusable(true); view.setAccessibilityDelegate(new AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName());
      }
    });
  }

  private void ripple(View view, int radius) {
    // Masks BERRY down to its RGB bits and ORs in alpha 0x18 (24 of 255, about 9 percent) for a
    // faint press ripple. The white rounded mask limits the ripple to the view's corner radius.
    view.setForeground(new RippleDrawable(ColorStateList.valueOf((BERRY & 0x00ffffff) | 0x18000000), null, bg(Color.WHITE, radius)));
  }

  /**
   * Active chips get filled brand colour and setSelected(true), and fillChips later uses that flag
   * to scroll the active chip into view. The 48 dp minimum height keeps the touch target usable.
   */
  private TextView chip(String text, boolean active, Runnable click) {
    TextView view = label(text, 13, active ? Color.WHITE : BERRY); view.setGravity(Gravity.CENTER);
    view.setPadding(dp(14), dp(8), dp(14), dp(8)); view.setBackground(active ? bg(AtelierStyle.BRAND, 14) : outline(SURFACE, 14));
    view.setSelected(active); view.setMinHeight(dp(48)); view.setOnClickListener(v -> click.run()); buttonRole(view); ripple(view, 14); return view;
  }

  /**
   * The title follows the stored currency code, and any code other than SYP or USD shows the
   * Turkish lira label. The inner labels are hidden from accessibility because the selector's own
   * content description already includes the title.
   */
  private View currencySelector() {
    String title = currency.equals("SYP") ? "ليرة سورية" : currency.equals("USD") ? "دولار أمريكي" : "ليرة تركية";
    LinearLayout selector = row(); selector.setPadding(dp(12), dp(9), dp(12), dp(9));
    selector.setMinimumHeight(dp(58)); selector.setBackground(outline(SURFACE, 16)); ripple(selector, 16);
    LinearLayout labels = column(); labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); TextView heading = label(title, 14, INK); bold(heading); heading.setGravity(Gravity.START);
    labels.addView(heading, new LinearLayout.LayoutParams(-1, -2));
    TextView caption = label("اختاري عملة يلي تريحك", 12, MUTED); caption.setGravity(Gravity.START); caption.setPadding(0, dp(3), 0, 0); labels.addView(caption, new LinearLayout.LayoutParams(-1, -2)); selector.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    ImageView arrow = new ImageView(activity); arrow.setImageDrawable(new PremiumIcon("back", BERRY)); arrow.setRotation(90); arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(16), dp(16)); arrowLp.setMarginStart(dp(8)); selector.addView(arrow, arrowLp);
    selector.setContentDescription("اختاري عملة يلي تريحك، " + title + "، فتح قائمة العملات");
    selector.setFocusable(true);
    selector.setOnClickListener(v -> currencySheet());
    selector.setAccessibilityDelegate(new AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    return selector;
  }

  /**
   * When largeText() is true, controls stack vertically and sort and filter become text chips
   * sharing the width. Otherwise they are two 48×58 dp icon buttons placed beside the currency
   * selector.
   */
  private View listingControls() {
    boolean narrow = largeText();
    LinearLayout controls = narrow ? column() : row(); controls.setPadding(dp(16), dp(2), dp(16), dp(4));
    controls.addView(currencySelector(), narrow ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
    // A filter counts as active if stock-only is on or a size is chosen; this drives the chip
    // label, the selected state and the icon background.
    boolean filtered = inStock || !size.isEmpty();
    String sortLabel = sort == 1 ? "السعر: الأقل" : sort == 2 ? "السعر: الأعلى" : "ترتيب المنتجات";
    LinearLayout actions = row();
    if (narrow) {
      // The local sort view shadows the field of the same name, so the field is read as this.sort.
      TextView sort = chip(sortLabel, this.sort != 0, this::sortSheet);
      TextView filter = chip(filtered ? "تصفية مفعّلة" : "تصفية", filtered, this::filterSheet);
      for (TextView item : new TextView[]{sort, filter}) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(3), dp(6), dp(3), 0); actions.addView(item, lp); }
      controls.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    } else {
      ImageButton sort = iconButton("sort", sortLabel, this::sortSheet); sort.setSelected(this.sort != 0);
      ImageButton filter = iconButton("filter", filtered ? "تصفية مفعّلة، تعديل التصفية" : "تصفية المنتجات", this::filterSheet); filter.setSelected(filtered);
      for (ImageButton item : new ImageButton[]{sort, filter}) {
        item.setBackground(item.isSelected() ? bg(ROSE, 14) : outline(SURFACE, 14)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(58)); lp.setMarginStart(dp(6)); actions.addView(item, lp);
      }
      controls.addView(actions, new LinearLayout.LayoutParams(-2, -2));
    }
    return controls;
  }

  private TextView action(String text, String icon, boolean primary, Runnable click) {
    TextView view = label(text, 15, primary ? Color.WHITE : BERRY); bold(view); view.setGravity(Gravity.CENTER);
    view.setPadding(dp(12), dp(10), dp(12), dp(10)); view.setMinHeight(dp(52));
    view.setBackground(primary ? AtelierStyle.button(dp(16)) : outline(SURFACE, 16));
    if (icon != null) { PremiumIcon drawable = new PremiumIcon(icon, primary ? Color.WHITE : BERRY); drawable.setBounds(0, 0, dp(19), dp(19)); view.setCompoundDrawablesRelative(drawable, null, null, null); view.setCompoundDrawablePadding(dp(7)); }
    view.setOnClickListener(v -> click.run()); buttonRole(view); ripple(view, 16); return view;
  }

  private ImageButton iconButton(String icon, String description, Runnable click) {
    ImageButton view = new ImageButton(activity); view.setImageDrawable(new PremiumIcon(icon, BERRY));
    view.setContentDescription(description); view.setPadding(dp(11), dp(11), dp(11), dp(11));
    view.setBackground(bg(SURFACE, 16)); ripple(view, 16); view.setOnClickListener(v -> click.run()); return view;
  }

  private void marginAdd(LinearLayout parent, View child, int height, int start, int top) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, height >= 0 ? dp(height) : height);
    lp.setMargins(dp(start), dp(top), dp(start), dp(top)); parent.addView(child, lp);
  }

  /**
   * Trims the value and turns the literal text "null", which optString can produce for JSON null
   * values, into an empty string.
   */
  private String clean(JSONObject product, String key) {
    String value = product.optString(key, ""); return "null".equals(value) ? "" : value.trim();
  }

  /**
   * Builds the path from the product id and passes it through UrlPolicy.productUrl, which can
   * return null. applyProducts drops such products, and the favorite and order paths check for
   * null.
   */
  private String productUrl(JSONObject product) {
    return UrlPolicy.productUrl(UrlPolicy.HOME + "product/" + product.optString("id"));
  }

  private String productLabel(JSONObject product) {
    String category = clean(product, "category");
    return category.isEmpty() ? "قطعة من دانتيل" : category;
  }

  /**
   * Same rule as largeText() for one column; otherwise 2 columns, or 3 from 600 dp. For example,
   * 411 dp gives 2 and 320 dp gives 1.
   */
  private int productColumns() {
    int widthDp = getResources().getConfiguration().screenWidthDp;
    if (getResources().getConfiguration().fontScale >= 1.5F || widthDp < 340) return 1;
    return widthDp >= 600 ? 3 : 2;
  }

  /**
   * Favorites are keyed by product URL, so a product without a URL is never a favorite.
   */
  private boolean favorite(JSONObject product) {
    String url = productUrl(product);
    return url != null && bookmarks.contains(url);
  }

  /**
   * Flips the bookmark: it removes the URL if present, otherwise saves it with the product name.
   */
  private void toggle(JSONObject product) {
    String url = productUrl(product); if (url == null) return;
    if (bookmarks.contains(url)) bookmarks.remove(url); else bookmarks.save(product.optString("name"), url);
  }

  void home() { selectTab(0); }

  void chooseCurrency() { currencySheet(); }

  /**
   * Compares the raw stored favorites JSON with the last snapshot, so repeated calls do nothing
   * until storage changes. When it has changed, an open detail page is re-rendered for its heart
   * icon, or the listing is rebuilt at the same scroll offset.
   */
  void syncFavoriteState() {
    String snapshot = activity.getSharedPreferences("local_favorites", Activity.MODE_PRIVATE)
        .getString("items", "[]");
    if (snapshot.equals(bookmarkSnapshot)) return;
    bookmarkSnapshot = snapshot;
    if (currentProduct != null) showProduct(currentProduct);
    else if (body != null) {
      int scrollY = scroll == null ? 0 : scroll.getScrollY();
      render();
      ScrollView target = scroll;
      // Posted so the offset is applied after the new content has been laid out.
      if (target != null) target.post(() -> target.scrollTo(0, scrollY));
    }
  }

  void openReels() { openReels(null); }

  private void openReels(JSONObject pending) { openReels(pending, true); }

  private void openReels(JSONObject pending, boolean automaticRetry) {
    // Fetch reels on first use, and again after a failure unless this call follows a finished fetch.
    if (!reelsAttempted || (automaticRetry && reelsFailed)) {
      if (!reelsLoading) refreshReels();
    }
    // While the first fetch is running and no reels are known, a wait dialog is shown instead of
    // an empty feed. refreshReels later dismisses it and calls back here with automaticRetry
    // false, so a failed fetch produces a message rather than another fetch.
    if (reelsLoading && publishedReels.length() == 0) {
      // A second tap while the dialog is up is ignored rather than stacking dialogs.
      if (reelsWait != null && reelsWait.isShowing()) return;
      reelsWait = new AlertDialog.Builder(activity)
          .setTitle("ريلز دانتيل")
          .setMessage("جارٍ تحميل الريلز…")
          .setNegativeButton("إلغاء", (ignored, which) -> reelsWait = null)
          .create();
      reelsWait.setOnCancelListener(ignored -> reelsWait = null);
      reelsWait.show();
      pendingReelProduct = pending;
      return;
    }
    // Published reels come first; each links to a visible product with the same id, or stands
    // alone when none matches. represented records those ids so the fallback pass does not add the
    // same product twice.
    JSONArray feed = new JSONArray();
    Set<String> represented = new HashSet<>();
    int initialIndex = 0;
    for (int i = 0; i < publishedReels.length(); i++) {
      JSONObject reel = publishedReels.optJSONObject(i); if (reel == null) continue;
      String productId = clean(reel, "productId"); JSONObject product = null;
      for (JSONObject candidate : products) if (!hidden(candidate) && candidate.optString("id").equals(productId)) { product = candidate; break; }
      if (product != null) represented.add(product.optString("id"));
      feed.put(shoppingEntry(product, clean(reel, "caption"), MediaPolicy.resolve(clean(reel, "videoUrl")), MediaPolicy.resolve(clean(reel, "posterUrl"))));
      // Identity comparison: the launch index points at the reel of the exact product object whose
      // video was tapped.
      if (product != null && product == pending) initialIndex = feed.length() - 1;
    }
    List<JSONObject> videos = new ArrayList<>();
    // Fallback entries are visible products that have a video or at least one image, in catalog
    // order.
    for (JSONObject product : products) if (!hidden(product) && !represented.contains(product.optString("id")) && (video(product) != null || !imageUrls(product).isEmpty())) videos.add(product);
    // The tapped product is moved to the front so it is not cut off by the 100-entry cap.
    if (pending != null && videos.remove(pending)) videos.add(0, pending);
    // The limits are 100 entries and about 100000 characters of serialized feed. The size check
    // runs after adding, so the last entry may push the text past that length.
    for (int i = 0; i < videos.size() && feed.length() < 100; i++) {
      JSONObject product = videos.get(i); ArrayList<String> images = imageUrls(product);
      String poster = MediaPolicy.resolve(clean(product, "videoPosterUrl")); if (poster == null) poster = images.isEmpty() ? null : images.get(0);
      feed.put(shoppingEntry(product, clean(product, "description"), video(product), poster));
      if (product == pending) initialIndex = feed.length() - 1;
      if (feed.toString().length() > 100000) break;
    }
    // If nothing is playable, a dialog explains why. The failure text is used when the last reels
    // fetch failed or the catalog never loaded, and the plain "no reels" text is used otherwise.
    if (feed.length() == 0) {
      new AlertDialog.Builder(activity)
          .setTitle("ريلز دانتيل")
          .setMessage(reelsFailed || !loaded
              ? "تعذر تحميل الريلز. تحققي من الاتصال وأعيدي المحاولة."
              : "لا توجد ريلز حاليًا")
          .setPositiveButton("إعادة المحاولة", (ignored, which) -> {
            // Starts a new fetch first, so the following openReels call sees reelsLoading and
            // shows the wait dialog.
            refreshReels();
            openReels(pending);
          })
          .setNegativeButton("إغلاق", null)
          .show();
      return;
    }
    hideKeyboard();
    // The whole feed travels as a JSON string extra, together with the start index and the display
    // currency.
    activity.startActivity(new Intent(activity, ProductVideoActivity.class)
        .putExtra("shoppingFeed", feed.toString())
        .putExtra("shoppingIndex", initialIndex)
        .putExtra("shoppingCurrency", currency));
  }

  /**
   * A product-backed entry carries the url, label, price in the current currency, stock and id. A
   * standalone reel uses its caption, cut to 120 characters, as the title. Descriptions are cut to
   * 300 characters. A JSONException leaves the entry with whatever keys were already set.
   */
  private JSONObject shoppingEntry(JSONObject product, String description, String video, String image) {
    JSONObject entry = new JSONObject();
    try {
      if (product != null) {
        entry.put("url", productUrl(product));
        entry.put("title", productLabel(product));
        entry.put("price", price(product));
        entry.put("stock", product.optInt("stock", 0));
        entry.put("id", product.optString("id"));
      } else entry.put("title", description.isEmpty() ? "ريلز دانتيل" : description.substring(0, Math.min(description.length(), 120)));
      entry.put("video", video); entry.put("image", image); entry.put("description", description.substring(0, Math.min(description.length(), 300)));
    } catch (JSONException ignored) {}
    return entry;
  }

  /**
   * Keeps at most 24 reels. Each must have a string or numeric id and a video URL that MediaPolicy
   * accepts. Ids are compared as strings, so numeric 7 and text "7" count as duplicates and only
   * the first is kept.
   */
  private JSONArray normalizeReels(JSONArray source) {
    JSONArray reels = new JSONArray(); Set<String> seen = new HashSet<>();
    if (source != null) for (int i = 0; i < source.length() && reels.length() < 24; i++) {
      JSONObject item = source.optJSONObject(i); if (item == null) continue;
      Object rawId = item.opt("id"); if (!(rawId instanceof String) && !(rawId instanceof Number)) continue;
      String id = String.valueOf(rawId); String video = MediaPolicy.resolve(clean(item, "videoUrl"));
      if (video == null || !seen.add(id)) continue;
      JSONObject reel = new JSONObject();
      try {
        reel.put("id", id); reel.put("videoUrl", video); reel.put("posterUrl", MediaPolicy.resolve(clean(item, "posterUrl")));
        reel.put("caption", clean(item, "caption")); reel.put("productId", clean(item, "productId")); reels.put(reel);
      } catch (JSONException ignored) {}
    }
    return reels;
  }

  /**
   * Only one reels request runs at a time. The request number captured here must still match
   * reelsGeneration for its result to be cached or applied, so close() or a later request makes it
   * inert.
   */
  private void refreshReels() {
    if (closed || reelsLoading) return;
    reelsLoading = true;
    int reelsRequestGeneration = ++reelsGeneration;
    data.submit(() -> {
      JSONArray reels = null;
      boolean failed = true;
      try {
        // The response is limited to 512 KiB; a body without a reels array counts as a failure.
        JSONObject response = new JSONObject(new String(read(UrlPolicy.HOME + "api/reels", 512 * 1024), StandardCharsets.UTF_8));
        if (response.optJSONArray("reels") == null) throw new IOException("Missing reels");
        reels = normalizeReels(response.optJSONArray("reels"));
        JSONObject cache = new JSONObject().put("reels", reels);
        synchronized (cacheWriteLock) {
          if (!closed && reelsRequestGeneration == reelsGeneration) writeCache("catalog-reels.json", cache);
          // failed is cleared once parsing succeeded, even when the cache write was skipped
          // because the request was superseded.
          failed = false;
        }
      } catch (Exception ignored) { }
      JSONArray finalReels = reels; boolean finalFailed = failed;
      // On the main thread: loading ends, the attempt is recorded, and on failure the previous
      // reels stay in place because finalReels is null.
      activity.runOnUiThread(() -> {
        if (closed || reelsRequestGeneration != reelsGeneration) return;
        reelsLoading = false; reelsAttempted = true; reelsFailed = finalFailed;
        if (finalReels != null) publishedReels = finalReels;
        AlertDialog wait = reelsWait;
        // If the wait dialog is open, the user is still waiting. It is dismissed and the feed
        // opens at the remembered product without another automatic fetch.
        if (wait != null) {
          JSONObject retryProduct = pendingReelProduct; reelsWait = null; pendingReelProduct = null;
          wait.dismiss(); openReels(retryProduct, false);
        }
      });
    });
  }

  void chooseCategories() { selectTab(1); }

  /**
   * Deep-link entry. It rejects URLs that UrlPolicy does not accept, resets the listing to the
   * home tab, and stores the last path segment as the pending id, for example ".../product/abc"
   * gives "abc". restoreDetail opens the product at once if already loaded. Otherwise a refresh
   * starts, and when it succeeds without a match, the unavailable panel is shown.
   */
  boolean openProduct(String universalUrl) {
    String productUrl = UrlPolicy.productUrl(universalUrl);
    if (productUrl == null || closed) return false;
    hideKeyboard(); clearPendingProduct();
    tab = 0; category = "الكل"; query = ""; collectionMode = 0; currentProduct = null; restoreProduct = productUrl.substring(productUrl.lastIndexOf('/') + 1); restoredPhoto = ""; restoredDetailScroll = 0; listingScroll = 0; pendingScroll = 0; limit = 40;
    actions.tabChanged(0); buildListing(); restoreDetail();
    if (currentProduct == null && !loading) refresh();
    return true;
  }

  /**
   * Drops any pending restore or deep link, and the unavailable flag with it; every user
   * navigation calls this first.
   */
  private void clearPendingProduct() {
    restoreProduct = ""; restoredPhoto = ""; restoredDetailScroll = 0; productUnavailable = false;
  }

  /**
   * Clamps the tab number, so for example 7 becomes 4. It then resets category, search,
   * collection, scroll and page size before rebuilding.
   */
  void selectTab(int value) {
    hideKeyboard(); clearPendingProduct();
    tab = Math.max(0, Math.min(4, value)); category = "الكل"; query = ""; collectionMode = 0; currentProduct = null;
    restoreProduct = ""; listingScroll = 0; pendingScroll = 0; limit = 40; actions.tabChanged(tab); buildListing();
  }

  /**
   * A category page is tab 0 with a specific category; selectedTab reports it as tab 1 so the host
   * highlights the categories tab.
   */
  private boolean isCategoryPage() { return tab == 0 && !category.equals("الكل"); }
  int selectedTab() { return isCategoryPage() ? 1 : tab; }

  /**
   * The URL shown or shared for the current screen: the product URL on a detail page, the home URL
   * with an encoded category query parameter on a category page, otherwise the home URL.
   */
  String currentUrl() {
    if (currentProduct != null) return productUrl(currentProduct);
    if (isCategoryPage()) return Uri.parse(UrlPolicy.HOME).buildUpon().appendQueryParameter("category", category).build().toString();
    return UrlPolicy.HOME;
  }

  private void hideKeyboard() {
    InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  /**
   * Clears every child and nulls every view reference first, so pending callbacks that check these
   * fields see nothing to update. Tab 4 hosts DeliveryView and returns early, which leaves body
   * null and makes render a no-op.
   */
  private void buildListing() {
    removeAllViews(); currentProduct = null; body = null; chips = null; categoryOrbs = null; status = null; banner = null;
    scroll = null; search = null; detailScroll = null; homeHero = null; heroDots = null;
    actions.currencyChanged(currency.equals("SYP") ? "ل.س" : currency.equals("USD") ? "$" : "ل.ت");
    // A debounced search from the previous screen must not run against the new one.
    if (searchTask != null) { handler.removeCallbacks(searchTask); searchTask = null; }
    if (tab == 4) {
      addView(new DeliveryView(activity, () -> selectTab(0)), new LayoutParams(-1, -1));
      return;
    }
    LinearLayout header = row(); header.setPadding(dp(16), dp(2), dp(16), dp(6));
    if (isCategoryPage()) {
      ImageButton back = iconButton("back", "العودة إلى الأقسام", () -> selectTab(1));
      LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(dp(48), dp(48)); backLp.setMarginEnd(dp(10));
      header.addView(back, backLp);
    }
    String titleText = isCategoryPage() ? category : tab == 1 ? "تسوّقي حسب القسم" : tab == 2 ? "الفيديوهات" : tab == 3 ? "المفضلة" : "جميع المنتجات";
    TextView title = label(titleText, 22, INK); bold(title); title.setPadding(0, dp(4), 0, dp(4));
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    if (tab == 0 && !isCategoryPage()) {
      ImageButton categories = iconButton("categories", "عرض جميع الأقسام", () -> selectTab(1));
      LinearLayout.LayoutParams categoriesLp = new LinearLayout.LayoutParams(dp(48), dp(48)); categoriesLp.setMarginStart(dp(8));
      header.addView(categories, categoriesLp);
    }
    // The title header is added only off the plain home listing, which has its own hero instead.
    if (tab != 0 || isCategoryPage()) addView(header);

    LinearLayout searchWrap = row(); searchWrap.setPadding(dp(16), 0, dp(16), dp(8));
    LinearLayout searchBox = row(); searchBox.setBackground(outline(SURFACE, 16));
    ImageView icon = new ImageView(activity); icon.setImageDrawable(new PremiumIcon("search", MUTED));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(20), dp(20)); iconLp.setMargins(dp(14), 0, dp(10), 0);
    searchBox.addView(icon, iconLp);
    search = new EditText(activity); search.setSingleLine(); search.setTextSize(16); search.setTextColor(INK); search.setHintTextColor(MUTED);
    search.setHint(isCategoryPage() ? "ابحثي في " + category : tab == 1 ? "ابحثي عن قسم…" : tab == 3 ? "ابحثي في مفضلتك" : "ابحثي في دانتيل");
    // The text is restored before the watcher is attached below, so restoring a saved query does
    // not count as a keystroke.
    search.setPadding(0, dp(8), dp(10), dp(8)); search.setMinimumHeight(dp(50)); search.setBackgroundColor(Color.TRANSPARENT); search.setText(query); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchBox.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
    ImageButton clear = iconButton("close", "مسح البحث", () -> search.setText(""));
    clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE); searchBox.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
    searchWrap.addView(searchBox, new LinearLayout.LayoutParams(-1, -2)); addView(searchWrap);
    search.setOnEditorActionListener((v, id, event) -> { hideKeyboard(); return false; });
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      // Each keystroke cancels a pending product restore, resets the page size, and re-arms a 180
      // ms debounce, so only the final text of a burst triggers a render.
      public void onTextChanged(CharSequence s, int a, int b, int c) {
        clearPendingProduct();
        query = s.toString(); clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        limit = 40;
        if (searchTask != null) handler.removeCallbacks(searchTask);
        // Skipped if a product detail has opened since; otherwise it renders from the top of the
        // list.
        searchTask = () -> { if (currentProduct == null) { listingScroll = 0; render(); if (scroll != null) scroll.scrollTo(0, 0); } };
        handler.postDelayed(searchTask, 180);
      }
      public void afterTextChanged(Editable e) {}
    });

    scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
    LinearLayout listing = column(); scroll.addView(listing); addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // The home listing alone gets the delivery line, hero banner, category orbs and section
    // heading.
    if (tab == 0 && !isCategoryPage()) {
      LinearLayout delivery = row();
      delivery.setPadding(dp(18), 0, dp(18), dp(8));
      delivery.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      TextView deliveryText = label("التوصيل إلى كل سوريا", 13, MUTED);
      PremiumIcon deliveryIcon = new PremiumIcon("location", MUTED);
      deliveryIcon.setBounds(0, 0, dp(18), dp(18));
      deliveryText.setCompoundDrawablesRelative(deliveryIcon, null, null, null);
      deliveryText.setCompoundDrawablePadding(dp(7));
      deliveryText.setMinimumHeight(dp(40));
      deliveryText.setOnClickListener(ignored -> selectTab(4));
      buttonRole(deliveryText);
      delivery.addView(deliveryText);
      listing.addView(delivery);
      // The hero is taller when largeText() is on (248 dp instead of 200) to fit the larger banner
      // text.
      homeHero = new FrameLayout(activity); homeHero.setBackground(bg(ROSE, 24)); homeHero.setClipToOutline(true); marginAdd(listing, homeHero, largeText() ? 248 : 200, 12, 4);
      // Dots are forced left-to-right so their order matches heroIndex inside the RTL screen.
      heroDots = row(); heroDots.setGravity(Gravity.CENTER); heroDots.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); marginAdd(listing, heroDots, 28, 12, 3);
      HorizontalScrollView orbsScroll = new HorizontalScrollView(activity); orbsScroll.setHorizontalScrollBarEnabled(false);
      categoryOrbs = row(); categoryOrbs.setPadding(dp(12), dp(12), dp(12), dp(8)); orbsScroll.addView(categoryOrbs); listing.addView(orbsScroll);
      fillCategoryOrbs();
      LinearLayout sectionHead = row(); sectionHead.setPadding(dp(16), dp(10), dp(16), dp(4));
      TextView sectionTitle = label("تشكيلة دانتيل", 21, INK); bold(sectionTitle);
      sectionHead.addView(sectionTitle, new LinearLayout.LayoutParams(0, -2, 1)); sectionHead.addView(chip("عرض الكل", false, () -> selectTab(1)));
      listing.addView(sectionHead);
    }
    if (tab == 1 || isCategoryPage()) {
      TextView intro = copy(isCategoryPage() ? "تشكيلة " + category + " من دانتيل" : "اختاري القسم وابدئي التصفّح", 14, MUTED);
      intro.setPadding(dp(16), dp(2), dp(16), dp(10)); listing.addView(intro);
    }
    if (tab != 1) {
      if (!isCategoryPage()) {
        HorizontalScrollView chipScroll = new HorizontalScrollView(activity); chipScroll.setHorizontalScrollBarEnabled(false);
        chips = row(); chips.setPadding(dp(12), 0, dp(12), dp(8)); chipScroll.addView(chips); listing.addView(chipScroll); fillChips();
      }
      listing.addView(listingControls());
      // A single active-filter chip shows stock-only and the size joined by a dot; tapping it
      // clears both and rebuilds.
      if (inStock || !size.isEmpty()) {
        TextView clearFilters = chip((inStock ? "المتوفر فقط" : "") + (size.isEmpty() ? "" : (inStock ? " · " : "") + size) + "  ×", true, () -> { inStock = false; size = ""; buildListing(); });
        clearFilters.setContentDescription("مسح التصفية الحالية"); marginAdd(listing, clearFilters, -2, 16, 3);
      }
    }
    // A polite live region, so count and update messages are announced without stealing focus.
    status = copy("", 13, MUTED); status.setPadding(dp(16), dp(8), dp(16), dp(6)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); listing.addView(status);
    body = column(); body.setPadding(dp(10), 0, dp(10), dp(20)); listing.addView(body);
    render();
    // Called here as well as inside render, because a rebuild with products already loaded should
    // land at the saved offset.
    restoreListingScroll();
  }

  /**
   * Tappable strip on the detail page that links to the delivery tab; its content description
   * carries the full spoken text.
   */
  private View deliveryRibbon() {
    LinearLayout ribbon = row();
    ribbon.setPadding(dp(12), dp(7), dp(12), dp(7));
    ribbon.setBackground(bg(ROSE, 16));
    ripple(ribbon, 16);
    buttonRole(ribbon);
    ribbon.setMinimumHeight(dp(56));
    ImageView icon = new ImageView(activity);
    icon.setImageDrawable(new PremiumIcon("delivery", BERRY));
    ribbon.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

    TextView text = label("التوصيل إلى كل سوريا", 14, INK);
    bold(text);
    LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
    textLp.setMargins(dp(9), 0, dp(8), 0);
    ribbon.addView(text, textLp);

    TextView fee = label("١ $ للطلب", 13, BERRY);
    bold(fee);
    ribbon.addView(fee);

    ImageView chevron = new ImageView(activity);
    chevron.setImageDrawable(new PremiumIcon("back", BERRY));
    chevron.setRotation(180);
    LinearLayout.LayoutParams chevronLp = new LinearLayout.LayoutParams(dp(17), dp(17));
    chevronLp.setMargins(dp(7), 0, 0, 0);
    ribbon.addView(chevron, chevronLp);
    ribbon.setOnClickListener(v -> selectTab(4));
    ribbon.setContentDescription("التوصيل لكل سوريا بدولار واحد للطلب، عرض المحافظات");
    return ribbon;
  }

  /**
   * Runs only after products load, so a saved offset is not spent on an empty or loading listing.
   * It is posted so scrolling happens after layout.
   */
  private void restoreListingScroll() {
    if (pendingScroll <= 0 || !loaded || scroll == null) return;
    int restored = pendingScroll; pendingScroll = 0;
    ScrollView target = scroll;
    target.post(() -> target.scrollTo(0, restored));
  }

  /**
   * Also refreshes the home orbs and hero, since all three depend on the product list. Chip order
   * is the all chip, then the home-only collections (recently viewed only when non-empty), then
   * categories in first-seen product order.
   */
  private void fillChips() {
    fillCategoryOrbs(); fillHomeHero();
    if (chips == null) return;
    chips.removeAllViews();
    addCategoryChip("الكل");
    if (tab == 0) {
      addCollectionChip("مختارات دانتيل", 1);
      if (!recent.isEmpty()) addCollectionChip("شوهد مؤخرًا", 2);
    }
    for (String item : categoryCounts().keySet()) if (!item.equals("الكل")) addCategoryChip(item);
    LinearLayout chipList = chips;
    // After layout, the selected chip is scrolled into view. The guard stops the callback if the
    // chip row has been replaced or detached in the meantime.
    chipList.post(() -> {
      if (closed || chipList != chips || !(chipList.getParent() instanceof HorizontalScrollView)) return;
      HorizontalScrollView parent = (HorizontalScrollView) chipList.getParent();
      for (int i = 0; i < chipList.getChildCount(); i++) {
        View child = chipList.getChildAt(i);
        if (!child.isSelected()) continue;
        int start = child.getLeft(), end = child.getRight();
        int visibleStart = parent.getScrollX();
        if (start < visibleStart) parent.scrollTo(start, 0);
        else if (end > visibleStart + parent.getWidth()) parent.scrollTo(end - parent.getWidth(), 0);
        break;
      }
    });
  }

  /**
   * On the home tab a category chip opens a category page. On other tabs it filters the current
   * tab in place and resets the collection and page size.
   */
  private void addCategoryChip(String item) {
    TextView chipView = chip(item, collectionMode == 0 && item.equals(category), () -> {
      if (tab == 0) openCategory(item);
      else {
        clearPendingProduct();
        collectionMode = 0; category = item; limit = 40; fillChips(); render(); scroll.scrollTo(0, 0);
      }
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(dp(3), 0, dp(3), 0); chips.addView(chipView, lp);
  }

  private void addCollectionChip(String item, int mode) {
    TextView chipView = chip(item, collectionMode == mode, () -> {
      clearPendingProduct();
      collectionMode = mode; category = "الكل"; limit = 40; fillChips(); render(); scroll.scrollTo(0, 0);
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(dp(3), 0, dp(3), 0); chips.addView(chipView, lp);
  }

  /**
   * The catch-all entry is skipped whenever at least one category exists. Each orb starts with an
   * icon and switches to the first image of the first visible product in that category.
   */
  private void fillCategoryOrbs() {
    if (categoryOrbs == null) return;
    categoryOrbs.removeAllViews();
    for (String item : categoryCounts().keySet()) {
      if (item.equals("الكل") && categoryCounts().size() > 1) continue;
      LinearLayout orb = column(); orb.setGravity(Gravity.CENTER); orb.setPadding(dp(5), 0, dp(5), 0);
      FrameLayout circle = new FrameLayout(activity); circle.setBackground(bg(ROSE, 48)); circle.setClipToOutline(true);
      ImageView img = new ImageView(activity); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setImageDrawable(new PremiumIcon("categories", BERRY)); img.setPadding(dp(22), dp(22), dp(22), dp(22)); circle.addView(img, new FrameLayout.LayoutParams(-1, -1));
      for (JSONObject product : products) if (!hidden(product) && item.equals(clean(product, "category")) && !imageUrls(product).isEmpty()) {
        img.setPadding(0, 0, 0, 0); images.show(imageUrls(product).get(0), img); break;
      }
      orb.addView(circle, new LinearLayout.LayoutParams(dp(80), dp(80)));
      TextView heading = label(item, 13, INK); bold(heading); heading.setGravity(Gravity.CENTER); heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END); heading.setPadding(0, dp(8), 0, 0);
      orb.addView(heading, new LinearLayout.LayoutParams(dp(92), dp(48))); orb.setContentDescription("قسم " + item); orb.setOnClickListener(v -> openCategory(item));
      categoryOrbs.addView(orb);
    }
  }

  /**
   * Picks up to five visible products with images. heroIndex wraps by the pick count, so 7 with
   * five picks becomes 2. With no picks there is one dot and the shop button opens the categories
   * tab.
   */
  private void fillHomeHero() {
    if (homeHero == null || heroDots == null) return;
    homeHero.removeAllViews(); heroDots.removeAllViews();
    ArrayList<JSONObject> picks = new ArrayList<>(); for (JSONObject product : products) if (!hidden(product) && !imageUrls(product).isEmpty()) { picks.add(product); if (picks.size() == 5) break; }
    int total = Math.max(1, picks.size()); heroIndex %= total; JSONObject pick = picks.isEmpty() ? null : picks.get(heroIndex);
    LinearLayout hero = row(); hero.setPadding(dp(18), dp(16), dp(18), dp(16)); LinearLayout text = column(); text.setGravity(Gravity.CENTER_VERTICAL);
    TextView kicker = label("دانتيل", 14, BERRY); bold(kicker); text.addView(kicker);
    banner = label(config.optString("banner", "تفاصيل تشبهك. أناقة كل يوم."), largeText() ? 20 : 23, INK); bold(banner); banner.setMaxLines(3); banner.setEllipsize(TextUtils.TruncateAt.END); banner.setPadding(0, dp(8), 0, dp(12)); text.addView(banner, new LinearLayout.LayoutParams(-1, -2));
    JSONObject heroProduct = pick;
    text.addView(action("تسوّقي الآن", "bag", true, () -> { if (heroProduct != null) showProduct(heroProduct); else selectTab(1); }), new LinearLayout.LayoutParams(-1, -2)); hero.addView(text, new LinearLayout.LayoutParams(0, -1, 1.1F));
    if (pick != null) {
      FrameLayout photo = photoFrame(pick, imageUrls(pick).get(0), 180, true); photo.setClipToOutline(true);
      LinearLayout.LayoutParams photoLp = new LinearLayout.LayoutParams(0, -1, 1); photoLp.setMarginStart(dp(14)); hero.addView(photo, photoLp); photo.setOnClickListener(v -> showProduct(heroProduct));
    } homeHero.addView(hero, new FrameLayout.LayoutParams(-1, -1));
    for (int index = 0; index < total; index++) {
      // Tapping a dot jumps straight to that slide by rebuilding the hero.
      FrameLayout dotBox = new FrameLayout(activity); dotBox.setContentDescription("البانر " + (index + 1) + " من " + total); buttonRole(dotBox); final int targetIndex = index; dotBox.setOnClickListener(v -> { heroIndex = targetIndex; fillHomeHero(); });
      View dot = new View(activity); dot.setBackground(bg(index == heroIndex ? BERRY : LINE, 6)); dotBox.addView(dot, new FrameLayout.LayoutParams(dp(index == heroIndex ? 24 : 7), dp(7), Gravity.CENTER)); heroDots.addView(dotBox, new LinearLayout.LayoutParams(dp(34), dp(28)));
    }
  }

  /**
   * Reschedules itself every 6 seconds until closed. It advances only while the hero exists and
   * the view is shown with window focus, so hidden screens do not rotate.
   */
  private final Runnable rotateHero = new Runnable() { public void run() {
    if (closed) return;
    if (homeHero != null && isShown() && hasWindowFocus()) { heroIndex++; fillHomeHero(); }
    handler.postDelayed(this, 6000);
  } };

  /**
   * Counts visible products per category, in first-seen order, with blank categories grouped under
   * a fallback label. For example, products A(dress), B(blank), C(dress) give all=3, dress=2,
   * fallback=1.
   */
  private LinkedHashMap<String, Integer> categoryCounts() {
    LinkedHashMap<String, Integer> counts = new LinkedHashMap<>(); counts.put("الكل", 0);
    for (JSONObject product : products) {
      if (hidden(product)) continue;
      counts.put("الكل", counts.get("الكل") + 1);
      String value = clean(product, "category"); if (value.isEmpty()) value = "تشكيلات أخرى";
      counts.put(value, counts.getOrDefault(value, 0) + 1);
    }
    return counts;
  }

  /**
   * Until the catalog has loaded, it returns the raw counts. Afterwards, DEPARTMENTS come first,
   * zero-filled. The second loop overwrites their values without moving them, because a
   * LinkedHashMap keeps the position of an existing key, and appends unknown categories at the
   * end.
   */
  private LinkedHashMap<String, Integer> departmentCounts() {
    LinkedHashMap<String, Integer> catalogCounts = categoryCounts();
    if (!loaded) return catalogCounts;
    LinkedHashMap<String, Integer> ordered = new LinkedHashMap<>();
    for (String department : DEPARTMENTS) ordered.put(department, catalogCounts.getOrDefault(department, 0));
    for (Map.Entry<String, Integer> entry : catalogCounts.entrySet()) if (!entry.getKey().equals("الكل")) ordered.put(entry.getKey(), entry.getValue());
    return ordered;
  }

  /**
   * Compares the product id as a string against each entry of the settings' hidden array; without
   * that array nothing is hidden.
   */
  private boolean hidden(JSONObject product) {
    JSONArray list = config.optJSONArray("hidden"); if (list == null) return false;
    for (int i = 0; i < list.length(); i++) if (product.optString("id").equals(list.optString(i))) return true;
    return false;
  }

  private boolean matches(JSONObject product) {
    if (hidden(product)) return false;
    // Collection mode 1 tests the product's index in the full products list, hidden items
    // included, not its position among visible ones.
    if (collectionMode == 1 && products.indexOf(product) >= 12) return false;
    if (collectionMode == 2 && !recent.contains(product.optString("id"))) return false;
    String value = clean(product, "category"); if (value.isEmpty()) value = "تشكيلات أخرى";
    if (!category.equals("الكل") && !category.equals(value)) return false;
    if (tab == 2 && video(product) == null) return false;
    if (tab == 3 && !favorite(product)) return false;
    if (inStock && product.optInt("stock", 0) <= 0) return false;
    // The sizes array is also joined into the search text as its JSON form, so a query can match a
    // size label.
    JSONArray sizes = product.optJSONArray("sizes");
    if (!size.isEmpty()) {
      boolean hasSize = false;
      if (sizes != null) for (int i = 0; i < sizes.length(); i++) if (size.equals(sizes.optString(i))) hasSize = true;
      if (!hasSize) return false;
    }
    String searchable = product.optString("name") + " " + product.optString("description") + " " + product.optString("color")
        + " " + sizes + " " + product.optString("category");
    // Both sides go through normalizeForSearch, so case, diacritics, tatweel and alef forms are
    // ignored. A blank query matches everything.
    return query.trim().isEmpty() || normalizeForSearch(searchable).contains(normalizeForSearch(query));
  }

  /**
   * NativeCartStore chooses the price field for the display currency, and NativePricePresentation
   * formats it.
   */
  private String price(JSONObject product) {
    return NativePricePresentation.display(product.opt(NativeCartStore.priceField(currency)), currency);
  }

  /**
   * Returns NaN when no usable price exists in this currency; the sort comparator below puts those
   * products last.
   */
  private double priceNumber(JSONObject product) {
    BigDecimal price = NativePricePresentation.available(
        product.opt(NativeCartStore.priceField(currency)), currency);
    return price == null ? Double.NaN : price.doubleValue();
  }

  /**
   * No-op on a detail page, the delivery tab, or after close, because body or the listing context
   * is gone.
   */
  private void render() {
    if (currentProduct != null || body == null || closed || tab == 4) return;
    body.removeAllViews();
    if (productUnavailable) {
      status.setText("هذه القطعة غير متاحة الآن");
      empty("هذه القطعة غير متاحة الآن", "يمكنكِ متابعة تصفّح التشكيلة واختيار قطعة أخرى.");
      marginAdd(body, action("تصفّحي المنتجات", "bag", true, () -> { clearPendingProduct(); buildListing(); }), -2, 6, 12);
      return;
    }
    if (tab == 1) {
      renderCategories();
      restoreListingScroll();
      return;
    }
    ArrayList<JSONObject> filtered = new ArrayList<>();
    for (JSONObject product : products) if (matches(product)) filtered.add(product);
    // The recently viewed collection with store sort keeps the recent order. Ids missing from
    // recent sort last through Integer.MAX_VALUE.
    if (collectionMode == 2 && sort == 0) filtered.sort(Comparator.comparingInt(product -> {
      int position = recent.indexOf(product.optString("id"));
      return position < 0 ? Integer.MAX_VALUE : position;
    }));
    else if (sort != 0) filtered.sort((left, right) -> {
      double leftPrice = priceNumber(left), rightPrice = priceNumber(right);
      if (Double.isNaN(leftPrice)) return Double.isNaN(rightPrice) ? 0 : 1;
      if (Double.isNaN(rightPrice)) return -1;
      return sort == 1 ? Double.compare(leftPrice, rightPrice) : Double.compare(rightPrice, leftPrice);
    });
    String countLabel = collectionMode == 1 ? "مختارات دانتيل" : collectionMode == 2 ? "شوهد مؤخرًا" : filtered.size() + " موديل";
    setFeedStatus(countLabel);
    // A loaded category page with no products in that category gets its own message and a link
    // back to the grid, rather than the generic no-results text.
    if (filtered.isEmpty() && loaded && isCategoryPage() && categoryCounts().getOrDefault(category, 0) == 0) {
      empty("لا توجد منتجات في هذا القسم حاليًا", "يمكنكِ تصفّح بقية أقسام دانتيل.");
      marginAdd(body, action("العودة إلى الأقسام", null, false, () -> selectTab(1)), -2, 12, 12); return;
    }
    if (filtered.isEmpty()) {
      String message = !loaded ? (loading ? "نجهّز لك تشكيلات دانتيل…"
              : tab == 2 ? "تعذر تحميل الفيديوهات" : tab == 3 ? "تعذر تحميل المفضلة" : "تعذر تحميل التشكيلة")
          : collectionMode == 2 ? "لم تشاهدي أي قطعة بعد"
          : tab == 3 ? "مفضلتك تنتظر اختياراتك" : tab == 2 ? "لا توجد فيديوهات ضمن هذا الاختيار" : "لا توجد موديلات بهذا الاختيار";
      String detail = !loaded ? (loading ? "ستظهر التشكيلة بعد لحظات." : "تحققي من الاتصال، ثم حاولي مجددًا.")
          : collectionMode == 2 ? "افتحي أي قطعة وستجدينها هنا للعودة السريعة."
          : tab == 3 ? "المسي رمز القلب بجانب أي قطعة لحفظها." : "جرّبي قسمًا آخر أو عدّلي البحث والتصفية.";
      empty(message, detail);
      // Before any successful load, the only offered action is a retry.
      if (!loaded) { marginAdd(body, action("إعادة المحاولة", "refresh", true, this::refresh), -2, 12, 12); return; }
      // If a search, size, stock, category or collection narrowed the results, a reset button
      // clears them. A category page keeps its category.
      if (!query.isEmpty() || !size.isEmpty() || inStock || !category.equals("الكل") || collectionMode != 0) {
        marginAdd(body, action(isCategoryPage() ? "عرض كل موديلات القسم" : "عرض كل الموديلات", null, false, () -> {
          clearPendingProduct();
          query = ""; size = ""; inStock = false; if (!isCategoryPage()) category = "الكل"; collectionMode = 0; buildListing();
        }), -2, 12, 12);
        return;
      }
    } else {
      // Fills rows of columns cards up to limit. For example, 45 results, limit 40 and 2 columns
      // give 20 full rows and a button for the other 5.
      int columns = productColumns(); int visibleCount = Math.min(limit, filtered.size());
      LinearLayout row = null;
      for (int i = 0; i < visibleCount; i++) {
        if (i % columns == 0) { row = row(); row.setGravity(Gravity.TOP); body.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
        LinearLayout card = productCard(filtered.get(i));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
        cardParams.setMargins(dp(6), dp(6), dp(6), dp(6));
        row.addView(card, cardParams);
      }
      // Pads a short last row with weighted spacers so its cards keep the same width; 5 cards in 2
      // columns leaves used=1 and gets one spacer.
      int used = visibleCount % columns;
      if (used != 0) for (int i = used; i < columns; i++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
      if (visibleCount < filtered.size()) {
        marginAdd(body, action("عرض المزيد  ·  " + (filtered.size() - visibleCount) + " موديل", null, false, () -> {
          // The scroll position is captured before the re-render and restored after layout, so the
          // list does not jump to the top.
          int position = scroll.getScrollY(); limit += 40; render(); scroll.post(() -> scroll.scrollTo(0, position));
        }), -2, 8, 12);
      }
      restoreListingScroll();
    }
  }

  private void empty(String heading, String message) {
    LinearLayout panel = column(); panel.setGravity(Gravity.CENTER); panel.setPadding(dp(24), dp(32), dp(24), dp(32));
    panel.setBackground(bg(SURFACE, 24));
    ImageView icon = new ImageView(activity); icon.setImageDrawable(new PremiumIcon(tab == 3 ? "heart" : tab == 2 ? "video" : "bag", BERRY));
    panel.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
    TextView title = copy(heading, 19, INK); bold(title); title.setGravity(Gravity.CENTER); marginAdd(panel, title, -2, 0, 12);
    TextView text = label(message, 15, MUTED); text.setGravity(Gravity.CENTER); text.setLineSpacing(dp(3), 1); panel.addView(text);
    body.addView(panel, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Filters departments by the normalized query; an empty query keeps all of them, since every
   * string contains the empty string.
   */
  private void renderCategories() {
    LinkedHashMap<String, Integer> counts = departmentCounts();
    ArrayList<Map.Entry<String, Integer>> visible = new ArrayList<>();
    String search = normalizeForSearch(query);
    for (Map.Entry<String, Integer> item : counts.entrySet()) {
      if (!item.getKey().equals("الكل") && normalizeForSearch(item.getKey()).contains(search)) visible.add(item);
    }
    // List.sort is stable, so this only moves zero-count departments after populated ones and
    // keeps the order within each group.
    visible.sort(Comparator.comparingInt((Map.Entry<String, Integer> item) -> item.getValue() == 0 ? 1 : 0));
    setFeedStatus(visible.size() + " أقسام");
    if (visible.isEmpty()) {
      if (loaded) {
        if (!query.trim().isEmpty()) {
          empty("لا يوجد قسم بهذا الاسم", "جرّبي اسمًا آخر أو اعرضي جميع الأقسام.");
          marginAdd(body, action("عرض جميع الأقسام", null, false, () -> { query = ""; buildListing(); }), -2, 4, 8);
        } else empty("التشكيلات قيد التجهيز", "ستظهر الأقسام هنا عند إضافة المنتجات.");
      } else {
        empty(loading ? "نجهّز أقسام المتجر…" : "تعذر تحميل الأقسام",
            loading ? "ستظهر التشكيلة بعد لحظات." : "تحققي من الاتصال وأعيدي المحاولة.");
        if (!loading) marginAdd(body, action("إعادة المحاولة", "refresh", true, this::refresh), -2, 4, 8);
      }
      return;
    }
    int screenWidth = getResources().getConfiguration().screenWidthDp;
    int columns = getResources().getConfiguration().fontScale >= 1.5F || screenWidth < 340 ? 1 : screenWidth >= 600 ? 3 : 2;
    int unavailable = 0;
    LinearLayout row = null;
    for (int i = 0; i < visible.size(); i++) {
      Map.Entry<String, Integer> item = visible.get(i);
      // Zero-count departments are drawn as full-width rows after the grid. Before the first one,
      // the partial grid row is padded; for example, 3 populated in 2 columns gives used=1 and one
      // spacer. A heading is added only if populated ones came before.
      if (item.getValue() == 0) {
        if (unavailable == 0) {
          int used = i % columns; if (used != 0) for (; used < columns; used++) {
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
          }
          if (i > 0) {
            TextView title = copy("بقية الأقسام", 14, MUTED); bold(title);
            if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
            marginAdd(body, title, -2, 0, 8);
          }
          unavailable = 1;
        }
        marginAdd(body, categoryCard(item.getKey(), 0), -2, 4, 4);
      } else {
        if (i % columns == 0) {
          row = row();
          row.setGravity(Gravity.TOP);
          body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
        cardParams.setMargins(dp(4), dp(5), dp(4), dp(5));
        row.addView(categoryCard(item.getKey(), item.getValue()), cardParams);
      }
    }
    // When every department is populated, the last grid row is padded the same way.
    if (unavailable == 0) {
      int used = visible.size() % columns;
      while (used > 0 && used < columns) {
        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        used++;
      }
    }
  }

  /**
   * Lower-cases with the root locale, strips Arabic harakat, superscript alef and tatweel, and
   * folds the three hamza and madda alef forms to bare alef. This way a query typed with or
   * without those marks finds the same text.
   */
  private String normalizeForSearch(String value) {
    return value.toLowerCase(Locale.ROOT)
        .replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').trim();
  }

  /**
   * Populated departments use a stacked card with a tall image unless largeText() is on; empty
   * ones use a compact row. A product photo is laid over the placeholder icon when a visible
   * product in the category has one.
   */
  private LinearLayout categoryCard(String item, int count) {
    boolean stacked = count > 0 && !largeText();
    LinearLayout card = stacked ? column() : row(); card.setPadding(dp(12), dp(12), dp(12), dp(12));
    card.setMinimumHeight(dp(count > 0 ? 98 : 80));
    card.setBackground(outline(SURFACE, 20)); ripple(card, 20); buttonRole(card);
    card.setContentDescription("افتحي قسم " + item + "، " + (count == 0 ? "لا توجد منتجات حاليًا" : count + " موديل"));
    FrameLayout iconBox = new FrameLayout(activity); iconBox.setBackground(bg(ROSE, 16)); iconBox.setClipToOutline(true);
    iconBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    ImageView img = new ImageView(activity);
    img.setImageDrawable(new PremiumIcon("categories", BERRY));
    int padding = dp(count > 0 ? 20 : 12); img.setPadding(padding, padding, padding, padding); iconBox.addView(img, new FrameLayout.LayoutParams(-1, -1));
    for (JSONObject product : products) if (!hidden(product) && item.equals(clean(product, "category"))) {
      ArrayList<String> urls = imageUrls(product);
      if (!urls.isEmpty()) { img = new ImageView(activity); img.setScaleType(ImageView.ScaleType.CENTER_CROP); iconBox.addView(img, new FrameLayout.LayoutParams(-1, -1)); images.show(urls.get(0), img); break; }
    }
    int iconWidth = stacked ? -1 : dp(count > 0 ? 62 : 48); int iconHeight = stacked ? dp(112) : dp(count > 0 ? 68 : 48);
    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconWidth, iconHeight);
    if (stacked) iconLp.bottomMargin = dp(12); else iconLp.setMarginEnd(dp(12));
    card.addView(iconBox, iconLp);
    LinearLayout labels = column();
    TextView heading = label(item, 17, INK); bold(heading); heading.setTextDirection(View.TEXT_DIRECTION_RTL);
    if (stacked) { heading.setMaxLines(2); heading.setMinLines(2); } labels.addView(heading, new LinearLayout.LayoutParams(-1, -2));
    TextView numbers = label(count == 0 ? "لا توجد منتجات حاليًا" : count + " موديل", 13, MUTED); numbers.setPadding(0, dp(5), 0, 0);
    labels.addView(numbers, new LinearLayout.LayoutParams(-1, -2));
    card.addView(labels, stacked ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
    ImageView arrow = new ImageView(activity); arrow.setImageDrawable(new PremiumIcon("back", BERRY)); arrow.setRotation(180); arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (!stacked) { LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(20), dp(20)); arrowLp.setMarginStart(dp(8)); card.addView(arrow, arrowLp); }
    card.setOnClickListener(v -> openCategory(item)); return card;
  }

  /**
   * Opening a category also clears search, size and stock filters and both scroll offsets, so the
   * category page starts unfiltered at the top.
   */
  private void openCategory(String value) {
    hideKeyboard(); clearPendingProduct(); tab = 0; category = value; query = ""; collectionMode = 0; size = ""; inStock = false; limit = 40; pendingScroll = 0; listingScroll = 0; actions.tabChanged(selectedTab()); buildListing();
  }

  /**
   * The media height follows the grid cell width. For example, at 411 dp with 2 columns: (411 −
   * 44) / 2 = 183.5, × 1.16 ≈ 213 dp. It is capped at 330 dp.
   */
  private LinearLayout productCard(JSONObject product) {
    LinearLayout card = column();
    card.setBackground(outline(SURFACE, 18));
    card.setClipToOutline(true);
    ripple(card, 18); buttonRole(card);
    card.setContentDescription("تفاصيل المنتج " + product.optString("id") + "، " + productLabel(product) + "، " + price(product));
    int screenWidth = getResources().getConfiguration().screenWidthDp;
    int columns = productColumns();
    int gridWidth = screenWidth - 44;
    int mediaHeight = Math.min(330, Math.round((float) gridWidth / columns * 1.16F));
    FrameLayout image = photoFrame(product, imageUrls(product).isEmpty() ? null : imageUrls(product).get(0), mediaHeight, false);
    card.addView(image, new LinearLayout.LayoutParams(-1, dp(mediaHeight)));
    // On the video tab, or when the product has no images, tapping the media plays the video;
    // otherwise it opens the detail page.
    image.setOnClickListener(v -> {
      if (video(product) != null && (tab == 2 || imageUrls(product).isEmpty())) playVideo(product);
      else showProduct(product);
    });
    if (video(product) != null) {
      TextView play = label("شاهدي الفيديو", 12, Color.WHITE);
      play.setGravity(Gravity.CENTER);
      play.setBackground(bg(0xe634202a, 12));
      PremiumIcon icon = new PremiumIcon("play", Color.WHITE);
      icon.setBounds(0, 0, dp(16), dp(16));
      play.setCompoundDrawablesRelative(icon, null, null, null);
      play.setCompoundDrawablePadding(dp(4)); play.setPadding(dp(9), dp(8), dp(9), dp(8));
      play.setMinHeight(dp(48));
      FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
      playLp.setMargins(dp(8), dp(8), dp(8), dp(8)); image.addView(play, playLp);
      play.setOnClickListener(v -> playVideo(product)); buttonRole(play);
    }

    LinearLayout info = column(); info.setPadding(dp(12), dp(10), dp(12), dp(12));
    TextView name = label(productLabel(product) + (clean(product, "color").isEmpty() ? "" : " · " + clean(product, "color")), 13, INK);
    bold(name); if (!largeText()) { name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); }
    info.addView(name, new LinearLayout.LayoutParams(-1, -2));
    TextView priceText = label(price(product), 20, BERRY); bold(priceText); priceText.setPadding(0, dp(7), 0, dp(4)); info.addView(priceText, new LinearLayout.LayoutParams(-1, -2));
    info.addView(label(product.optInt("stock", 0) > 0 ? "متوفر الآن" : "غير متوفر حاليًا", 12, product.optInt("stock", 0) > 0 ? GREEN : MUTED));
    card.addView(info, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout actions = row(); actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(dp(8), 0, dp(8), dp(8));
    // The order button is enabled only for products in stock that have a product URL; it opens the
    // detail page rather than ordering directly.
    boolean reservable = product.optInt("stock", 0) > 0 && productUrl(product) != null;
    TextView order = action(reservable ? "اطلبي الآن" : "غير متوفر", null, true, () -> showProduct(product));
    order.setTextSize(13); order.setPadding(dp(6), dp(10), dp(6), dp(10));
    order.setEnabled(reservable); if (!reservable) order.setAlpha(0.5F);
    order.setContentDescription((reservable ? "اطلبي الآن، اختاري المقاس واللون: " : "غير متوفر: ") + productLabel(product) + (clean(product, "color").isEmpty() ? "" : "، " + clean(product, "color")) + "، " + price(product));
    actions.addView(order, new LinearLayout.LayoutParams(0, -2, 1));
    ImageButton favorite = iconButton(favorite(product) ? "heartFill" : "heart", favorite(product) ? "إزالة من المفضلة" : "حفظ في المفضلة", () -> {});
    // On the favorites tab the list re-renders at the same offset, so an unfavorited card
    // disappears. Elsewhere only the icon and its description change.
    favorite.setOnClickListener(v -> { toggle(product); if (tab == 3) { int y = scroll.getScrollY(); render(); scroll.post(() -> scroll.scrollTo(0, y)); } else { favorite.setImageDrawable(new PremiumIcon(favorite(product) ? "heartFill" : "heart", BERRY)); favorite.setContentDescription(favorite(product) ? "إزالة من المفضلة" : "حفظ في المفضلة"); } });
    LinearLayout.LayoutParams favoriteLp = new LinearLayout.LayoutParams(dp(48), dp(52)); favoriteLp.setMarginStart(dp(6)); actions.addView(favorite, favoriteLp);
    card.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    card.setOnClickListener(v -> showProduct(product));
    return card;
  }

  /**
   * statusHeading keeps the count text so updateFeedStatus can append loading or offline notes
   * later without recounting.
   */
  private void setFeedStatus(String total) {
    statusHeading = total;
    updateFeedStatus();
  }

  private void updateFeedStatus() {
    if (status != null) {
      status.setText(productUnavailable ? "هذه القطعة غير متاحة الآن"
          : statusHeading + (loading ? "  ·  جارٍ التحديث" : offline ? "  ·  نسخة محفوظة دون اتصال" : ""));
    }
  }

  /**
   * Collects the main image, then up to 30 gallery entries, dropping duplicates while keeping
   * order. It uses the video poster only when no image was found, and drops any URL that
   * MediaPolicy rejects.
   */
  private ArrayList<String> imageUrls(JSONObject product) {
    LinkedHashSet<String> urls = new LinkedHashSet<>();
    String first = MediaPolicy.resolve(clean(product, "imageUrl")); if (first != null) urls.add(first);
    JSONArray gallery = product.optJSONArray("images");
    if (gallery != null) for (int i = 0; i < Math.min(gallery.length(), 30); i++) {
      String value = MediaPolicy.resolve(gallery.optString(i)); if (value != null) urls.add(value);
    }
    if (urls.isEmpty()) { String poster = MediaPolicy.resolve(clean(product, "videoPosterUrl")); if (poster != null) urls.add(poster); }
    return new ArrayList<>(urls);
  }

  private String video(JSONObject product) { return MediaPolicy.resolve(clean(product, "videoUrl")); }

  /**
   * The placeholder stays under the image until something loads. When there is only a video, a
   * frame is fetched through showVideo and the placeholder is hidden on success. The weak
   * reference lets the view be released if it is discarded before the callback runs.
   */
  private FrameLayout photoFrame(JSONObject product, String url, int heightDp, boolean cover) {
    FrameLayout frame = new FrameLayout(activity); frame.setBackground(bg(ROSE, 18));
    String video = video(product);
    LinearLayout placeholder = column(); placeholder.setGravity(Gravity.CENTER);
    ImageView icon = new ImageView(activity); icon.setImageDrawable(new PremiumIcon(video != null ? "play" : "bag", BERRY));
    placeholder.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
    TextView textView = copy(video != null && url == null ? "فيديو القطعة" : "صورة القطعة", 11, BERRY); textView.setGravity(Gravity.CENTER); placeholder.addView(textView);
    if (video != null && url == null) placeholder.addView(label("المسي لمشاهدة القطعة", 10, MUTED));
    frame.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
    // Nothing to load at all: the frame keeps only the placeholder.
    if (url == null && video == null) return frame;
    ImageView image = new ImageView(activity); image.setScaleType(cover ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription(productLabel(product) + (url == null ? "، صورة معاينة الفيديو" : ""));
    frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
    if (url != null) images.show(url, image);
    else {
      WeakReference<LinearLayout> placeholderRef = new WeakReference<>(placeholder);
      images.showVideo(video, image, () -> { LinearLayout currentPlaceholder = placeholderRef.get(); if (currentPlaceholder != null) currentPlaceholder.setVisibility(GONE); });
    }
    return frame;
  }

  private void playVideo(JSONObject product) {
    if (video(product) != null) openReels(product);
  }

  /**
   * Chooses the detail scroll offset and photo. Re-showing the open product keeps its current or
   * still-pending offset and selected photo. A pending restore of this id uses the saved values.
   * Anything else starts at the top with the first photo.
   */
  private void showProduct(JSONObject product) {
    boolean samePendingProduct = !restoreProduct.isEmpty() && restoreProduct.equals(product.optString("id"));
    boolean productWasOpen = currentProduct != null && currentProduct.optString("id").equals(product.optString("id"));
    int detailOffset = productWasOpen && detailScroll != null
        ? (pendingDetailPosition >= 0 ? pendingDetailPosition : detailScroll.getScrollY())
        : samePendingProduct ? restoredDetailScroll : 0;
    String selectedImage = productWasOpen ? selectedPhoto : samePendingProduct ? restoredPhoto : "";
    // The listing offset is saved only when coming from the listing, so going back returns to the
    // same place.
    if (currentProduct == null && !samePendingProduct && scroll != null) listingScroll = scroll.getScrollY();
    // clearPendingProduct must come after the values above are read, because it wipes
    // restoredPhoto and restoredDetailScroll.
    hideKeyboard(); rememberViewed(product); currentProduct = product; clearPendingProduct(); removeAllViews();

    LinearLayout top = row(); top.setPadding(dp(16), dp(4), dp(16), dp(10));
    top.addView(iconButton("back", "العودة إلى التشكيلة", this::returnToListing), new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView heading = label("تفاصيل القطعة", 20, INK); bold(heading); heading.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
    top.addView(iconButton("share", "مشاركة القطعة", () -> actions.share(product.optString("name"), productUrl(product))), new LinearLayout.LayoutParams(dp(48), dp(48)));
    addView(top);

    detailScroll = new ScrollView(activity); detailScroll.setVerticalScrollBarEnabled(false);
    LinearLayout content = column(); content.setPadding(dp(16), 0, dp(16), dp(20)); detailScroll.addView(content);
    addView(detailScroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout titleRow = largeText() ? column() : row(); titleRow.setPadding(dp(2), dp(2), dp(2), dp(12));
    TextView name = label(productLabel(product), 16, INK); bold(name);
    TextView priceText = label(price(product), 24, BERRY); bold(priceText);
    priceText.setGravity(Gravity.START); priceText.setPadding(0, largeText() ? dp(5) : 0, 0, 0);
    if (largeText()) { titleRow.addView(name, new LinearLayout.LayoutParams(-1, -2)); titleRow.addView(priceText, new LinearLayout.LayoutParams(-1, -2)); }
    else { titleRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); priceText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(0, -2, 1.4F); priceLp.setMarginStart(dp(10)); titleRow.addView(priceText, priceLp); }
    content.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));

    ArrayList<String> images = imageUrls(product);
    // Falls back to the first image when the remembered photo is no longer among this product's
    // images.
    selectedPhoto = images.contains(selectedImage) ? selectedImage : images.isEmpty() ? "" : images.get(0);
    // Roughly square: 92% of the screen width, capped at 370 dp, or 330 dp with large text; for
    // example, 411 dp gives 378, capped to 370.
    int photoHeight = Math.min(largeText() ? 330 : 370, Math.round(getResources().getConfiguration().screenWidthDp * 0.92F));
    FrameLayout selected = new FrameLayout(activity); selected.setBackground(bg(ROSE, 24)); selected.setClipToOutline(true);
    selected.addView(photoFrame(product, selectedPhoto.isEmpty() ? null : selectedPhoto, photoHeight, false), new FrameLayout.LayoutParams(-1, -1));
    content.addView(selected, new LinearLayout.LayoutParams(-1, dp(photoHeight)));
    if (images.isEmpty() && video(product) != null) selected.setOnClickListener(v -> playVideo(product));
    if (images.size() > 1) {
      HorizontalScrollView strip = new HorizontalScrollView(activity); strip.setHorizontalScrollBarEnabled(false);
      final LinearLayout gallery = row(); gallery.setPadding(0, dp(10), 0, dp(2));
      final TextView status = label("الصورة " + (images.indexOf(selectedPhoto) + 1) + " من " + images.size(), 12, MUTED); status.setGravity(Gravity.CENTER); status.setPadding(0, dp(6), 0, dp(6)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      for (int i = 0; i < images.size(); i++) {
        String url = images.get(i);
        FrameLayout thumb = photoFrame(product, url, 70, true); thumb.setPadding(dp(3), dp(3), dp(3), dp(3)); thumb.setSelected(url.equals(selectedPhoto));
        styleThumbnail(thumb); thumb.setClipToOutline(true); thumb.setContentDescription("عرض الصورة " + (i + 1)); buttonRole(thumb); final int index = i;
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(dp(66), dp(72)); thumbLp.setMargins(dp(4), 0, dp(4), 0); gallery.addView(thumb, thumbLp);
        // Swaps the large photo in place and restyles every thumbnail so exactly one shows the
        // selected border.
        thumb.setOnClickListener(v -> {
          selectedPhoto = url; selected.removeAllViews(); selected.addView(photoFrame(product, url, photoHeight, false), new FrameLayout.LayoutParams(-1, -1));
          for (int childIndex = 0; childIndex < gallery.getChildCount(); childIndex++) { View child = gallery.getChildAt(childIndex); child.setSelected(child == thumb); styleThumbnail(child); }
          status.setText("الصورة " + (index + 1) + " من " + images.size());
        });
      }
      strip.addView(gallery); content.addView(strip); content.addView(status);
    }
    if (video(product) != null) marginAdd(content, action("شاهدي فيديو القطعة", "video", false, () -> playVideo(product)), -2, 0, 10);

    LinearLayout availability = column(); availability.setPadding(dp(16), dp(16), dp(16), dp(16)); availability.setBackground(outline(SURFACE, 20));
    availability.addView(label(product.optInt("stock", 0) > 0 ? "متوفر الآن" : "غير متوفر حاليًا", 13, product.optInt("stock", 0) > 0 ? GREEN : MUTED));
    marginAdd(availability, currencySelector(), -2, 0, 8); marginAdd(content, availability, -2, 0, 12);

    LinearLayout details = column(); details.setPadding(dp(16), dp(16), dp(16), dp(16)); details.setBackground(outline(SURFACE, 20));
    String color = clean(product, "color");
    if (!color.isEmpty()) { TextView colorText = label("اللون  ·  " + color, 15, INK); colorText.setPadding(0, 0, 0, dp(12)); details.addView(colorText); }
    TextView sizeTitle = label("المقاسات المتوفرة", 15, INK); bold(sizeTitle); sizeTitle.setPadding(0, 0, 0, dp(10)); details.addView(sizeTitle);
    JSONArray sizes = product.optJSONArray("sizes");
    if (sizes != null && sizes.length() > 0) {
      HorizontalScrollView sizeScroll = new HorizontalScrollView(activity); sizeScroll.setHorizontalScrollBarEnabled(false);
      LinearLayout sizeRow = row(); sizeRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      for (int i = 0; i < sizes.length(); i++) {
        TextView badge = label(sizes.optString(i), 14, INK); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(12), dp(10), dp(12), dp(10));
        badge.setMinimumWidth(dp(58)); badge.setMinimumHeight(dp(44)); badge.setBackground(bg(ROSE, 12));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2); badgeLp.setMargins(dp(4), 0, dp(4), 0); sizeRow.addView(badge, badgeLp);
      } sizeScroll.addView(sizeRow); details.addView(sizeScroll);
    } else details.addView(label("اختاري المقاس عند الطلب", 14, MUTED));
    String description = clean(product, "description");
    if (!description.isEmpty()) {
      TextView descTitle = label("تفاصيل القطعة", 15, INK); bold(descTitle); descTitle.setPadding(0, dp(20), 0, dp(8)); details.addView(descTitle);
      TextView descText = label(description, 15, MUTED); descText.setLineSpacing(dp(4), 1); details.addView(descText);
    } content.addView(details, new LinearLayout.LayoutParams(-1, -2));
    marginAdd(content, deliveryRibbon(), -2, 0, 12);

    TextView help = label("اختاري المقاس والكمية، ثم أكّدي طلبكِ.", 13, MUTED); help.setGravity(Gravity.CENTER); marginAdd(content, help, -2, 0, 4);

    LinearLayout bar = row(); bar.setPadding(dp(16), dp(8), dp(16), dp(8)); bar.setBackground(outline(SURFACE, 0));
    TextView order = action(product.optInt("stock", 0) > 0 ? "اطلبي الآن" : "غير متوفر حاليًا", "bag", true, () -> actions.order(productUrl(product)));
    order.setEnabled(product.optInt("stock", 0) > 0); if (!order.isEnabled()) order.setAlpha(0.5F); bar.addView(order, new LinearLayout.LayoutParams(0, -2, 1));
    ImageButton favorite = iconButton(favorite(product) ? "heartFill" : "heart", favorite(product) ? "إزالة من المفضلة" : "حفظ في المفضلة", () -> {});
    favorite.setOnClickListener(v -> { toggle(product); favorite.setImageDrawable(new PremiumIcon(favorite(product) ? "heartFill" : "heart", BERRY)); favorite.setContentDescription(favorite(product) ? "إزالة من المفضلة" : "حفظ في المفضلة"); });
    LinearLayout.LayoutParams favoriteLp = new LinearLayout.LayoutParams(dp(52), dp(52)); favoriteLp.setMarginStart(dp(10)); bar.addView(favorite, favoriteLp); addView(bar);
    // The offset is recorded before posting. If saveState or another showProduct runs before the
    // post, it reads this value instead of the new ScrollView's 0.
    pendingDetailPosition = detailOffset;
    ScrollView target = detailScroll;
    target.post(() -> {
      // Applied only if this ScrollView is still the current one; a later rebuild owns its own
      // offset.
      if (target == detailScroll) {
        target.scrollTo(0, detailOffset);
        pendingDetailPosition = -1;
      }
    });
  }

  private void styleThumbnail(View thumbnail) {
    GradientDrawable drawable = bg(SURFACE, 12);
    drawable.setStroke(dp(thumbnail.isSelected() ? 2 : 1), thumbnail.isSelected() ? BERRY : LINE);
    thumbnail.setBackground(drawable);
  }

  /**
   * Sets pendingScroll so buildListing restores the offset saved when the detail opened.
   */
  private void returnToListing() {
    currentProduct = null; pendingScroll = listingScroll; buildListing();
  }

  /**
   * Reads at most 20 stored ids, trimmed and deduplicated; malformed JSON leaves the list empty or
   * partial.
   */
  private List<String> readRecentIds() {
    ArrayList<String> result = new ArrayList<>();
    try {
      JSONArray values = new JSONArray(activity.getSharedPreferences("recent_views", Activity.MODE_PRIVATE)
          .getString("ids", "[]"));
      for (int i = 0; i < Math.min(values.length(), 20); i++) {
        String id = values.optString(i).trim();
        if (!id.isEmpty() && !result.contains(id)) result.add(id);
      }
    } catch (Exception ignored) { }
    return result;
  }

  /**
   * Moves the id to the front. The in-memory list is not trimmed, but only its first 20 ids are
   * written to preferences.
   */
  private void rememberViewed(JSONObject product) {
    String id = product.optString("id").trim();
    if (id.isEmpty()) return;
    recent.remove(id); recent.add(0, id);
    JSONArray values = new JSONArray();
    for (int i = 0; i < Math.min(recent.size(), 20); i++) values.put(recent.get(i));
    activity.getSharedPreferences("recent_views", Activity.MODE_PRIVATE).edit()
        .putString("ids", values.toString()).apply();
  }

  /**
   * Unwinds one level per press: pending or unavailable product, then detail page, then category
   * page to the grid, then any other tab to home, then home filters. It returns false only on a
   * clean home listing, leaving back handling to the host.
   */
  boolean back() {
    if (!restoreProduct.isEmpty() || productUnavailable) {
      clearPendingProduct(); buildListing(); return true;
    }
    if (currentProduct != null) { returnToListing(); return true; }
    if (isCategoryPage()) { selectTab(1); return true; }
    if (tab != 0) { selectTab(0); return true; }
    if (!query.isEmpty() || !category.equals("الكل") || collectionMode != 0) {
      query = ""; category = "الكل"; collectionMode = 0; buildListing(); return true;
    }
    return false;
  }

  private void sortSheet() {
    clearPendingProduct();
    String[] options = {"ترتيب المتجر", "السعر من الأقل إلى الأعلى", "السعر من الأعلى إلى الأقل"};
    // Picking an option applies the sort, resets the page size and rebuilds the listing.
    new AlertDialog.Builder(activity).setTitle("ترتيب الموديلات").setSingleChoiceItems(options, sort, (dialog, which) -> { sort = which; dialog.dismiss(); limit = 40; buildListing(); }).setNegativeButton("إغلاق", null).show();
  }

  /**
   * The option index maps to the codes array by position, so the two arrays must stay in the same
   * order. The choice is saved to the activity's preferences, and the open detail or the listing
   * is rebuilt at its current scroll.
   */
  private void currencySheet() {
    final String[] walletCurrencies = {"TRY", "SYP", "USD"};
    String[] options = {"الليرة التركية — ل.ت", "الليرة السورية — ل.س", "الدولار الأمريكي — $"};
    int selected = currency.equals("SYP") ? 1 : currency.equals("USD") ? 2 : 0;
    new AlertDialog.Builder(activity).setTitle("عملة العرض").setSingleChoiceItems(options, selected, (dialog, which) -> {
      currency = walletCurrencies[which];
      actions.currencyChanged(currency.equals("SYP") ? "ل.س" : currency.equals("USD") ? "$" : "ل.ت");
      activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("catalogCurrency", currency).apply();
      dialog.dismiss();
      if (currentProduct != null) showProduct(currentProduct);
      else { pendingScroll = scroll == null ? 0 : scroll.getScrollY(); buildListing(); }
    }).setNegativeButton("إغلاق", null).show();
  }

  /**
   * Size options come from every product in the list, hidden ones included, and the TreeSet sorts
   * them as plain strings. Index 0 means all sizes. A saved size that is no longer offered gives
   * index −1, which is clamped to 0.
   */
  private void filterSheet() {
    clearPendingProduct();
    LinearLayout form = column(); form.setPadding(dp(20), dp(8), dp(20), dp(6));
    CheckBox availableOnly = new CheckBox(activity); availableOnly.setText("المتوفر فقط");
    availableOnly.setTextSize(14); availableOnly.setChecked(inStock);
    form.addView(availableOnly);
    form.addView(copy("المقاس", 13, INK));
    TreeSet<String> sizeSet = new TreeSet<>();
    for (JSONObject product : products) {
      JSONArray sizes = product.optJSONArray("sizes");
      if (sizes != null) for (int i = 0; i < sizes.length(); i++) if (!sizes.optString(i).isEmpty()) sizeSet.add(sizes.optString(i));
    }
    ArrayList<String> sizeOptions = new ArrayList<>(); sizeOptions.add("كل المقاسات"); sizeOptions.addAll(sizeSet);
    Spinner sizeSelector = new Spinner(activity);
    sizeSelector.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, sizeOptions));
    sizeSelector.setSelection(size.isEmpty() ? 0 : Math.max(0, sizeOptions.indexOf(size)));
    form.addView(sizeSelector, new LinearLayout.LayoutParams(-1, dp(48)));
    new AlertDialog.Builder(activity).setTitle("تصفية التشكيلة").setView(form)
        .setPositiveButton("عرض النتائج", (dialog, which) -> { inStock = availableOnly.isChecked(); size = sizeSelector.getSelectedItemPosition() == 0 ? "" : sizeOptions.get(sizeSelector.getSelectedItemPosition()); limit = 40; buildListing(); })
        .setNeutralButton("مسح التصفية", (dialog, which) -> { inStock = false; size = ""; buildListing(); })
        .setNegativeButton("إلغاء", null).show();
  }

  /**
   * The listing offset is read live from the ScrollView when the listing is showing, otherwise the
   * value saved when the detail opened. Product, photo and detail offset come from the open
   * detail, or from the still-pending restore.
   */
  void saveState(Bundle out) {
    out.putBoolean("catalogProductUnavailable", productUnavailable);
    out.putInt("catalogTab", tab); out.putString("catalogQuery", query); out.putString("catalogCategory", category); out.putString("catalogCurrency", currency);
    out.putInt("catalogSort", sort); out.putInt("catalogCollectionMode", collectionMode); out.putBoolean("catalogInStock", inStock); out.putString("catalogSize", size); out.putInt("catalogLimit", limit);
    int saved = currentProduct == null && scroll != null ? scroll.getScrollY() : listingScroll;
    out.putInt("catalogScroll", saved);
    out.putString("catalogProduct", currentProduct == null ? restoreProduct : currentProduct.optString("id"));
    out.putString("catalogPhoto", currentProduct == null ? restoredPhoto : selectedPhoto);
    out.putInt("catalogDetailScroll", currentProduct != null && detailScroll != null
        ? (pendingDetailPosition >= 0 ? pendingDetailPosition : detailScroll.getScrollY()) : restoredDetailScroll);
  }

  /**
   * Rebuilds from the saved fields and tries to reopen the saved product. If products are not
   * loaded yet, restoreProduct stays pending until a cache read or refresh supplies them.
   */
  void restoreState(Bundle savedState) {
    productUnavailable = savedState.getBoolean("catalogProductUnavailable", false);
    tab = savedState.getInt("catalogTab", 0); query = savedState.getString("catalogQuery", ""); category = savedState.getString("catalogCategory", "الكل");
    currency = savedState.getString("catalogCurrency", currency); sort = savedState.getInt("catalogSort", 0); collectionMode = savedState.getInt("catalogCollectionMode", 0); inStock = savedState.getBoolean("catalogInStock", false); size = savedState.getString("catalogSize", ""); limit = savedState.getInt("catalogLimit", 40);
    listingScroll = pendingScroll = savedState.getInt("catalogScroll", 0); restoreProduct = savedState.getString("catalogProduct", ""); restoredPhoto = savedState.getString("catalogPhoto", "");
    restoredDetailScroll = savedState.getInt("catalogDetailScroll", 0); actions.tabChanged(selectedTab()); buildListing(); restoreDetail();
  }

  /**
   * Opens the pending product only if it is loaded and not hidden; otherwise it leaves the pending
   * id in place.
   */
  private void restoreDetail() {
    if (restoreProduct.isEmpty()) return;
    for (JSONObject product : products) if (restoreProduct.equals(product.optString("id")) && !hidden(product)) { showProduct(product); return; }
  }

  /**
   * The generation captured here shows whether a refresh has already started by the time the cache
   * arrives. Cached reels, settings and products are applied only where nothing fresher exists,
   * and products from the cache mark the view offline.
   */
  private void readCacheThenRefresh() {
    int startGeneration = generation;
    data.submit(() -> {
      final JSONObject cachedConfig = readJsonCache("catalog-settings.json");
      final JSONObject cachedCatalog = readJsonCache("catalog-products.json");
      final JSONObject cachedReels = readJsonCache("catalog-reels.json");
      activity.runOnUiThread(() -> {
        if (closed) return;
        boolean alreadyRefreshed = generation != startGeneration;
        boolean changed = false;
        if (!reelsAttempted && cachedReels != null) {
          publishedReels = normalizeReels(cachedReels.optJSONArray("reels"));
        }
        if (!configurationLoaded && cachedConfig != null) {
          config = cachedConfig;
          changed = true;
        }
        JSONArray cachedProducts = NativeCatalogContract.cachedProducts(cachedCatalog);
        if (!loaded && cachedProducts != null) {
          applyProducts(cachedProducts);
          loaded = true;
          offline = true;
          changed = true;
        }
        // The screen is rebuilt if cached data changed it or no refresh has started yet. An open
        // detail page is reconciled rather than replaced.
        if (changed || !alreadyRefreshed) {
          if (currentProduct == null) {
            buildListing(); restoreDetail();
          } else {
            reconcileCurrentProduct(false);
          }
        }
        // The network refresh starts only after the cache has been applied, unless something else
        // already started one.
        if (!alreadyRefreshed) refresh();
      });
    });
  }

  /**
   * Starts a settings fetch (only when a settings URL is configured), a products fetch and a reels
   * fetch. A call made while one is running is queued and replayed by finishRefreshPart. The new
   * generation invalidates results from any earlier refresh.
   */
  void refresh() {
    if (closed) return;
    if (loading || refreshingConfig) { refreshQueued = true; return; }
    final int refreshGeneration = generation + 1; generation = refreshGeneration;
    loading = true; refreshingConfig = !AppEnvironment.appConfigUrl().isEmpty();
    // Lets images that failed before try again with this refresh.
    images.retryFailed();
    if (currentProduct == null) {
      if (loaded) updateFeedStatus();
      else render();
    }
    if (refreshingConfig) data.submit(() -> {
      try {
        final JSONObject freshConfig = new JSONObject(new String(
            read(AppEnvironment.appConfigUrl(), 128 * 1024), StandardCharsets.UTF_8));
        writeCurrentCache("catalog-settings.json", freshConfig, refreshGeneration);
        activity.runOnUiThread(() -> {
          if (closed || refreshGeneration != generation) return;
          // Settings are compared as serialized JSON, so an unchanged response skips the rebuild
          // and only ends this half of the refresh.
          boolean changed = !config.toString().equals(freshConfig.toString());
          config = freshConfig; configurationLoaded = true;
          if (changed) {
            reconcileCurrentProduct(false);
            if (currentProduct == null) {
              if (banner != null) banner.setText(config.optString("banner", "تفاصيل تشبهك. أناقة كل يوم."));
              fillChips(); render();
            }
          }
          finishRefreshPart(refreshGeneration, true);
        });
      } catch (Exception ignored) { activity.runOnUiThread(() -> finishRefreshPart(refreshGeneration, true)); }
    });
    data.submit(() -> {
      try {
        // The products response is limited to 3 MiB. A body that NativeCatalogContract cannot read
        // becomes an IOException and takes the failure path.
        final JSONObject rawCatalog = new JSONObject(new String(
            read(UrlPolicy.HOME + "api/products", 3 * 1024 * 1024), StandardCharsets.UTF_8));
        final JSONArray freshProducts = NativeCatalogContract.products(rawCatalog);
        if (freshProducts == null) throw new IOException("Invalid products response");
        writeCurrentCache("catalog-products.json", rawCatalog, refreshGeneration);
        activity.runOnUiThread(() -> {
          if (closed || refreshGeneration != generation) return;
          boolean alreadyVisible = loaded; loading = false; offline = false; loaded = true;
          boolean changed = applyProducts(freshProducts);
          if (currentProduct == null) {
            // Unchanged products on an already visible listing only refresh the status line
            // instead of rebuilding views.
            if (!changed && alreadyVisible) updateFeedStatus();
            else { fillChips(); render(); }
            restoreDetail();
            // After a successful load, a still-pending id means the product is absent or hidden,
            // so the unavailable panel replaces the waiting state.
            if (!restoreProduct.isEmpty()) { clearPendingProduct(); productUnavailable = true; render(); }
          } else if (changed) reconcileCurrentProduct(true);
          finishRefreshPart(refreshGeneration, false);
        });
      } catch (Exception ignored) {
        activity.runOnUiThread(() -> {
          if (closed || refreshGeneration != generation) return;
          // On failure, the screen stays offline only if products were already showing; the status
          // explains whether cached data is visible.
          loading = false; boolean alreadyVisible = loaded; offline = alreadyVisible;
          if (currentProduct == null) {
            if (!alreadyVisible) render();
            if (status != null) status.setText(loaded ? "تتصفحين النسخة المحفوظة  ·  تعذر التحديث الآن" : "تعذر تحميل المنتجات  ·  أعيدي المحاولة");
          }
          finishRefreshPart(refreshGeneration, false);
        });
      }
    });
    refreshReels();
  }

  /**
   * Each half clears its own flag, and stale generations are ignored. Once both halves are done, a
   * refresh requested meanwhile runs once.
   */
  private void finishRefreshPart(int refreshGeneration, boolean configurationPart) {
    if (closed || refreshGeneration != generation) return;
    if (configurationPart) refreshingConfig = false; else loading = false;
    if (!loading && !refreshingConfig && refreshQueued) {
      refreshQueued = false; refresh();
    }
  }

  /** Copies of the loaded products for the cart preview. */
  JSONArray cartPreviewCatalog() {
    // Copies every loaded product through NativeCartStore.copy, including ones the settings hide.
    JSONArray copy = new JSONArray();
    for (JSONObject product : products) copy.put(NativeCartStore.copy(product));
    return copy;
  }

  /**
   * Skips the write after close() or once a newer refresh has started, so an old response cannot
   * replace newer cached data.
   */
  private void writeCurrentCache(String name, JSONObject value, int acceptedGeneration) {
    synchronized (cacheWriteLock) {
      if (!closed && acceptedGeneration == generation) writeCache(name, value);
    }
  }

  /**
   * Leaves the detail page if the product is now hidden, or if a catalog refresh no longer
   * contains its id. Otherwise it re-renders with the fresh object, and showProduct keeps the
   * scroll and photo because the id matches. A settings-only change with no match leaves the page
   * as is.
   */
  private void reconcileCurrentProduct(boolean catalogRefreshed) {
    if (currentProduct == null) return;
    String selectedId = currentProduct.optString("id");
    JSONObject latest = null;
    for (JSONObject product : products) {
      if (selectedId.equals(product.optString("id"))) {
        latest = product;
        break;
      }
    }
    if (hidden(currentProduct) || (latest != null && hidden(latest)) || (catalogRefreshed && latest == null)) {
      returnToListing();
    } else if (latest != null) {
      showProduct(latest);
    }
  }

  /**
   * Returns false when the serialized array equals the last one applied, so an identical second
   * fetch causes no rebuild. Otherwise it replaces the list, keeping only objects with a product
   * URL.
   */
  private boolean applyProducts(JSONArray rawProducts) {
    if (rawProducts == null) return false;
    String normalizedSnapshot = rawProducts.toString();
    if (productSnapshot.equals(normalizedSnapshot)) return false;
    productSnapshot = normalizedSnapshot;
    products.clear();
    for (int i = 0; i < rawProducts.length(); i++) {
      JSONObject candidate = rawProducts.optJSONObject(i);
      if (candidate != null && productUrl(candidate) != null) products.add(candidate);
    }
    return true;
  }

  /**
   * Returns null for a missing, unreadable, non-JSON or larger than 3 MiB file, so callers treat
   * all of these as no cache.
   */
  private JSONObject readJsonCache(String name) {
    File file = new File(activity.getFilesDir(), name);
    try (FileInputStream input = new FileInputStream(file)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > 3 * 1024 * 1024) return null;
        output.write(buffer, 0, read);
      }
      return new JSONObject(output.toString("UTF-8"));
    } catch (Exception ignored) { return null; }
  }

  /**
   * AtomicFile writes to a side file and swaps it in, so a reader sees either the old or the new
   * whole file. On error, failWrite discards the partial write.
   */
  private void writeCache(String name, JSONObject value) {
    AtomicFile file = new AtomicFile(new File(activity.getFilesDir(), name));
    FileOutputStream stream = null;
    try { stream = file.startWrite(); stream.write(value.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(stream); }
    catch (Exception ignored) { if (stream != null) file.failWrite(stream); }
  }

  /**
   * Refuses to run when the environment is not operational or the URL fails UrlPolicy.isSafeHttps.
   * In demo mode the host must also pass the policy's apiHost check. Redirects are not followed,
   * and any status other than 200 throws. The body is read in 8 KiB chunks and rejected once it
   * would exceed maxBytes.
   */
  private static byte[] read(String endpoint, int maxBytes) throws Exception {
    if (!AppEnvironment.operational() || !UrlPolicy.isSafeHttps(endpoint)) {
      throw new IOException("Environment unavailable");
    }
    if (AppEnvironment.isDemo()) {
      String endpointHost = new URI(endpoint).getHost();
      if (!AppEnvironment.policy().apiHost(endpointHost)) {
        throw new IOException("Demo origin required");
      }
    }
    HttpURLConnection connection = TrustedConnection.open(new URL(endpoint));
    connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      try (InputStream input = connection.getInputStream()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > maxBytes) throw new IOException("Too large");
        output.write(buffer, 0, read);
      } return output.toByteArray();
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Raising both generation counters makes every in-flight result be ignored. Removing all handler
   * callbacks stops the hero rotation and any debounced search. The executor and image loader are
   * then shut down.
   */
  void close() {
    closed = true; generation++; reelsGeneration++;
    if (reelsWait != null) { reelsWait.dismiss(); reelsWait = null; }
    handler.removeCallbacksAndMessages(null); data.shutdownNow(); images.close();
  }
}
