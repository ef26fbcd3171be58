/*
 * Sends HTTPS requests from the app to allowed API hosts on a four-thread pool and hands each
 * result back on the main thread. Every request passes through endpoint, which rejects disallowed
 * hosts, schemes, ports and malformed paths, and rebuilds the URL from the host and path. Session
 * cookies come from the demo store or the WebView cookie manager, and filtered Set-Cookie headers
 * are written back before the body is read. ACTIVE and switching, both guarded by the class lock,
 * let a restart be sealed only while no request is admitted and block new requests until
 * abandonRestart.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** سطح API الأصلي؛ يطبق سياسة الأصول والجلسات على كل طلب. */
public final class NativeApi {
    /**
     * Each request body runs here, so at most four requests are on the network at once and the
     * rest wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Response bodies are capped at 8 MiB; a body of exactly 8388608 bytes is accepted and one
     * byte more fails the request.
     */
    private static final int RESPONSE_LIMIT = 8 * 1024 * 1024;
    /**
     * Counts requests admitted by execute whose task has not yet released its slot; it is raised
     * under the class lock and lowered by a main-thread post.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    /**
     * Read and written only inside methods or blocks synchronized on NativeApi.class, so the lock
     * provides its visibility.
     */
    private static boolean switching;

    static int activeRequests() { return ACTIVE.get(); }
    /**
     * Succeeds only when no restart is already sealed and no request holds a slot; after it
     * returns true, execute refuses every new request until abandonRestart.
     */
    static synchronized boolean sealForRestart() {
        if (switching || ACTIVE.get() != 0) return false;
        switching = true;
        return true;
    }
    static synchronized void abandonRestart() { switching = false; }

    public static final class Result {
        public final int status;
        public final String text;
        public final JSONObject json;
        public final String error;

        /**
         * A null body becomes "", and the body is parsed as JSON when it can be, otherwise json
         * stays null. An explicit error wins; otherwise statuses of 400 and up get the body's
         * "error" field or a generic message. For example, 404 with {"error":"x"} gives "x", 404
         * with a plain-text body gives the generic text, and 200 gives null.
         */
        Result(int status, String text, String error) {
            this.status = status;
            this.text = text == null ? "" : text;
            JSONObject parsed = null;
            try { parsed = new JSONObject(this.text); } catch (Exception ignored) {}
            json = parsed;
            this.error = error != null ? error : status >= 400 ? (json == null ? "تعذّر إكمال العملية. حاول مجددًا." : json.optString("error", "تعذّر إكمال العملية.")) : null;
        }

        /**
         * Status 0, used for refused or failed requests, is never ok.
         */
        public boolean ok() { return status >= 200 && status < 300; }
    }

    public interface Callback { void onResult(Result result); }

    private interface Writer { void write(OutputStream output) throws Exception; }

    private NativeApi() {}

    public static Future<?> request(Context context, String origin, String path, String method, JSONObject body, Callback callback) {
        return request(context, origin, path, method, body, Collections.emptyMap(), callback);
    }

    /**
     * The JSON body is serialized once, so its byte length is known and the body is sent with
     * fixed-length streaming; without a body the writer is null, no output is opened and the
     * length -1 is unused.
     */
    public static Future<?> request(Context context, String origin, String path, String method, JSONObject body, Map<String, String> headers, Callback callback) {
        final byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        final String type = payload == null ? null : "application/json; charset=utf-8";
        final Writer writer = payload == null ? null : output -> output.write(payload);
        return execute(context, origin, path, method, type, headers, writer, payload == null ? -1 : payload.length, callback);
    }

