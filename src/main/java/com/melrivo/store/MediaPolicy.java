/*
 * Turns a media URL or a root-relative path into an absolute HTTPS URL on an allowed store host,
 * or returns null. Raw control characters, backslashes, user info, fragments, non-443 ports and
 * empty paths are all rejected, as are control bytes hidden behind repeated percent-encoding.
 */
package com.melrivo.store;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class MediaPolicy {
    /**
     * Read once when the class loads, so later changes to the store origin are not picked up.
     */
    private static final String ORIGIN = AppEnvironment.storeOrigin();

    private MediaPolicy() {}

    public static String resolve(String value) {
        if (!AppEnvironment.operational()) return null;
        if (value == null || value.isEmpty() || value.length() > 4096) return null;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character <= 0x20 || character == 0x7F || character == '\\') return null;
        }
        // Scheme-relative "//host" values are rejected before the root-relative "/" check, which
        // would otherwise glue them onto the origin.
        if (value.startsWith("//")) return null;
        String candidate = value.startsWith("/") ? ORIGIN + value : value;
        try {
            URI uri = new URI(candidate);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null ||
                    uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            host = host.toLowerCase(Locale.ROOT);
            if (!AppEnvironment.policy().storeHost(host)) return null;
            String path = uri.getRawPath();
            if (path == null || path.isEmpty() || path.equals("/")) return null;
            if (containsEncodedControl(path) || containsEncodedControl(uri.getRawQuery())) return null;
            return uri.toASCIIString();
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Decodes up to five times. For example, "%2500" decodes to "%00" on the first pass, and the
     * second pass finds byte 0x00 and returns true.
     */
    private static boolean containsEncodedControl(String value) {
        if (value == null) return false;
        String current = value;
        for (int pass = 0; pass < 5; pass++) {
            StringBuilder decoded = new StringBuilder(current.length());
            boolean changed = false;
            for (int index = 0; index < current.length(); index++) {
                char character = current.charAt(index);
                if (character != '%' || index + 2 >= current.length()) {
                    decoded.append(character);
                    continue;
                }
                int high = Character.digit(current.charAt(index + 1), 16);
                int low = Character.digit(current.charAt(index + 2), 16);
                if (high < 0 || low < 0) {
                    decoded.append(character);
                    continue;
                }
                int byteValue = (high << 4) | low;
                if (byteValue < 0x20 || byteValue == 0x7F || byteValue == '\\') return true;
                decoded.append((char) byteValue);
                index += 2;
                changed = true;
            }
            if (!changed) return false;
            current = decoded.toString();
        }
        // Input that still changes after five passes counts as encoded only if a '%' remains.
        return current.indexOf('%') >= 0;
    }
}
