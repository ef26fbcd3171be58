/*
 * Exercises NativeChatPolicy.Pending.valid and NativeChatDraftStore directly under a bare
 * Application, without a screen. Pending records come from one helper with a fixed message and
 * name; drafts come from another with a chosen version and expiry.
 */
package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat's pending-message and draft rules that the screen tests never reach (expiry, version, prefix). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Test public void pendingMessageExpiresAfterADayAndNeedsCanonicalFields() {
        long now = System.currentTimeMillis();
        String product = "https://store.example/product/dress-rose-midi", nonce = NativeChatPolicy.nonce();
        // A record created exactly one day ago is still valid.
        assertTrue(pending(product, nonce, now - DAY).valid(now, false));
        // One millisecond older fails unless the second argument is true.
        assertFalse(pending(product, nonce, now - DAY - 1).valid(now, false));
        assertTrue(pending(product, nonce, now - DAY - 1).valid(now, true));
        // A creation time after now fails even with the second argument true.
        assertFalse(pending(product, nonce, now + 1).valid(now, true));
        // Adding a query string to the product link makes the record invalid.
        assertFalse(pending(product + "?utm=1", nonce, now).valid(now, false));
        // An empty product link with an upper-cased nonce is refused.
        assertFalse(pending("", nonce.toUpperCase(), now).valid(now, false));
    }

    @Test public void draftsReadOnlyLiveVersionOneAndClearByPrefix() throws Exception {
        NativeChatDraftStore drafts = new NativeChatDraftStore(RuntimeEnvironment.getApplication());
        long later = System.currentTimeMillis() + 60_000;
        assertTrue(drafts.write("customer:a", draft(1, later)));
        // Neither of the next two writes is checked, since their drafts are expected to read back
        // as null anyway.
        drafts.write("customer:b", draft(2, later));
        drafts.write("customer:c", draft(1, System.currentTimeMillis() - 1));
        assertEquals("مسودة", drafts.read("customer:a").getString("body"));
        // Version 2 is refused on read.
        assertNull(drafts.read("customer:b"));
        // A draft whose expiry is one millisecond in the past reads as null.
        assertNull(drafts.read("customer:c"));

        drafts.write("customer:b", draft(1, later));
        drafts.write("admin:x", draft(1, later));
        // Removes the keys under the prefix but keeps the one named, so only "customer:b" goes.
        drafts.clearPrefix("customer:", "customer:a");
        assertNotNull(drafts.read("customer:a"));
        assertNull(drafts.read("customer:b"));
        // With an empty key to keep, every "customer:" draft goes, while "admin:x" stays.
        drafts.clearPrefix("customer:", "");
        assertNull(drafts.read("customer:a"));
        assertNotNull(drafts.read("admin:x"));
    }

    private static NativeChatPolicy.Pending pending(String product, String nonce, long created) {
        return new NativeChatPolicy.Pending("هل يتوفر المقاس M؟", "سلمى", product, nonce, created);
    }

    private static JSONObject draft(int version, long expiresAt) throws Exception {
        return new JSONObject().put("version", version).put("expiresAt", expiresAt).put("body", "مسودة");
    }
}
