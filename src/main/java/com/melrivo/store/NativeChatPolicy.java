package com.melrivo.store;

import java.util.UUID;

/** Field rules for the customer chat and its pending (unconfirmed) message. */
final class NativeChatPolicy {
    /** A pending message may be resent for one day after it was first written. */
    private static final long PENDING_AGE = 24L * 60L * 60L * 1000L;

    private NativeChatPolicy() {}

    /** Null is refused, "" means no product, anything else must already be the canonical product URL. */
    static boolean validProduct(String value) {
        if (value == null) return false;
        return value.isEmpty() || value.equals(UrlPolicy.productUrl(value));
    }

    /** The server's draftScope: 32 lowercase hex characters. */
    static boolean validScope(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    static boolean validBody(String value) {
        return value != null && value.trim().length() >= 1 && value.trim().length() <= 2000;
    }

    static boolean validName(String value) {
        return value != null && value.trim().length() >= 1 && value.trim().length() <= 80;
    }

    /** A fresh idempotency key; a resend reuses the pending message's key. */
    static String nonce() {
        return UUID.randomUUID().toString();
    }

    static final class Pending {
        final String body;
        final String name;
        final String product;
        final String nonce;
        /** Epoch milliseconds when the message was first written. */
        final long created;

        /** Only stores the values; valid() decides whether they can be sent. */
        Pending(String body, String name, String product, String nonce, long created) {
            this.body = body;
            this.name = name;
            this.product = product;
            this.nonce = nonce;
            this.created = created;
        }

        /**
         * False for an invalid field, a created time in the future or, unless allowExpired, a
         * message more than 24 hours old.
         */
        boolean valid(long now, boolean allowExpired) {
            return validBody(body) && validName(name) && validProduct(product)
                    && nonce != null && nonce.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                    && created <= now && (allowExpired || now - created <= PENDING_AGE);
        }
    }
}
