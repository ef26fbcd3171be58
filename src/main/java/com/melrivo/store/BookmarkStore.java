/*
 * Stores bookmarks as one JSON array string under "items" in private shared preferences, and keeps
 * a list and a URL set parsed from the last string it read. Every read goes through refreshCache,
 * which parses again only when the stored string has changed. Each change rebuilds the full list
 * and writes the whole array back, and the cache catches up on the next read. Every URL passes
 * through UrlPolicy.productUrl before it is stored or compared, and entries it rejects are
 * dropped.
 */
package com.melrivo.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BookmarkStore {
    final static class Item { final String title; final String url; Item(String title, String url) { this.title = title; this.url = url; } }
    private final SharedPreferences preferences;
    private final java.util.List<Item> cachedItems = new java.util.ArrayList<>();
    private final java.util.Set<String> cachedUrls = new java.util.HashSet<>();
    private String cachedJson;

    BookmarkStore(Context context) {
        preferences = context.getSharedPreferences("local_favorites", Context.MODE_PRIVATE);
    }

    private void refreshCache() {
        String json = preferences.getString("items", "[]");
        // On the first call cachedJson is null, so the stored string is always parsed once.
        if (json.equals(cachedJson)) return;
        cachedItems.clear(); cachedUrls.clear();
        try {
            JSONArray array = new JSONArray(json);
            // Only the first 200 entries are read, and when two entries normalise to the same URL
            // only the first is kept, because cachedUrls.add returns false for the second.
            for (int i = 0; i < Math.min(array.length(), 200); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                String url = UrlPolicy.productUrl(object.optString("url"));
                if (url != null && cachedUrls.add(url)) cachedItems.add(new Item(object.optString("title", "دانتيل"), url));
            }
        } catch (JSONException ignored) {}
        // If the stored text is malformed, the JSONArray constructor throws before the loop runs,
        // so the cache stays empty; the string is still recorded so it is not parsed again.
        cachedJson = json;
    }

    /**
     * Returns a copy, so callers cannot change the cache.
     */
    java.util.List<Item> all() { refreshCache(); return new java.util.ArrayList<>(cachedItems); }

    void save(String title, String url) {
        String safeUrl = UrlPolicy.productUrl(url);
        if (safeUrl == null) return;
        // An existing bookmark is removed and then added again at index 0, which moves it to the
        // front.
        java.util.List<Item> items = all(); items.removeIf(item -> safeUrl.equals(item.url));
        String safeTitle = title == null || title.trim().isEmpty() ? "دانتيل" : title.trim();
        items.add(0, new Item(safeTitle.substring(0, Math.min(safeTitle.length(), 180)), safeUrl));
        // The newest 200 entries are kept, and the oldest ones beyond that are dropped.
        write(items.subList(0, Math.min(items.size(), 200)));
    }

    boolean contains(String url) {
        String safeUrl = UrlPolicy.productUrl(url);
        if (safeUrl == null) return false;
        refreshCache();
        return cachedUrls.contains(safeUrl);
    }

    void remove(String url) {
        String safeUrl = UrlPolicy.productUrl(url);
        // When safeUrl is null nothing matches, yet the list is still written back.
        java.util.List<Item> items = all(); items.removeIf(item -> item.url.equals(safeUrl)); write(items);
    }

    private void write(java.util.List<Item> items) {
        JSONArray array = new JSONArray();
        for (Item item : items) try { JSONObject object = new JSONObject(); object.put("title", item.title); object.put("url", item.url); array.put(object); } catch (JSONException ignored) {}
        // apply updates the in-memory preferences at once, so the next refreshCache sees the new
        // string.
        preferences.edit().putString("items", array.toString()).apply();
    }
}
