/*
 * Holds the persisted demo flag and controls switching between environments. initialize must run
 * before any other call, because it reads the flag into AppEnvironment and stores the preferences
 * used by restart. A switch is refused while any network request or saved pending operation
 * exists. Otherwise the flag is written and a restart activity is launched, and every failure path
 * undoes the native seal.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class EnvironmentSwitchController {
    private static final String PREFERENCES = "__melrivo_environment_v1";
    /**
     * Null until initialize runs; restart dereferences it without a check.
     */
    private static SharedPreferences rawPreferences;

    private EnvironmentSwitchController() {}

    static void initialize(Context context) {
        rawPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        AppEnvironment.initialize(rawPreferences.getBoolean("demo", false));
    }

    /**
     * Returns the first blocking reason as a user-facing message, or null when switching is
     * allowed. The checks run in order: active requests, pending cart, admin "_pending" keys, the
     * two wallet stores, then the chat draft.
     */
    static String blockedReason(Context context) {
        if (NativeApi.activeRequests() != 0) return "انتظر انتهاء الاتصال الحالي قبل تغيير البيئة.";
        if (new NativeCartStore(context).hasPending()) return "تحقق أول\u064bا من نتيجة محاولة الطلب المحفوظة في السلة.";
        for (String key : context.getSharedPreferences("melrivo_native_admin_business", Context.MODE_PRIVATE).getAll().keySet()) {
            if (key.endsWith("_pending")) return "تحقق أول\u064bا من نتيجة العملية الإدارية المحفوظة.";
        }
        if (!context.getSharedPreferences("melrivo_admin_wallet_pending", Context.MODE_PRIVATE).getAll().isEmpty()) {
            return "تحقق أول\u064bا من نتيجة محاولة إضافة رصيد المحفظة المحفوظة.";
        }
        if (!context.getSharedPreferences("melrivo_wallet_pending", Context.MODE_PRIVATE).getAll().isEmpty()) {
            return "تحقق أول\u064bا من نتيجة محاولة شحن المحفظة المحفوظة.";
        }
        if (new NativeChatDraftStore(context).hasUnresolved()) {
            return "تحقق أول\u064bا من نتيجة الرسالة المحفوظة أو امسح مسودتها بوضوح.";
        }
        return null;
    }

    static boolean restart(Activity source, boolean nextDemo) {
        if ((nextDemo && !AppEnvironment.demoAvailable()) || blockedReason(source) != null) return false;
        // The native layer is sealed before the flag is written. Each later failure calls
        // abandonRestart to release it.
        if (!NativeApi.sealForRestart()) return false;
        // commit is synchronous, so the new flag is on disk before the old process is killed.
        if (!rawPreferences.edit().putBoolean("demo", nextDemo).commit()) {
            NativeApi.abandonRestart();
            return false;
        }
        try {
            source.startActivity(new Intent(source, EnvironmentRestartActivity.class)
                    .putExtra("oldProcess", android.os.Process.myPid()));
        } catch (RuntimeException ignored) {
            // Rewrites the flag with the current mode, so a failed launch leaves the stored
            // environment unchanged.
            rawPreferences.edit().putBoolean("demo", AppEnvironment.isDemo()).commit();
            NativeApi.abandonRestart();
            return false;
        }
        source.finishAffinity();
        return true;
    }
}
