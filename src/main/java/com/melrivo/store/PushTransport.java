/*
 * Registers or withdraws this device's push token with the shop's notification endpoint,
 * authenticating with the WebView cookie session. In demo mode, register and disable report false
 * at once. Otherwise each queues a job on one shared background thread that builds a JSON body,
 * sends it through request, and updates the "subscribed" and "pending_disable" preferences. Each
 * job then posts its result to the main thread through done.
 */
package com.melrivo.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PushTransport {
    private static final String ENDPOINT = "https://shop.example/api/notifications";
    /**
     * With a single worker thread, register and disable jobs run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PushTransport() {
    }

    static void register(Context context, String token, PushRuntime.Completion completion) {
        if (AppEnvironment.isDemo()) {
            done(completion, false);
            return;
        }
        // The job captures only the application context, so an Activity passed in is not held
        // while the request runs.
        final Context appContext = context.getApplicationContext();
        NETWORK.execute(() -> {
            boolean registered = false;
            try {
                JSONObject payload = new JSONObject().put("kind", "android");
                // The token and topic flags are sent only when consent and permission both hold;
                // otherwise the same endpoint is asked to disable this device.
                if (PushRuntime.consented(appContext) && PushRuntime.allowed(appContext)) {
                    payload.put("token", token).put("offers", true).put("orders", true);
                } else {
                    payload.put("disable", true);
                }
                registered = request(payload);
            } catch (Exception ignored) {
            }
            // Consent and permission are read again after the request, so "subscribed" is true
            // only if the server accepted and both still hold at that moment.
            final boolean accepted = registered && PushRuntime.consented(appContext)
                    && PushRuntime.allowed(appContext);
            PushRuntime.prefs(appContext).edit()
                    .putBoolean("subscribed", accepted).apply();
            if (registered && !PushRuntime.consented(appContext)) {
                PushRuntime.prefs(appContext).edit()
                        .putBoolean("pending_disable", false).apply();
            }
            // When the user has consented but permission is missing, PushRuntime.disable is also
            // invoked, with no completion callback.
            if (!accepted && PushRuntime.consented(appContext)
                    && !PushRuntime.allowed(appContext)) {
                PushRuntime.disable(appContext, null);
            }
            done(completion, accepted);
        });
    }

    static void disable(Context context, PushRuntime.Completion completion) {
        if (AppEnvironment.isDemo()) {
            done(completion, false);
            return;
        }
        final Context appContext = context.getApplicationContext();
        NETWORK.execute(() -> {
            boolean disabled = false;
            try {
                disabled = request(new JSONObject().put("kind", "android").put("disable", true));
            } catch (Exception ignored) {
            }
            // As in register, "pending_disable" is cleared only after a confirmed disable while
            // consent is absent.
            if (disabled && !PushRuntime.consented(appContext)) {
                PushRuntime.prefs(appContext).edit()
                        .putBoolean("pending_disable", false).apply();
            }
            done(completion, disabled);
        });
    }

    private static boolean request(JSONObject payload) throws Exception {
        if (AppEnvironment.isDemo()) return false;
        CookieManager cookies = CookieManager.getInstance();
        // The Cookie header comes from the home URL's cookies; a null result means no usable
        // session, so no connection is opened.
        String expected = NotificationSessionPolicy.cookieHeader(cookies.getCookie(UrlPolicy.HOME));
        if (expected == null) return false;

        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT + "?kind=android")
                .openConnection();
        try {
            // Redirects are not followed, so a 3xx reply gives a non-200 code and the request
            // counts as failed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Shop-Android/" + BuildConfig.VERSION_NAME);
            connection.setRequestProperty("Cookie", expected);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Origin", "https://shop.example");
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends the exact UTF-8 byte count as the body length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200) return false;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // Reads go in 2 KiB chunks; with 32,000 bytes already buffered, a further
                // 1,000-byte chunk gives 33,000 > 32,768 and fails.
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Responses larger than 32 KiB are rejected.
                    if (output.size() + read > 32_768) return false;
                    output.write(buffer, 0, read);
                }
                JSONObject response = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                // Success also requires the home cookies, read again after the response, to pass
                // NotificationSessionPolicy.sameDevice against the header that was sent.
                return response.optBoolean("ok", false)
                        && NotificationSessionPolicy.sameDevice(expected, cookies.getCookie(UrlPolicy.HOME));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null completion is skipped; otherwise the callback always runs on the main looper, even
     * when the result is known without a network call.
     */
    private static void done(PushRuntime.Completion completion, boolean success) {
        if (completion != null) MAIN.post(() -> completion.done(success));
    }
}
