package com.melrivo.store;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves the old web store's cart, kept in the WebView's localStorage for UrlPolicy.HOME, into
 * NativeCartStore once. Everything runs on the main thread; callbacks that arrive while a read is
 * in flight wait for that same read, and nothing is delivered after close().
 */
public final class NativeCartMigration {
    private static final String FAILED = "تعذّر نقل سلتكِ السابقة. لم نغيّر شيئًا؛ أعيدي المحاولة.";
    private static final long TIMEOUT = 10_000L;
    private final Activity activity;
    private final NativeCartStore store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<NativeProductSelection.ReadyCallback> waiting = new ArrayList<>();
    private final Runnable timeout = () -> finish(false);
    private WebView reader;
    private boolean closed;

    public NativeCartMigration(Activity activity, NativeCartStore store) {
        this.activity = activity;
        this.store = store;
    }

    public void run(NativeProductSelection.ReadyCallback callback) {
        main.post(() -> start(callback));
    }

    public void close() {
        closed = true;
        waiting.clear();
        main.removeCallbacks(timeout);
        destroyReader();
    }

    private void start(NativeProductSelection.ReadyCallback callback) {
        if (closed) return;
        waiting.add(callback);
        // A read is already in flight; its result completes this callback too.
        if (waiting.size() > 1) return;
        try {
            if (store.legacyImported()) finish(true);
            // No WebView data folder means the web store never kept anything on this install.
            else if (!webViewData().isDirectory()) finish(store.importLegacy(null, null));
            else read();
        } catch (RuntimeException error) {
            finish(false);
        }
    }

    /**
     * The folder WebView keeps its storage in; MelrivoApplication gives demo runs their own suffix.
     */
    private File webViewData() {
        boolean suffix = AppEnvironment.isDemo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        return new File(activity.getApplicationInfo().dataDir, suffix ? "app_webview_melrivo-demo-v1" : "app_webview");
    }

    private void read() {
        WebView view = new WebView(activity);
        reader = view;
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkLoads(true);
        String script = "[localStorage.getItem(" + JSONObject.quote(NativeCartStore.LEGACY_CART_KEY)
                + "),localStorage.getItem(" + JSONObject.quote(NativeCartStore.LEGACY_RETRY_KEY) + ")]";
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView page, String url) {
                if (page != reader) return;
                page.evaluateJavascript(script, result -> { if (page == reader) imported(result); });
            }
        });
        main.postDelayed(timeout, TIMEOUT);
        view.loadDataWithBaseURL(UrlPolicy.HOME, "<html></html>", "text/html", "utf-8", null);
    }

    private void imported(String result) {
        try {
            JSONArray values = new JSONArray(result);
            String cart = values.isNull(0) ? null : values.getString(0);
            String pending = values.isNull(1) ? null : values.getString(1);
            finish(store.importLegacy(cart, pending));
        } catch (Exception error) {
            finish(false);
        }
    }

    private void finish(boolean ok) {
        main.removeCallbacks(timeout);
        destroyReader();
        if (closed) return;
        ArrayList<NativeProductSelection.ReadyCallback> done = new ArrayList<>(waiting);
        waiting.clear();
        for (NativeProductSelection.ReadyCallback callback : done) callback.complete(ok, ok ? null : FAILED);
    }

    private void destroyReader() {
        if (reader == null) return;
        WebView view = reader;
        reader = null;
        view.stopLoading();
        view.destroy();
    }
}
