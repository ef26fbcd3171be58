package com.melrivo.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Chat drafts in a private SharedPreferences file, one JSON string per key ("customer:" + scope).
 * Writes use commit, so a true result means the draft is on disk.
 */
final class NativeChatDraftStore {
    private static final String PREFERENCES = "native-chat-drafts-v1";
    private final SharedPreferences preferences;

    NativeChatDraftStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    boolean write(String key, JSONObject draft) {
        return preferences.edit().putString(key, draft.toString()).commit();
    }

    /** Null when the draft is absent, unreadable, not version 1 or past its expiresAt. */
    JSONObject read(String key) {
        try {
            String stored = preferences.getString(key, null);
            if (stored == null) return null;
            JSONObject draft = new JSONObject(stored);
            if (draft.optInt("version") != 1 || draft.optLong("expiresAt") <= System.currentTimeMillis()) return null;
            return draft;
        } catch (Exception ignored) {
            return null;
        }
    }

    void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    /** Removes every key starting with prefix except keepKey; "" keeps none. */
    void clearPrefix(String prefix, String keepKey) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix) && !key.equals(keepKey)) editor.remove(key);
        }
        editor.commit();
    }

    /** True when a live customer draft still holds a message whose delivery was never confirmed. */
    boolean hasUnresolved() {
        for (String key : preferences.getAll().keySet()) {
            JSONObject draft = key.startsWith("customer:") ? read(key) : null;
            if (draft != null && draft.optJSONObject("pending") != null) return true;
        }
        return false;
    }
}
