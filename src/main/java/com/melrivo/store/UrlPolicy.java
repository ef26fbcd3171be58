/*
 * Classifies URL strings for navigation and sharing. Every check re-parses the input through one
 * strict parser and layers rules on top, so the store, wallet, home and product checks all need a
 * safe HTTPS URL whose lowercased host AppEnvironment.policy() accepts. Product links are rebuilt
 * on the single origin in HOME, and other schemes open externally only in narrow shapes. The
 * update check returns false whenever AppEnvironment.isDemo() is true.
 */
package com.melrivo.store;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Navigation security and URL helpers. */
public final class UrlPolicy {
    public static final String HOME = AppEnvironment.storeOrigin() + "/";
    /**
     * Returns null instead of throwing for null, empty or over-4096-character input, for any
     * space, control character, DEL or backslash, and for text that java.net.URI rejects.
     */
    private static URI parse(String input) {
        if (input == null || input.isEmpty() || input.length() > 4096) return null;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c <= 0x20 || c == 0x7f || c == '\\') return null;
        }
        try { return new URI(input); } catch (URISyntaxException ignored) { return null; }
    }

    /**
     * Needs an https scheme in any letter case and a server host. URI leaves the host null when
     * the authority is not a valid server name. It also needs no user-info part and either the
     * default port or an explicit 443.
     */
    public static boolean isSafeHttps(String value) {
        URI uri = parse(value);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Accepts only paths like /releases/store-42.apk, with 1 to 10 digits and no query or
     * fragment. parse cannot return null here because isSafeHttps already parsed the same string.
     */
    public static boolean isUpdateUrl(String value) {
        if (AppEnvironment.isDemo()) return false;
        if (!isSafeHttps(value)) return false;
        URI uri = parse(value);
        return "updates.example".equalsIgnoreCase(uri.getHost())
                && uri.getRawPath() != null
                && uri.getRawPath().matches("/releases/store-[0-9]{1,10}\\.apk")
                && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    public static boolean isStoreUrl(String value) {
        if (!isSafeHttps(value)) return false;
        String host = parse(value).getHost().toLowerCase(Locale.ROOT);
        return AppEnvironment.policy().storeHost(host);
    }

    public static boolean isWalletUrl(String value) {
        if (!isStoreUrl(value)) return false;
        String path = parse(value).getRawPath();
        return "/wallet".equals(path) || "/wallet/".equals(path);
    }

    public static boolean isPlainStoreHome(String value) {
        if (!isStoreUrl(value)) return false;
        URI uri = parse(value);
        String path = uri.getRawPath();
        return (path == null || path.isEmpty() || path.equals("/"))
                && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    /**
     * Example: a store URL with path /product/abc_1/ matches, loses its trailing slash and becomes
     * the HOME origin plus /product/abc_1. The input's own host, query and fragment are dropped.
     */
    public static String productUrl(String value) {
        if (!isStoreUrl(value)) return null;
        String path = parse(value).getRawPath();
        if (path == null || !path.matches("/product/[A-Za-z0-9_-]{1,160}/?")) return null;
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return HOME.substring(0, HOME.length() - 1) + path;
    }

    public static String shareUrl(String value) {
        String product = productUrl(value);
        return product == null ? HOME : product;
    }

    /**
     * Safe HTTPS always qualifies. tel and sms need 3 to 40 digits, plus signs, dots, dashes or
     * parentheses. mailto is refused if it holds an encoded CR or LF (%0a or %0d in either case).
     * whatsapp must name host send, with no user-info or port.
     */
    public static boolean canOpenExternally(String value) {
        if (isSafeHttps(value)) return true;
        URI uri = parse(value);
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String payload = uri.getRawSchemeSpecificPart();
        if (payload == null || payload.isEmpty()) return false;
        if (scheme.equals("tel")) return payload.matches("[+0-9().-]{3,40}");
        if (scheme.equals("mailto")) return !payload.toLowerCase(Locale.ROOT).matches(".*%0[ad].*");
        if (scheme.equals("sms")) return payload.matches("[+0-9().-]{3,40}");
        if (scheme.equals("whatsapp")) return "send".equalsIgnoreCase(uri.getHost())
                && uri.getRawUserInfo() == null && uri.getPort() == -1;
        return false;
    }

    /**
     * Runs canOpenExternally first, so wa.me and api.whatsapp.com links must already pass
     * isSafeHttps.
     */
    public static boolean isWhatsAppUrl(String value) {
        if (!canOpenExternally(value)) return false;
        URI uri = parse(value);
        if ("whatsapp".equalsIgnoreCase(uri.getScheme())) return true;
        String host = uri.getHost();
        return host != null && ("wa.me".equalsIgnoreCase(host) || "api.whatsapp.com".equalsIgnoreCase(host));
    }

    public static String destinationLabel(String value) {
        URI uri = parse(value);
        if (uri == null) return "";
        return uri.getHost() != null ? uri.getHost() : String.valueOf(uri.getScheme());
    }

    private UrlPolicy() {}
}
