package com.melrivo.store;

/** Picks the device-session cookie out of the CookieManager string for the store origin. */
final class NotificationSessionPolicy {
    private static final String NAME = "melrivo_device";

    private NotificationSessionPolicy() {}

    /**
     * Returns "melrivo_device=<64 lowercase hex>" for the first such pair in raw, or null when raw
     * is null or holds none. Other cookies are never sent.
     */
    static String cookieHeader(String raw) {
        if (raw == null) return null;
        for (String part : raw.split(";")) {
            String pair = part.trim();
            if (pair.startsWith(NAME + "=") && pair.substring(NAME.length() + 1).matches("[a-f0-9]{64}")) return pair;
        }
        return null;
    }

    /** True only while the cookie now stored is still the one that was sent. */
    static boolean sameDevice(String expected, String currentRaw) {
        return expected != null && expected.equals(cookieHeader(currentRaw));
    }
}
