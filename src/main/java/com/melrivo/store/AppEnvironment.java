/*
 * Holds the single process-wide environment policy. It starts as production and can switch to demo
 * at most once, through initialize. Every static accessor reads that one policy.
 */
package com.melrivo.store;

final class AppEnvironment {
    private static boolean initialized;
    private static AppEnvironmentPolicy current = AppEnvironmentPolicy.production(BuildConfig.DEBUG);

    private AppEnvironment() {}

    static synchronized void initialize(boolean demo) {
        // A second call throws even when it would pick the same mode, so the first choice holds
        // for the life of the process.
        if (initialized) throw new IllegalStateException("Environment is process immutable");
        if (demo) {
            // Invalid demo origins still switch to demo mode, so production endpoints stay unused
            // while operational() reports false.
            current = demoAvailable() ? AppEnvironmentPolicy.demo(BuildConfig.DEMO_STORE_ORIGIN, BuildConfig.DEMO_APP_ORIGIN) : AppEnvironmentPolicy.unavailableDemo();
        }
        initialized = true;
    }

    static boolean demoAvailable() {
        try { AppEnvironmentPolicy.demo(BuildConfig.DEMO_STORE_ORIGIN, BuildConfig.DEMO_APP_ORIGIN); return true; }
        catch (IllegalArgumentException ignored) { return false; }
    }

    static AppEnvironmentPolicy policy() { return current; }
    static boolean isDemo() { return current.demo; }
    static boolean operational() { return !isDemo() || demoAvailable(); }
    static String storeOrigin() { return current.storeOrigin; }
    static String appOrigin() { return current.appOrigin; }
    static String appConfigUrl() {
        return isDemo() ? current.appOrigin + "/api/app-config" : AppEnvironmentPolicy.APP + "/api/app-config";
    }
    static String keyAlias(String base) { return current.keyAlias(base); }
}