    static URL endpoint(String origin, String path) throws Exception {
        if (!AppEnvironment.operational()) throw new IllegalStateException("Demo origins unavailable");
        URI source = new URI(origin);
        String host = source.getHost() == null ? "" : source.getHost().toLowerCase(Locale.ROOT);
        boolean permitted = AppEnvironment.policy().apiHost(host);
        // Outside demo mode every origin passes this check; in demo mode it must equal the store
        // or app origin exactly, with or without one trailing slash.
        boolean originMatchesEnvironment =
                !AppEnvironment.isDemo()
                        || origin.equals(AppEnvironment.storeOrigin())
                        || origin.equals(AppEnvironment.storeOrigin() + "/")
                        || origin.equals(AppEnvironment.appOrigin())
                        || origin.equals(AppEnvironment.appOrigin() + "/");
        if (!permitted
                || !originMatchesEnvironment
                || !"https".equals(source.getScheme())
                || source.getRawUserInfo() != null
                || source.getPort() != -1 && source.getPort() != 443
                || path == null
                || !path.startsWith("/")
                || path.startsWith("//")
                || path.contains("\\")
                || path.contains("#")
                || path.contains("\r")
                || path.contains("\n")) {
            throw new IllegalArgumentException();
        }
        // Reparsing the joined string and comparing hosts confirms that the path did not shift the
        // authority or add user info.
        URI separated = new URI("https://" + host + path);
        if (!host.equals(separated.getHost()) || separated.getRawUserInfo() != null)
            throw new IllegalArgumentException();
        return separated.toURL();
    }

