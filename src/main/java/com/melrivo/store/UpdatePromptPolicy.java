package com.melrivo.store;

final class UpdatePromptPolicy {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    static final long DEFER_MILLIS = 24L * 60L * 60L * 1000L;

    private UpdatePromptPolicy() {}

    static boolean shouldPrompt(int latest, int installed, int deferredVersion,
            long deferredAt, long now, boolean manual) {
        if (latest <= installed) return false;
        // Deferral holds back only that exact version, and only on automatic checks. A clock
        // earlier than deferredAt prompts again.
        if (!manual && latest == deferredVersion && deferredAt > 0) {
            if (now < deferredAt) return true;
            return now - deferredAt >= DEFER_MILLIS;
        }
        return true;
    }
}
