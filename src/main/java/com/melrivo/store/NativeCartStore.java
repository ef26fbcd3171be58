/*
 * Keeps a shopping cart and one pending checkout attempt in app-private SharedPreferences. Saved
 * cart rows hold only id, size, choiceId and qty. restore rebuilds full cart lines from a product
 * catalog on each call, applying stock and count limits, and the mutating methods write its result
 * back through writeSelections. The checkout path is: prepare creates or reuses an attempt id tied
 * to an order fingerprint; confirmed subtracts the ordered quantities once per id and clears the
 * matching attempt; settle clears an attempt by id. importLegacy merges older cart data once, and
 * a flag records that it ran.
 */
package com.melrivo.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCartStore {
  public static final String LEGACY_CART_KEY = "melrivo-cart-v1";
  public static final String LEGACY_RETRY_KEY = "melrivo.checkout.pending.v1";
  static final String PREFERENCES = "melrivo_native_cart_v1";
  private static final String CART = "selections";
  private static final String PENDING = "pending";
  /**
   * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 ms. prepare treats any attempt at least
   * this old as expired.
   */
  private static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;
  /**
   * Static, so separate instances over the same preferences file cannot interleave a
   * read-modify-write. The public mutators take it, and the private helpers writeSelections,
   * pending and persistPending rely on their callers already holding it.
   */
  private static final Object LOCK = new Object();
  private final SharedPreferences preferences;

  public NativeCartStore(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Parses the stored text on each call, so callers get a fresh array they may mutate. A missing
   * key reads as an empty cart. Text that does not parse throws instead of returning an empty
   * cart, so no caller goes on to overwrite it.
   */
  public JSONArray selections() {
    synchronized (LOCK) {
      try {
        return new JSONArray(preferences.getString(CART, "[]"));
      } catch (Exception error) {
        throw new IllegalStateException("تعذر قراءة السلة المحفوظة؛ لم تتغير محتوياتها.", error);
      }
    }
  }

  /**
   * Adds up qty over the object rows, with negative values counted as zero. For example, rows with
   * qty 2, 3 and -1 give 5. An unreadable cart yields 0 here instead of throwing.
   */
  public int count() {
    try {
      int total = 0;
      JSONArray selections = selections();
      for (int index = 0; index < selections.length(); index++) {
        JSONObject item = selections.optJSONObject(index);
        if (item != null) total += Math.max(0, item.optInt("qty"));
      }
      return total;
    } catch (IllegalStateException ignored) {
      return 0;
    }
  }

  public boolean legacyImported() {
    synchronized (LOCK) {
      return preferences.getBoolean("legacy_imported", false);
    }
  }

  /**
   * Returns true only when the merge is committed, or when an earlier import already ran. Any
   * false result leaves the stored cart, pending attempt and flag untouched.
   */
  public boolean importLegacy(String selectionsJson, String pendingJson) {
    synchronized (LOCK) {
      if (preferences.getBoolean("legacy_imported", false)) return true;
      try {
        JSONArray legacy = new JSONArray(selectionsJson == null || selectionsJson.isEmpty() ? "[]" : selectionsJson);
        // More than 100 legacy rows rejects the whole import before the current cart is read.
        if (legacy.length() > 100) return false;
        JSONArray current = selections();
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        // Legacy rows are processed first, so the merged order follows first appearance, with
        // legacy rows ahead of current ones.
        JSONArray[] inputs = {legacy, current};
        for (JSONArray input : inputs) {
          for (int index = 0; index < input.length(); index += 1) {
            JSONObject raw = input.optJSONObject(index);
            Object rawQty = raw == null ? null : raw.opt("qty");
            // Each row of both inputs must pass these checks. One bad row, such as qty 2.5, qty 0
            // or a non-string choiceId, makes the whole import return false with nothing written.
            if (raw == null || !(raw.opt("id") instanceof String) || raw.optString("id").isEmpty()
                || !(raw.opt("size") instanceof String) || !(raw.opt("choiceId") instanceof String)
                || !(rawQty instanceof Number) || !Double.isFinite(((Number) rawQty).doubleValue())
                || ((Number) rawQty).doubleValue() != Math.floor(((Number) rawQty).doubleValue())
                || ((Number) rawQty).doubleValue() < 1 || ((Number) rawQty).doubleValue() > 200) {
              return false;
            }
            JSONObject selection = selection(raw);
            String key = key(selection);
            // Duplicates keep the larger quantity, not the sum. Legacy qty 3 and current qty 5 for
            // the same key give 5. Replacing a LinkedHashMap value keeps the key at its first
            // position.
            if (!merged.containsKey(key) || selection.optInt("qty") > merged.get(key).optInt("qty")) {
              merged.put(key, selection);
            }
          }
        }
        JSONArray imported = new JSONArray();
        for (JSONObject selection : merged.values()) imported.put(selection);
        if (imported.length() > 100) return false;
        // The cart and the imported flag go into one commit, so a flag is never stored without its
        // cart.
        SharedPreferences.Editor editor = preferences.edit()
            .putString(CART, imported.toString())
            .putBoolean("legacy_imported", true);
        // The legacy attempt is copied only when no attempt is stored yet. The text "null" counts
        // as absent. An invalid attempt returns false before commit, so the cart and flag are not
        // written either.
        if (!preferences.contains(PENDING) && pendingJson != null && !pendingJson.isEmpty() && !"null".equals(pendingJson)) {
          JSONObject source = new JSONObject(pendingJson);
          if (!validPending(source)) return false;
          editor.putString(PENDING, source.toString());
        }
        return editor.commit();
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * Read-only view with no catalog checks. Every saved row appears, even when its product is
   * missing, hidden or out of stock. A non-object row throws.
   */
  public JSONArray preview(JSONArray products) {
    synchronized (LOCK) {
      HashMap<String, JSONObject> byId = new HashMap<>();
      for (int index = 0; products != null && index < products.length(); index += 1) {
        JSONObject product = products.optJSONObject(index);
        // A later product with the same id replaces an earlier one.
        if (product != null) byId.put(product.optString("id"), product);
      }
      JSONArray selections = selections();
      JSONArray preview = new JSONArray();
      for (int index = 0; index < selections.length(); index += 1) {
        JSONObject selection = selections.optJSONObject(index);
        if (selection == null) {
          throw new IllegalStateException("تعذر قراءة السلة المحفوظة؛ لم تتغير محتوياتها.");
        }
        JSONObject product = byId.get(selection.optString("id"));
        // The saved id, size, choiceId and qty overwrite product fields of the same name.
        JSONObject entry = product == null ? new JSONObject() : copy(product);
        for (String name : new String[]{"id", "size", "choiceId", "qty"}) put(entry, name, selection.opt(name));
        JSONObject choice = product == null ? null : choice(product, selection.optString("choiceId"));
        String choiceId = selection.optString("choiceId");
        // Uses the matched choice's label first. Otherwise it takes the text after the 6-character
        // "color:" prefix, so "color:red" gives "red", and otherwise a fixed fallback label.
        put(entry, "selectedColor", choice != null ? choice.optString("label")
            : choiceId.startsWith("color:") ? choiceId.substring(6) : "كما في الاختيار المحفوظ");
        put(entry, "key", key(selection));
        preview.put(entry);
      }
      return preview;
    }
  }

  /**
   * Drops every row whose key equals targetKey. It writes only when at least one row matched, and
   * a non-object row throws before anything is written.
   */
  public boolean remove(String targetKey) {
    synchronized (LOCK) {
      JSONArray selections = selections();
      JSONArray remaining = new JSONArray();
      boolean removed = false;
      for (int index = 0; index < selections.length(); index += 1) {
        JSONObject selection = selections.optJSONObject(index);
        if (selection == null) {
          throw new IllegalStateException("تعذر قراءة السلة المحفوظة؛ لم تتغير محتوياتها.");
        }
        if (key(selection).equals(targetKey)) removed = true;
        else remaining.put(selection);
      }
      if (removed) writeSelections(remaining);
      return removed;
    }
  }

  /**
   * Writes back what restore keeps, so dropped lines and reduced quantities become permanent. The
   * returned Cart carries full product lines and the adjusted flag.
   */
  public Cart refresh(JSONArray products) {
    synchronized (LOCK) {
      NativeCatalogContract.requireProducts(products);
      Cart cart = restore(selections(), products);
      writeSelections(cart.items);
      return cart;
    }
  }

  /**
   * All or nothing: the request is appended to the normalized cart and both versions are restored.
   * The call succeeds only if the line grew by exactly the requested qty.
   */
  public boolean add(JSONObject requested, JSONArray products) {
    synchronized (LOCK) {
      NativeCatalogContract.requireProducts(products);
      Cart currentCart = restore(selections(), products);
      JSONArray proposed = savedSelections(currentCart.items);
      proposed.put(selection(requested));
      Cart nextCart = restore(proposed, products);
      // This equals the key of selection(requested), because both read the same id, size and
      // choiceId strings and key cleans the size.
      String targetKey = key(requested);
      int before = quantity(currentCart.items, targetKey);
      int after = quantity(nextCart.items, targetKey);
      // Example: a line at 98 plus a request for 3 is capped at 99 by restore. That is a growth of
      // 1, not 3, so the method returns false and writes nothing. Caps from stock, 50 lines, 18
      // products or 200 total fail the same way.
      if (after - before != requested.optInt("qty", 1)) return false;
      writeSelections(nextCart.items);
      return true;
    }
  }

  /**
   * Sets a line to an exact quantity, and quantity <= 0 removes it. Returns false when the key is
   * not saved or restore cannot keep the exact number. For example, with stock 4 a request for 6
   * is restored as 4, so nothing is written.
   */
  public boolean quantity(String targetKey, int quantity, JSONArray products) {
    synchronized (LOCK) {
      NativeCatalogContract.requireProducts(products);
      JSONArray saved = selections();
      JSONArray proposed = new JSONArray();
      boolean found = false;
      for (int index = 0; index < saved.length(); index += 1) {
        JSONObject selection = saved.optJSONObject(index);
        // Non-object rows are skipped, and so are dropped from what is written. remove and preview
        // throw on them instead.
        if (selection == null) continue;
        if (key(selection).equals(targetKey)) {
          found = true;
          if (quantity <= 0) continue;
          selection = copy(selection);
          put(selection, "qty", quantity);
        }
        proposed.put(selection);
      }
      if (!found) return false;
      Cart cart = restore(proposed, products);
      // Removal skips this check, since the target line is expected to be gone.
      if (quantity > 0 && quantity(cart.items, targetKey) != quantity) return false;
      // Writes the whole restored cart, so other lines are normalized against the catalog too.
      writeSelections(cart.items);
      return true;
    }
  }

  /**
   * Subtracts ordered quantities with no record of which order did so, so calling it twice
   * subtracts twice. confirmed performs the same subtraction guarded by an order id. The remaining
   * rows are written without catalog checks.
   */
  public void consume(JSONArray orderedItems) {
    synchronized (LOCK) {
      JSONArray saved = selections();
      JSONArray remaining = new JSONArray();
      HashMap<String, Integer> consumed = new HashMap<>();
      for (int index = 0; index < orderedItems.length(); index += 1) {
        JSONObject item = orderedItems.optJSONObject(index);
        // A missing qty counts as 1, and repeated keys add up. Two ordered rows with the same key
        // and qty 1 and 2 consume 3.
        if (item != null) consumed.put(key(item), consumed.getOrDefault(key(item), 0) + item.optInt("qty", 1));
      }
      for (int index = 0; index < saved.length(); index += 1) {
        JSONObject item = saved.optJSONObject(index);
        if (item == null) continue;
        // Example: saved qty 5 with 3 consumed keeps 2. Consuming 5 or more drops the row.
        int quantity = item.optInt("qty") - consumed.getOrDefault(key(item), 0);
        if (quantity > 0) {
          // Mutating item is harmless because selections returned a freshly parsed array.
          put(item, "qty", quantity);
          remaining.put(item);
        }
      }
      writeSelections(remaining);
    }
  }

  /**
   * Idempotent per order id. A repeated id returns before the cart is touched, so one order never
   * subtracts twice.
   */
  public void confirmed(String id, JSONArray orderedItems) {
    synchronized (LOCK) {
      JSONArray confirmed;
      try {
        // The "confirmed" log holds at most 50 order ids.
        confirmed = new JSONArray(preferences.getString("confirmed", "[]"));
      } catch (JSONException error) {
        throw new IllegalStateException("تعذر قراءة سجل تأكيد الطلب على الجهاز.", error);
      }
      for (int index = 0; index < confirmed.length(); index += 1) {
        if (id.equals(confirmed.optString(index))) return;
      }
      JSONArray saved = selections();
      JSONArray remaining = new JSONArray();
      HashMap<String, Integer> consumed = new HashMap<>();
      for (int index = 0; index < orderedItems.length(); index += 1) {
        JSONObject item = orderedItems.optJSONObject(index);
        if (item != null) consumed.put(key(item), consumed.getOrDefault(key(item), 0) + item.optInt("qty", 1));
      }
      for (int index = 0; index < saved.length(); index += 1) {
        JSONObject item = saved.optJSONObject(index);
        if (item == null) continue;
        int quantity = item.optInt("qty") - consumed.getOrDefault(key(item), 0);
        if (quantity > 0) {
          put(item, "qty", quantity);
          remaining.put(item);
        }
      }
      JSONArray ids = new JSONArray();
      // Keeps the newest 49 ids and then appends this one. With 50 stored, indices 1 to 49 survive
      // and the oldest is dropped.
      for (int index = Math.max(0, confirmed.length() - 49); index < confirmed.length(); index += 1) {
        ids.put(confirmed.optString(index));
      }
      ids.put(id);
      // A single commit, so the cart, the id log and the pending removal are stored together or
      // not at all.
      SharedPreferences.Editor editor = preferences.edit()
          .putString(CART, savedSelections(remaining).toString())
          .putString("confirmed", ids.toString());
      // pending throws on a corrupt record before the commit, so nothing is written in that case.
      JSONObject pending = pending();
      // Only the attempt with this id is cleared; an attempt for a different id stays.
      if (pending != null && id.equals(pending.optString("id"))) editor.remove(PENDING);
      if (!editor.commit()) {
        throw new IllegalStateException(
            "تم تسجيل الطلب، لكن تعذر تحديث السلة على الجهاز. لا تعيدي إرسال القطع نفسها.");
      }
    }
  }

  /**
   * Strips lines to the saved four fields before storing. It throws when the commit fails, and
   * callers must hold LOCK.
   */
  private void writeSelections(JSONArray items) {
    if (preferences.edit().putString(CART, savedSelections(items).toString()).commit()) return;
    throw new IllegalStateException("تعذر حفظ السلة على الجهاز. حاولي مجددًا.");
  }

  /**
   * Pure and unlocked: it never reads or writes preferences. A row is kept only if its product is
   * visible and not a "demo-" product, its choice and size exist, and its quantity is whole.
   * Quantities are then capped by stock, 99 per line, 200 in total, 50 lines and 18 distinct
   * products.
   */
  public static Cart restore(JSONArray selections, JSONArray products) {
    LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
    LinkedHashMap<String, JSONObject> restored = new LinkedHashMap<>();
    HashMap<String, Integer> productUsage = new HashMap<>();
    int totalQuantity = 0;
    boolean adjusted = false;
    // A later product with the same id overwrites an earlier one.
    for (int index = 0; products != null && index < products.length(); index += 1) {
      JSONObject product = products.optJSONObject(index);
      if (product != null) byId.put(product.optString("id"), product);
    }
    if (selections == null) return new Cart(new JSONArray(), false);
    // Only the first 100 rows are read. Extra rows set adjusted in the returned Cart.
    for (int index = 0; index < Math.min(selections.length(), 100); index += 1) {
      JSONObject selected = selections.optJSONObject(index);
      JSONObject product = selected == null ? null : byId.get(selected.optString("id"));
      String size = selected == null ? "" : clean(selected.optString("size", ""));
      JSONObject choice = product == null ? null : choice(product, selected.optString("choiceId", ""));
      // The range checks below are written as negations, so a NaN quantity passes them; the
      // whole-number check then drops it.
      double requested = selected == null ? 0 : selected.optDouble("qty", 0);
      // Lines without a visible product, a known choice and size, or a whole positive quantity are dropped.
      boolean keepable = product != null && !product.optBoolean("hidden", false)
          && !product.optString("id").startsWith("demo-")
          && choice != null && sizes(product).contains(size)
          && !(requested < 1) && !(requested > 2_147_483_647.0) && requested == Math.floor(requested);
      if (!keepable) {
        adjusted = true;
        continue;
      }
      // The choice id matched exactly and key cleans the size, so this equals the key of the line
      // built below.
      String key = key(selected);
      JSONObject existing = restored.get(key);
      int currentLineQuantity = existing == null ? 0 : existing.optInt("qty");
      String productId = product.optString("id");
      // A new key is refused once 50 lines exist, while an existing line may still grow.
      if (existing == null && restored.size() >= 50) {
        adjusted = true;
        continue;
      }
      // A new product is refused once 18 distinct products are in use.
      if (!productUsage.containsKey(productId) && productUsage.size() >= 18) {
        adjusted = true;
        continue;
      }
      // Stock is shared across all lines of a product. With stock 5, row M qty 3 keeps 3, then row
      // L qty 4 keeps min(4, 5−3) = 2 and sets adjusted. A missing stock reads as 0 and drops the
      // line.
      int keptQuantity = (int) requested;
      int productRemaining = Math.max(0, product.optInt("stock", 0) - productUsage.getOrDefault(productId, 0));
      keptQuantity = Math.min(keptQuantity, productRemaining);
      keptQuantity = Math.min(keptQuantity, 99 - currentLineQuantity);
      keptQuantity = Math.min(keptQuantity, 200 - totalQuantity);
      if (keptQuantity != requested) adjusted = true;
      // A zero result after the caps already set adjusted, because requested was at least 1.
      if (keptQuantity <= 0) continue;
      if (existing != null) {
        // Rows repeating a key merge into one line by mutating the stored item.
        put(existing, "qty", currentLineQuantity + keptQuantity);
      } else {
        // The new line is a copy of the product plus the chosen size, choice, quantity, key,
        // colour label and image.
        JSONObject cartItem = copy(product);
        put(cartItem, "size", size);
        put(cartItem, "choiceId", choice.optString("id"));
        put(cartItem, "qty", keptQuantity);
        put(cartItem, "key", key);
        put(cartItem, "selectedColor", choice.optString("label"));
        put(cartItem, "selectedImage", choice.optString("image"));
        restored.put(key, cartItem);
      }
      totalQuantity += keptQuantity;
      productUsage.put(productId, productUsage.getOrDefault(productId, 0) + keptQuantity);
    }
    JSONArray items = new JSONArray();
    for (JSONObject item : restored.values()) items.put(item);
    // adjusted is also true when rows past the 100th were ignored.
    return new Cart(items, adjusted || selections.length() > 100);
  }

  /**
   * Allows one stored attempt at a time. Its kind tells the caller whether to send with the
   * returned id ("ready"), whether the order differs from the stored attempt ("changed"), or
   * whether the stored attempt ran out ("expired").
   */
  public Attempt prepare(JSONObject order) {
    synchronized (LOCK) {
      JSONObject pending = pending();
      long now = System.currentTimeMillis();
      String fingerprint = fingerprint(order);
      if (pending != null) {
        // A createdAt more than 60 seconds ahead of the clock also counts as expired.
        boolean expired = pending.optBoolean("expired") || now - pending.optLong("createdAt") >= MAX_AGE
            || pending.optLong("createdAt") > now + 60_000L;
        if (expired) {
          // The marker keeps only the id and the expired flag, which validPending accepts. Every
          // later prepare returns "expired" with the same id until settle(id) removes it.
          JSONObject expiredMarker = new JSONObject();
          put(expiredMarker, "version", 1);
          put(expiredMarker, "id", pending.optString("id"));
          put(expiredMarker, "expired", true);
          persistPending(expiredMarker);
          return new Attempt("expired", pending.optString("id"), false);
        }
        // Reports the existing id and leaves the record as it is, so no new id is issued until the
        // old attempt is settled.
        if (!fingerprint.equals(pending.optString("fingerprint"))) {
          return new Attempt("changed", pending.optString("id"), false);
        }
        return new Attempt("ready", pending.optString("id"), false);
      }
      // Persisted before returning, so the id survives a restart before sending. UUID.randomUUID
      // gives version 4, which validPending's pattern requires.
      JSONObject nextPending = new JSONObject();
      put(nextPending, "version", 1);
      put(nextPending, "id", UUID.randomUUID().toString());
      put(nextPending, "fingerprint", fingerprint);
      put(nextPending, "createdAt", now);
      persistPending(nextPending);
      return new Attempt("ready", nextPending.optString("id"), true);
    }
  }

  /**
   * Checks presence only, so an expired marker or an unreadable record also counts.
   */
  public boolean hasPending() {
    synchronized (LOCK) {
      return preferences.contains(PENDING);
    }
  }

  /**
   * Removes the attempt only when its id matches. A mismatch or a missing attempt changes nothing,
   * and a corrupt record throws through pending.
   */
  public void settle(String id) {
    synchronized (LOCK) {
      JSONObject pending = pending();
      if (pending != null && pending.optString("id").equals(id)
          && !preferences.edit().remove(PENDING).commit()) {
        throw new IllegalStateException("تم تسجيل النتيجة، لكن تعذر مسح محاولة الطلب من الجهاز.");
      }
    }
  }

  /**
   * Returns null only when no attempt is stored. An invalid or unparseable record throws, so
   * prepare cannot silently start a fresh attempt over one it cannot read.
   */
  private JSONObject pending() {
    String raw = preferences.getString(PENDING, null);
    if (raw == null) return null;
    try {
      JSONObject pending = new JSONObject(raw);
      if (validPending(pending)) return pending;
    } catch (Exception ignored) {
      // Unparseable records are reported by the exception below.
    }
    throw new IllegalStateException("تعذر قراءة محاولة الطلب السابقة. راجعي طلباتكِ قبل إرسال طلب آخر.");
  }

  private void persistPending(JSONObject pending) {
    if (!preferences.edit().putString(PENDING, pending.toString()).commit()) {
      throw new IllegalStateException("تعذر حفظ رقم محاولة الطلب بأمان. لم نرسل الطلب؛ حاولي مجددًا.");
    }
  }

  /**
   * && binds tighter than ||. The check needs version 1, a version-4 UUID id, and either the
   * expired flag or a 64-digit lowercase hex fingerprint with createdAt ≥ 0. A missing createdAt
   * defaults to −1 and fails.
   */
  private static boolean validPending(JSONObject pending) {
    return pending.optInt("version") == 1
        && pending.optString("id").matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        && (pending.optBoolean("expired")
            || pending.optString("fingerprint").matches("[0-9a-f]{64}")
            && pending.optLong("createdAt", -1) >= 0);
  }

  /**
   * Hashes the customer fields and the item rows into 64 lowercase hex digits with SHA-256. Items
   * are sorted first, so two orders listing the same items in different order get the same
   * fingerprint.
   */
  static String fingerprint(JSONObject order) {
    try {
      ArrayList<String> items = new ArrayList<>();
      JSONArray source = order.optJSONArray("items");
      for (int index = 0; source != null && index < source.length(); index += 1) {
        // A non-object item throws, which surfaces as the IllegalStateException below.
        JSONObject item = source.getJSONObject(index);
        JSONArray row = new JSONArray();
        for (String field : new String[]{"id", "size", "choiceId", "qty", "priceTry", "priceSyp", "priceUsd"}) {
          row.put(item.opt(field));
        }
        items.add(row.toString());
      }
      // Sorting compares the serialized rows as text. Parsing them back nests real arrays in core
      // rather than quoted strings.
      Collections.sort(items);
      JSONArray sortedItems = new JSONArray();
      for (String item : items) sortedItems.put(new JSONArray(item));
      JSONArray core = new JSONArray();
      for (String field : new String[]{
          "customerName", "phone", "province", "address", "currency", "shippingCompany", "paymentMethod"
      }) {
        core.put(order.opt(field));
      }
      core.put(sortedItems);
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(core.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      // value & 0xff maps the signed byte to 0–255, and %02x writes two lowercase digits. 32 bytes
      // make the 64 characters that validPending expects.
      for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return result.toString();
    } catch (Exception error) {
      throw new IllegalStateException("تعذر تجهيز محاولة الطلب.", error);
    }
  }

  /**
   * Returns the distinct sizes a product can be ordered in, in their first order. restore only
   * keeps a saved size that appears here.
   */
  public static ArrayList<String> sizes(JSONObject product) {
    JSONArray raw = product.optJSONArray("sizes");
    if (raw == null) {
      try {
        // Sizes may also be stored as JSON array text, such as ["S","M"].
        raw = new JSONArray(product.optString("sizes", "[]"));
      } catch (Exception ignored) {
        // Unparseable sizes leave the product without sizes.
      }
    }
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (int index = 0; raw != null && index < raw.length(); index += 1) {
      Object value = raw.opt(index);
      if (!(value instanceof String) && !(value instanceof Number)) continue;
      String size = clean(String.valueOf(value));
      // The probe is used only for matching, while the cleaned original is what gets stored.
      // Lowercasing, dropping Arabic diacritics and tatweel, and unifying alef and ya forms lets
      // spelling variants hit the phrases below.
      String probe = size.toLowerCase(Locale.ROOT)
          .replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", "")
          .replaceAll("[أإآ]", "ا")
          .replace('ى', 'ي');
      // Rejects empty values, values with no letter or digit such as "-", and placeholder phrases.
      // The English ones match as whole words, for example "ask", "tbd", "n/a" and "all sizes".
      if (size.isEmpty() || !Pattern.compile("[\\p{L}\\p{N}]").matcher(probe).find()
          || Pattern.compile("استفس|استعلام|تواصل|اسال|اسالي|اختار|اختر|اختيار|يرجي|غير محدد|غير معروف|غير مؤكد|لم يحدد|لاحقا|حسب الطلب|حسب التوفر|عند الطلب|جميع (?:ال)?(?:مقاسات|قياسات)|كل (?:ال)?(?:مقاسات|قياسات)|\\b(?:ask|inquire|inquiry|contact|select|choose|unknown|unspecified|unconfirmed|pending|tbd|tbc|n/a|null|undefined|all sizes)\\b")
              .matcher(probe).find()) {
        continue;
      }
      result.add(size);
    }
    return new ArrayList<>(result);
  }

  /**
   * Choice ids are "color:<name>", "shown" or "image:<url>", and choice and restore compare saved
   * choiceIds against them.
   */
  public static JSONArray choices(JSONObject product) {
    LinkedHashSet<String> images = new LinkedHashSet<>();
    LinkedHashSet<String> colors = new LinkedHashSet<>();
    JSONArray rawImages = product.optJSONArray("images");
    // The imageUrl field is used only when the images list is missing or empty.
    if (rawImages != null && rawImages.length() > 0) {
      for (int index = 0; index < rawImages.length(); index += 1) {
        String image = rawImages.optString(index, "");
        if (!image.isEmpty()) images.add(image);
      }
    } else if (!product.optString("imageUrl", "").isEmpty()) {
      images.add(product.optString("imageUrl"));
    }
    String color = product.optString("color", "").trim();
    // The whole colour field is ignored when it contains any of the listed phrases, and choices
    // then come from the images.
    if (!Pattern.compile("جميع|متعدد|حسب|كل الألوان|كل الالوان").matcher(color).find()) {
      // Splits on Latin or Arabic commas, slashes and newlines, so "red, blue/green" gives red,
      // blue and green.
      for (String value : color.split("[,،/\\n]+")) {
        if (!value.trim().isEmpty()) colors.add(value.trim());
      }
    }
    JSONArray choices = new JSONArray();
    String firstImage = images.isEmpty() ? "" : images.iterator().next();
    if (!colors.isEmpty()) {
      for (String value : colors) {
        // A single colour takes the first image, while with several colours each choice gets an
        // empty image.
        choices.put(choiceObject("color:" + value, value, colors.size() == 1 ? firstImage : ""));
      }
    } else if (images.size() <= 1) {
      choices.put(choiceObject("shown", "كما هو معروض", firstImage));
    } else {
      // Several images and no colours give one choice per image, labelled with numbers from 1.
      int index = 1;
      for (String image : images) {
        choices.put(choiceObject("image:" + image, "اللون في الصورة " + index++, image));
      }
    }
    return choices;
  }

  /**
   * Rebuilds the choice list on every call and compares ids exactly. A null result makes restore
   * drop the line.
   */
  public static JSONObject choice(JSONObject product, String id) {
    JSONArray choices = choices(product);
    for (int index = 0; index < choices.length(); index += 1) {
      JSONObject choice = choices.optJSONObject(index);
      if (choice.optString("id").equals(id)) return choice;
    }
    return null;
  }

  private static JSONObject choiceObject(String id, String label, String image) {
    JSONObject choice = new JSONObject();
    put(choice, "id", id);
    put(choice, "label", label);
    put(choice, "image", image);
    return choice;
  }

  /**
   * Example: USD lines at 10 × 2 and 5 × 1 give 25. A single line with a missing, zero, negative
   * or non-finite price makes the whole total 0, as does an unknown currency.
   */
  public static double total(JSONArray items, String currency) {
    String field = priceField(currency);
    if (field == null || items.length() == 0) return 0;
    double total = 0;
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index);
      double price = item == null ? 0 : item.optDouble(field, 0);
      if (!Double.isFinite(price) || price <= 0) return 0;
      total += price * item.optInt("qty", 1);
    }
    return total;
  }

  /**
   * Only the exact uppercase codes TRY, SYP and USD map to a field. Anything else returns null,
   * which total turns into 0.
   */
  public static String priceField(String currency) {
    if ("TRY".equals(currency)) return "priceTry";
    if ("SYP".equals(currency)) return "priceSyp";
    if ("USD".equals(currency)) return "priceUsd";
    return null;
  }

  /**
   * Any other currency, null included, shows "$".
   */
  public static String symbol(String currency) {
    if ("TRY".equals(currency)) return "ل.ت";
    if ("SYP".equals(currency)) return "ل.س";
    return "$";
  }

  /**
   * Builds JSON array text, such as ["p1","M","color:red"], so no separator character inside a
   * value can make two different lines share a key. Sizes that differ only in spacing do share
   * one.
   */
  public static String key(JSONObject item) {
    return new JSONArray().put(item.optString("id")).put(clean(item.optString("size"))).put(item.optString("choiceId")).toString();
  }

  /**
   * Missing text fields become "", and a missing qty becomes 1. optInt truncates a fractional qty.
   */
  public static JSONObject selection(JSONObject item) {
    JSONObject selection = new JSONObject();
    for (String field : new String[]{"id", "size", "choiceId"}) {
      put(selection, field, item.optString(field, ""));
    }
    put(selection, "qty", item.optInt("qty", 1));
    return selection;
  }

  /**
   * Non-object rows are skipped.
   */
  static JSONArray savedSelections(JSONArray items) {
    JSONArray selections = new JSONArray();
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index);
      if (item != null) selections.put(selection(item));
    }
    return selections;
  }

  /**
   * Adds the qty of every row with this key, and returns 0 when none match.
   */
  private static int quantity(JSONArray items, String targetKey) {
    int quantity = 0;
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index);
      if (item != null && key(item).equals(targetKey)) quantity += item.optInt("qty");
    }
    return quantity;
  }

  /**
   * Trims and collapses each run of whitespace to one space, so "  X   L " becomes "X L".
   */
  static String clean(String value) { return value.trim().replaceAll("\\s+", " "); }

  /**
   * Deep copy through the JSON text, so changes to the copy never reach the source. The checked
   * exception is rethrown unchecked.
   */
  static JSONObject copy(JSONObject value) {
    try { return new JSONObject(value.toString()); } catch (JSONException error) { throw new IllegalArgumentException(error); }
  }

  /**
   * Rethrows the checked JSONException unchecked; org.json raises it for NaN or infinite numbers.
   */
  static void put(JSONObject object, String name, Object value) {
    try { object.put(name, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
  }

  /**
   * items holds full product copies with the selection fields added. adjusted is true when restore
   * dropped rows or lowered any quantity.
   */
  public static final class Cart {
    public final JSONArray items;
    public final boolean adjusted;
    Cart(JSONArray items, boolean adjusted) { this.items = items; this.adjusted = adjusted; }
  }

  /**
   * kind is "ready", "changed" or "expired". firstAttempt is true only when prepare has just
   * created the id.
   */
  public static final class Attempt {
    public final String kind;
    public final String id;
    public final boolean firstAttempt;
    Attempt(String kind, String id, boolean firstAttempt) {
      this.kind = kind;
      this.id = id;
      this.firstAttempt = firstAttempt;
    }
  }
}
