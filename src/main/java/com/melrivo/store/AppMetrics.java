/*
 * Reports an anonymous installation id and the app version to the admin origin at most about every
 * fifteen minutes while any activity is started. Lifecycle callbacks count started activities on
 * the main thread and start or stop a one-minute heartbeat. When a report is due, the heartbeat
 * hands send() to a single background thread. The sending flag keeps at most one request in
 * flight, and only a 200 response moves lastSuccess forward.
 */
package com.melrivo.store;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppMetrics implements Application.ActivityLifecycleCallbacks {
    /**
     * 15 × 60 × 1000 = 900000 milliseconds.
     */
    private static final long INTERVAL = 15L * 60L * 1000L;
    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Count of started activities. Only lifecycle callbacks change it and the heartbeat reads it,
     * all on the main thread.
     */
    private int started;
    private volatile boolean sending;
    /**
     * Starting at -INTERVAL makes the first check due at once, since elapsedRealtime() - (-900000)
     * is always at least 900000.
     */
    private volatile long lastSuccess = -INTERVAL;

    private AppMetrics(Application app) { this.app = app; }

    // Skipped in demo mode and on emulators.
    static void start(Application app) {
        if (AppEnvironment.isDemo() || "ranchu".equals(Build.HARDWARE) || "goldfish".equals(Build.HARDWARE)
                || Build.FINGERPRINT.startsWith("generic")) return;
        app.registerActivityLifecycleCallbacks(new AppMetrics(app));
    }

    /**
     * The id lives in no-backup storage, so backups do not carry it to another device. Content
     * that is not 32 lowercase hex characters is replaced by a new UUID with its dashes removed,
     * which is exactly 32 such characters.
     */
    private String installationId() throws Exception {
        AtomicFile file = new AtomicFile(new File(app.getNoBackupFilesDir(), "app-metrics-id"));
        try {
            String value = new String(file.readFully(), StandardCharsets.UTF_8);
            if (value.matches("[a-f0-9]{32}")) return value;
        } catch (FileNotFoundException ignored) {}
        String created = UUID.randomUUID().toString().replace("-", "");
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(created.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            return created;
        } catch (Exception failed) {
            // failWrite discards the partial write, so a later read never sees a half-written id.
            if (out != null) file.failWrite(out);
            throw failed;
        }
    }

    // While an activity is started, checks every minute whether a report is due.
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the heartbeat chain once no activity remains
            // started.
            if (started == 0) return;
            if (!sending && SystemClock.elapsedRealtime() - lastSuccess >= INTERVAL) {
                // Set on the main thread before queueing, so the next tick cannot queue a second
                // send. send() clears it on every path, including the early return inside try,
                // which still runs finally.
                sending = true;
                network.execute(AppMetrics.this::send);
            }
            main.postDelayed(this, 60_000L);
        }
    };

    private void send() {
        if (AppEnvironment.isDemo()) {
            sending = false;
            return;
        }
        HttpsURLConnection connection = null;
        try {
            URL base = new URL(AppEnvironment.appConfigUrl());
            if (!UrlPolicy.isSafeHttps(base.toString())) return;
            URL url = new URL(base, "/api/app-activity");
            byte[] body = new JSONObject()
                    .put("installationId", installationId())
                    .put("version", BuildConfig.VERSION_NAME)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response counts as a failure and the request
            // stays on the checked origin.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Melrivo-Android/" + BuildConfig.VERSION_NAME);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            // Any other status or an exception leaves lastSuccess unchanged, so the heartbeat
            // tries again a minute later.
            if (connection.getResponseCode() == 200) lastSuccess = SystemClock.elapsedRealtime();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            sending = false;
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        // Only the first started activity restarts the heartbeat. Removing pending callbacks first
        // prevents two chains running at once.
        if (++started == 1) { main.removeCallbacks(heartbeat); main.post(heartbeat); }
    }

    @Override public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot make the count negative.
        started = Math.max(0, started - 1);
        if (started == 0) main.removeCallbacks(heartbeat);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
