package com.melrivo.store;

import org.json.JSONArray;
import org.json.JSONObject;

/** The product list of a GET /api/products answer, as the catalog, picker and cart read it. */
final class NativeCatalogContract {
    private NativeCatalogContract() {}

    /**
     * Returns the "products" array, or null for a null answer, a missing array or any entry that
     * is not an object with an id. An empty list is usable.
     */
    static JSONArray products(JSONObject answer) {
        JSONArray products = answer == null ? null : answer.optJSONArray("products");
        return usable(products) ? products : null;
    }

    /** The cache holds the raw answer body, so it is read the same way. */
    static JSONArray cachedProducts(JSONObject cached) {
        return products(cached);
    }

    static void requireProducts(JSONArray products) {
        if (!usable(products)) throw new IllegalStateException("تعذر قراءة قائمة المنتجات الحالية؛ لم تتغير السلة.");
    }

    private static boolean usable(JSONArray products) {
        if (products == null) return false;
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product == null || product.optString("id").isEmpty()) return false;
        }
        return true;
    }
}