    private static Future<?> execute(
            Context context,
            String origin,
            String path,
            String method,
            String contentType,
            Map<String, String> headers,
            Writer writer,
            int declaredLength,
            Callback callback
    ) {
        // The switching check and the increment share the lock used by sealForRestart, so a
        // restart cannot be sealed between them.
        synchronized (NativeApi.class) {
            if (switching) {
                // A refused request still reaches its callback, on the main thread with status 0,
                // and its future is already complete.
                UI.post(() -> {
                    if (callback != null) callback.onResult(new Result(
                            0,
                            "",
                            "جارٍ تغيير البيئة. لم تُرسل العملية."
                    ));
                });
                return CompletableFuture.completedFuture(null);
            }
            ACTIVE.incrementAndGet();
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            Result result;
            HttpURLConnection connection = null;
            try {
                // The method is checked before any connection is opened; this and every later
                // exception fall into the catch below.
                if (!method.matches("GET|POST|PUT|PATCH|DELETE")) throw new IllegalArgumentException();
                URL url = endpoint(origin, path);
                // Origin and Referer are built from the validated host, not from the caller's
                // origin string.
                String source = "https://" + url.getHost();
                connection = TrustedConnection.open(url);
                // With redirects off, a 3xx response comes back as its own status instead of being
                // followed.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Origin", source);
                connection.setRequestProperty("Referer", source + "/");
                connection.setRequestProperty("User-Agent", "Melrivo-Android-Native/" + BuildConfig.VERSION_NAME);
                String cookie = AppEnvironment.isDemo()
                        ? DemoCookieStore.header(context, url)
                        : CookieManager.getInstance().getCookie(url.toString());
                if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        String name = header.getKey();
                        String value = header.getValue();
                        // Only the two named headers are allowed, matched case-insensitively; a
                        // null value, CR or LF fails the whole request.
                        if ((!name.equalsIgnoreCase("X-Melrivo-Chat")
                                && !name.equalsIgnoreCase("X-Melrivo-Device-Init"))
                                || value == null
                                || value.contains("\r")
                                || value.contains("\n")) throw new IllegalArgumentException();
                        connection.setRequestProperty(name, value);
                    }
                }
                if (writer != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    // A length of -2 buffers the whole body to learn its size, a non-negative
                    // length streams that fixed size, and any other value streams in 16 KiB
                    // chunks.
                    if (declaredLength == -2) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        writer.write(buffer);
                        byte[] bytes = buffer.toByteArray();
                        connection.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                    } else if (declaredLength >= 0) {
                        connection.setFixedLengthStreamingMode(declaredLength);
                        try (OutputStream output = connection.getOutputStream()) { writer.write(output); }
                    } else {
                        connection.setChunkedStreamingMode(16 * 1024);
                        try (OutputStream output = connection.getOutputStream()) { writer.write(output); }
                    }
                }
                int status = connection.getResponseCode();
                ArrayList<String> responseCookies = new ArrayList<>();
                for (Map.Entry<String, List<String>> headerField
                        : connection.getHeaderFields().entrySet()) {
                    // The status line appears in the header map with a null key, so it is skipped.
                    if (headerField.getKey() != null
                            && headerField.getKey().equalsIgnoreCase("Set-Cookie")) {
                        responseCookies.addAll(headerField.getValue());
                    }
                }
                // The policy rewrites each Set-Cookie value, and a null return drops that cookie.
                responseCookies.replaceAll(
                        cookieHeader -> AppEnvironment.policy().responseCookie(cookieHeader));
                responseCookies.removeIf(Objects::isNull);
                if (AppEnvironment.isDemo()) {
                    if (!responseCookies.isEmpty())
                        DemoCookieStore.record(context, url, responseCookies);
                } else if (!responseCookies.isEmpty()) {
                    // The latch counts one per cookie; setCookie runs on the main thread, and this
                    // pool thread waits up to 10 seconds, failing the request on timeout before
                    // flushing to storage.
                    CountDownLatch stored = new CountDownLatch(responseCookies.size());
                    UI.post(() -> {
                        for (String value : responseCookies) {
                            CookieManager.getInstance().setCookie(
                                    url.toString(), value, accepted -> stored.countDown());
                        }
                    });
                    if (!stored.await(10, TimeUnit.SECONDS))
                        throw new IOException("Session storage unavailable");
                    CookieManager.getInstance().flush();
                }
                // Error statuses read the error stream, which can be null, leaving an empty body.
                InputStream responseStream = status >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (responseStream != null) {
                    try (InputStream input = responseStream) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The interrupt check lets cancel(true) stop a long read.
                            if (Thread.currentThread().isInterrupted())
                                throw new InterruptedException();
                            if (output.size() + read > RESPONSE_LIMIT)
                                throw new IOException();
                            output.write(buffer, 0, read);
                        }
                    }
                }
                result = new Result(status, output.toString("UTF-8"), null);
            } catch (Exception failure) {
                // Every failure becomes status 0 with a message warning that the request may
                // already have reached the server.
                result = new Result(
                        0,
                        "",
                        "تعذّر الاتصال. تحقق من الإنترنت ثم أعد المحاولة؛ "
                                + "قد تكون العملية قد وصلت، لذا لا تنشئ محاولة جديدة."
                );
            } finally {
                if (connection != null) connection.disconnect();
            }
            // An interrupted task posts no result, so a cancelled caller is not called back.
            if (!Thread.currentThread().isInterrupted()) {
                Result output = result;
                UI.post(() -> {
                    // A configuration recreation can deliver into a destroyed or
                    // old Activity.
                    if (context instanceof Activity activity
                            && (activity.isDestroyed() || activity.isFinishing())) return;
                    if (callback != null) callback.onResult(output);
                });
            }
            return null;
        }) {
            // started separates a task that ran from one cancelled while queued; released makes
            // the slot be given back exactly once.
            private final AtomicBoolean started = new AtomicBoolean();
            private final AtomicBoolean released = new AtomicBoolean();

            // The decrement is posted after the result post, so the main thread runs the callback
            // before ACTIVE drops.
            private void release() {
                if (released.compareAndSet(false, true))
                    UI.post(() -> ACTIVE.decrementAndGet());
            }

            // The slot is released whether the body finishes normally or throws.
            @Override public void run() {
                started.set(true);
                try { super.run(); } finally { release(); }
            }

            @Override protected void done() {
                // A task cancelled before it ever ran must still release its
                // slot, otherwise sealForRestart could never succeed.
                if (!started.get()) release();
            }
        };
        // The returned task can be used to cancel; cancelling before it runs releases the slot
        // through done.
        IO.execute(task);
        return task;
    }
}
