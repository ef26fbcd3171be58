/*
 * Turns push notifications on and off from state kept in one private preferences file: a consent
 * flag with its version, a stored JSON config holding Firebase client options, and pending flags.
 * subscribe() and disable() check consent, notification permission and config, build or reuse the
 * default Firebase app, and hand the token or its removal to PushTransport. restore() reapplies
 * the stored state. Early exits report through complete(), which posts the result to the main
 * thread.
 */
package com.melrivo.store;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

final class PushRuntime {
    interface Completion { void done(boolean success); }
    static final String CHANNEL = "melrivo_offers";

    private PushRuntime() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("melrivo_push_v1", Context.MODE_PRIVATE);
    }

    /**
     * On Android, creating a channel that already exists only updates its name and description, so
     * repeated calls from restore keep the user's importance setting.
     */
    static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * A channel not yet created counts as allowed, but one set to IMPORTANCE_NONE does not.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static boolean consented(Context context) {
        // Consent stored with a version below 2, or with no version, counts as absent.
        return prefs(context).getBoolean("consented", false) && prefs(context).getInt("consent_version", 0) >= 2;
    }

    static JSONObject readConfig(Context context) {
        // A missing or unparsable config yields an empty object, which configured() rejects, so
        // callers never see null or an exception.
        try { return new JSONObject(prefs(context).getString("config_json", "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    static boolean configured(JSONObject config) {
        return config.optBoolean("enabled", false) && PushPolicy.TOPIC.equals(config.optString("topic"))
                && validOptions(config.optJSONObject("firebase"));
    }

    private static boolean validOptions(JSONObject firebase) {
        return firebase != null && PushPolicy.validOptions(
                firebase.optString("applicationId"), firebase.optString("apiKey"),
                firebase.optString("projectId"), firebase.optString("gcmSenderId"));
    }

    static synchronized FirebaseMessaging initialize(Context context) {
        return initialize(context, false);
    }

    /**
     * force skips the enabled and topic checks but still needs valid stored options. An existing
     * default app is reused only when its options equal the stored ones; otherwise, or on any
     * runtime error, the method returns null. Data collection is switched off on the app each
     * time.
     */
    private static synchronized FirebaseMessaging initialize(Context context, boolean force) {
        if (AppEnvironment.isDemo()) return null;
        JSONObject config = readConfig(context);
        if (!force && !configured(config)) return null;
        JSONObject firebase = config.optJSONObject("firebase");
        if (!validOptions(firebase)) return null;
        try {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(firebase.optString("applicationId"))
                    .setApiKey(firebase.optString("apiKey"))
                    .setProjectId(firebase.optString("projectId"))
                    .setGcmSenderId(firebase.optString("gcmSenderId"))
                    .build();
            FirebaseApp app;
            // getInstance throws IllegalStateException when no default app exists, and only that
            // case creates one.
            try { app = FirebaseApp.getInstance(); }
            catch (IllegalStateException exception) { app = FirebaseApp.initializeApp(context.getApplicationContext(), options); }
            if (!app.getOptions().equals(options)) return null;
            app.setDataCollectionDefaultEnabled(false);
            return FirebaseMessaging.getInstance();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Disabling prefers any default app that is already running, whatever its options. Otherwise
     * it forces one up from the stored options even when the config is turned off, so a token can
     * still be removed.
     */
    private static FirebaseMessaging existingOrCached(Context context) {
        try {
            FirebaseApp.getInstance();
            return FirebaseMessaging.getInstance();
        } catch (RuntimeException ignored) {
            return initialize(context, true);
        }
    }

    /**
     * With consent but no permission, push is turned off; with consent and a usable config, the
     * device re-registers. Without consent, an interrupted disable is retried while
     * pending_disable stays set.
     */
    static void restore(Context context) {
        if (AppEnvironment.isDemo()) return;
        createChannel(context);
        if (consented(context)) {
            if (!allowed(context)) {
                disable(context, null);
            } else if (configured(readConfig(context))) {
                subscribe(context, null);
            }
        } else if (prefs(context).getBoolean("pending_disable", false)) {
            disable(context, null);
        }
    }

    static void subscribe(Context base, Completion completion) {
        if (AppEnvironment.isDemo()) { complete(completion, false); return; }
        Context context = base.getApplicationContext();
        if (!consented(context) || !allowed(context)) { complete(completion, false); return; }
        FirebaseMessaging messaging = initialize(context);
        if (messaging == null) { complete(completion, false); return; }
        try {
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(task -> {
                // Consent and permission are checked again here because they can change while the
                // token request is outstanding.
                if (!task.isSuccessful() || !consented(context) || !allowed(context)) { complete(completion, false); return; }
                PushTransport.register(context, task.getResult(), completion);
            });
        } catch (RuntimeException exception) {
            complete(completion, false);
        }
    }

    static void disable(Context base, Completion completion) {
        if (AppEnvironment.isDemo()) { complete(completion, false); return; }
        Context context = base.getApplicationContext();
        // Local state is cleared first, with pending_disable set, so consent reads as off even if
        // the remote removal below fails, and restore() retries on the flag.
        prefs(context).edit().putBoolean("consented", false).putBoolean("subscribed", false)
                .putBoolean("pending_permission", false).putBoolean("pending_disable", true).apply();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
        // The completion goes only to PushTransport. Failures in the Firebase cleanup that follows
        // are swallowed and do not change it.
        PushTransport.disable(context, completion);
        FirebaseMessaging messaging = existingOrCached(context);
        if (messaging != null) {
            try {
                messaging.setAutoInitEnabled(false);
                messaging.unsubscribeFromTopic(PushPolicy.TOPIC);
                messaging.deleteToken();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void complete(Completion completion, boolean success) {
        // Posting means the callback always runs on the main thread and after the caller returns,
        // even for results known at once.
        if (completion != null) new Handler(Looper.getMainLooper()).post(() -> completion.done(success));
    }
}
