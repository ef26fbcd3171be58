/*
 * Builds and checks the endpoint policy for production or demo. Demo origins must pass strict
 * HTTPS origin validation and stay clear of production hosts. The resulting instance answers host,
 * storage-name and cookie questions.
 */
package com.melrivo.store;

import java.net.URI;
import java.util.Locale;

final class AppEnvironmentPolicy {
    static final String STORE = "https://store.example";
    static final String APP = "https://app-admin.example";
    final boolean demo;
    final String storeOrigin;
    final String appOrigin;

    private AppEnvironmentPolicy(boolean demo, String store, String app) {
        this.demo = demo; this.storeOrigin = store; this.appOrigin = app;
    }

    static AppEnvironmentPolicy production(boolean debug) {
        return new AppEnvironmentPolicy(false, debug ? "https://127.0.0.1" : STORE, debug ? "https://127.0.0.1" : APP);
    }

    static AppEnvironmentPolicy unavailableDemo() {
        return new AppEnvironmentPolicy(true, "https://demo-unavailable.invalid", "https://app-demo-unavailable.invalid");
    }

    static AppEnvironmentPolicy demo(String store, String app) {
        String exactStore = origin(store);
        String exactApp = origin(app);
        if (exactStore == null || exactApp == null || exactStore.equals(exactApp)
                || productionHost(host(exactStore)) || productionHost(host(exactApp))) {
            throw new IllegalArgumentException("Demo needs two distinct pinned HTTPS origins");
        }
        return new AppEnvironmentPolicy(true, exactStore, exactApp);
    }

    // Accepts only a bare lowercase HTTPS host name origin (no port, path, query, user info or IP literal).
    static String origin(String value) {
        // 253 characters is the longest DNS name, so longer input is refused before parsing.
        if (value == null || value.length() > 253) return null;
        try {
            URI u = new URI(value);
            String host = u.getHost();
            if (!"https".equals(u.getScheme()) || host == null || u.getRawUserInfo() != null
                    || u.getPort() != -1 || u.getRawQuery() != null || u.getRawFragment() != null
                    || u.getRawPath() != null && !u.getRawPath().isEmpty()
                    || !host.equals(host.toLowerCase(Locale.ROOT))
                    || !host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
                    || !host.contains(".") || host.endsWith(".") || host.contains("..")
                    || host.matches("[0-9.]+") || host.equals("localhost") || host.endsWith(".localhost")) {
                return null;
            }
            // The result is rebuilt from the host alone, so it is a canonical form that can be
            // compared with equals.
            return "https://" + host;
        } catch (Exception ignored) { return null; }
    }

    private static boolean productionHost(String host) {
        return host.equals("store.example") || host.endsWith(".store.example")
                || host.equals("app-admin.example")
                || host.endsWith(".app-admin.example");
    }

    private static String host(String origin) { return URI.create(origin).getHost(); }

    boolean storeHost(String candidate) {
        if (candidate == null) return false;
        String host = candidate.toLowerCase(Locale.ROOT);
        return host.equals(host(storeOrigin))
                || !demo && storeOrigin.equals(STORE) && host.equals("www.store.example");
    }

    boolean apiHost(String candidate) {
        // The app host is compared case-insensitively, to match the lowercasing that storeHost
        // applies.
        return storeHost(candidate) || candidate != null && candidate.equalsIgnoreCase(host(appOrigin));
    }

    /**
     * Demo names and aliases differ from production ones, e.g. "token" becomes
     * "melrivo.demo.v1.token" and "token.demo.v1", so the two never share storage.
     */
    String preferenceName(String base) { return demo ? "melrivo.demo.v1." + base : base; }
    String keyAlias(String base) { return demo ? base + ".demo.v1" : base; }

    // In demo mode, validates a Set-Cookie value and strips any Domain attribute.
    String responseCookie(String raw) {
        // Production cookies pass through unchanged, including null.
        if (!demo) return raw;
        if (raw == null || raw.length() > 8192 || raw.indexOf('\r') >= 0 || raw.indexOf('\n') >= 0) return null;
        // The -1 limit keeps trailing empty segments, so a value ending in ';' still splits; empty
        // attributes are then dropped in the loop.
        String[] parts = raw.split(";", -1);
        if (!parts[0].matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+=[^;\\s]*")) return null;
        StringBuilder safe = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            // For example, "sid=abc; Domain=store.example; Path=/" becomes "sid=abc; Path=/",
            // which leaves a host-only cookie.
            if (attr.split("=", 2)[0].trim().equalsIgnoreCase("Domain")) continue;
            if (!attr.isEmpty()) safe.append("; ").append(attr);
        }
        return safe.toString();
    }
}
