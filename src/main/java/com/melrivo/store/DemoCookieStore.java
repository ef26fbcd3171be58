/*
 * Keeps demo cookies per host as a JSON array in private preferences, but only for https URLs
 * whose host the environment policy accepts while the app is in demo mode and operational. header
 * builds the Cookie request value, and record merges Set-Cookie values into the store. Both run
 * under one static lock, so no read-modify-write of a host's rows interleaves with another.
 */
package com.melrivo.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoCookieStore {
    private static final Object LOCK = new Object();
    private static SharedPreferences preferences(android.content.Context context) {
        return context.getSharedPreferences("native-demo-host-cookies-v1", Context.MODE_PRIVATE);
    }

    /**
     * Gate for both entry points: header answers null and record throws when it fails.
     */
    private static boolean allowed(URL url) {
        return AppEnvironment.isDemo() && AppEnvironment.operational()
                && "https".equals(url.getProtocol())
                && AppEnvironment.policy().apiHost(url.getHost());
    }

    /**
     * Unreadable stored JSON is treated as no cookies instead of failing the request.
     */
    private static JSONArray rows(android.content.Context context, String host) {
        try {
            return new JSONArray(preferences(context).getString(host, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    static String header(android.content.Context context, URL url) {
        if (!allowed(url)) return null;
        synchronized (LOCK) {
            JSONArray rows = rows(context, url.getHost());
            StringBuilder header = new StringBuilder();
            long now = System.currentTimeMillis();
            // Reads at most 64 rows and skips expired ones. It rechecks name and value with the
            // rules parse uses, so no stored row can add a separator to the header.
            for (int i = 0; i < Math.min(rows.length(), 64); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || row.optLong("expiresAt") <= now) continue;
                String name = row.optString("name");
                String value = row.optString("value");
                String path = row.optString("path", "/");
                if (name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                        && value.matches("[^;\\s]*")
                        && DemoCookiePolicy.pathMatches(url.getPath(), path)) {
                    if (header.length() > 0) header.append("; ");
                    header.append(name).append('=').append(value);
                }
            }
            // Null rather than an empty string, so no Cookie header is sent.
            return header.length() == 0 ? null : header.toString();
        }
    }

    /**
     * Throws IllegalStateException when the URL is not allowed.
     */
    static void record(android.content.Context context, URL url, List<String> values) throws Exception {
        if (!allowed(url)) throw new IllegalStateException("Demo cookie origin refused");
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            JSONArray rows = rows(context, url.getHost());
            for (String value : values) {
                // Unparseable values are skipped, and the rest are applied in order, so a later
                // duplicate wins.
                DemoCookiePolicy cookie = DemoCookiePolicy.parse(value, now);
                if (cookie == null) continue;
                JSONArray replacement = new JSONArray();
                // Copies live rows except one with the same name and path, which the new cookie
                // replaces. An already-expired cookie, such as one with Max-Age 0, therefore only
                // deletes the old entry.
                for (int i = 0; i < Math.min(rows.length(), 64); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null && row.optLong("expiresAt") > now
                            && !(cookie.name.equals(row.optString("name"))
                            && cookie.path.equals(row.optString("path")))) {
                        replacement.put(row);
                    }
                }
                // When 64 rows remain after pruning, the new cookie is dropped.
                if (cookie.expiresAt > now && replacement.length() < 64) {
                    replacement.put(new JSONObject()
                            .put("name", cookie.name)
                            .put("value", cookie.value)
                            .put("path", cookie.path)
                            .put("expiresAt", cookie.expiresAt));
                }
                rows = replacement;
            }
            // commit writes synchronously, and a failure surfaces as IOException. The pruned list
            // is written even when no value parsed.
            if (!preferences(context).edit().putString(url.getHost(), rows.toString()).commit()) {
                throw new IOException("Demo session storage unavailable");
            }
        }
    }
}
