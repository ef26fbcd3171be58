/*
 * Turns one Set-Cookie value into a fixed name, value, path and absolute expiry, returning null
 * for anything outside a strict subset. It also decides which stored cookie paths apply to a
 * request path.
 */
package com.melrivo.store;

import java.net.HttpCookie;
import java.util.List;

final class DemoCookiePolicy {
    static final long MAX_LIFETIME_MS = 30L * 24L * 60L * 60L * 1000L;

    final String name;
    final String value;
    final String path;
    final long expiresAt;

    private DemoCookiePolicy(String name, String value, String path, long expiresAt) {
        this.name = name;
        this.value = value;
        this.path = path;
        this.expiresAt = expiresAt;
    }

    static DemoCookiePolicy parse(String header, long now) {
        // Rejects null, headers over 8192 characters, a negative clock and, in the loop, any
        // control character including DEL.
        if (header == null || header.length() > 8192 || now < 0) return null;
        for (int i = 0; i < header.length(); i++) {
            char character = header.charAt(i);
            if (character < 0x20 || character == 0x7f) return null;
        }
        List<HttpCookie> cookies;
        try {
            cookies = HttpCookie.parse(header);
        } catch (Exception error) {
            return null;
        }
        // A header that yields several cookies is refused rather than partly stored.
        if (cookies.size() != 1) return null;
        HttpCookie cookie = cookies.get(0);
        String name = cookie.getName();
        String value = cookie.getValue();
        String path = cookie.getPath();
        if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                || value == null || !value.matches("[^;\\s]*")) return null;
        // A missing, relative or backslash-containing path becomes "/".
        if (path == null || path.isEmpty() || !path.startsWith("/") || path.contains("\\")) path = "/";
        // Max-Age 0 expires the cookie at once; a session cookie lives one day; others are capped at 30 days.
        long maxAge = cookie.getMaxAge();
        // For example, Max-Age 3600 gives now + 3,600,000 ms, and Max-Age 10,000,000 s is clipped
        // to 2,592,000 s.
        long expiresAt = maxAge == 0 ? 0 : maxAge < 0 ? now + 24L * 60L * 60L * 1000L
                : now + Math.min(maxAge, 30L * 24L * 60L * 60L) * 1000L;
        return new DemoCookiePolicy(name, value, path, expiresAt);
    }

    /**
     * A match is either exact or a prefix that ends in "/" or is followed by "/". So "/api"
     * matches "/api/x" but not "/apix", and "/api/" matches "/api/x".
     */
    static boolean pathMatches(String requestPath, String cookiePath) {
        return requestPath != null && cookiePath != null
                && (requestPath.equals(cookiePath) || requestPath.startsWith(cookiePath)
                && (cookiePath.endsWith("/")
                || requestPath.length() > cookiePath.length()
                && requestPath.charAt(cookiePath.length()) == '/'));
    }
}
