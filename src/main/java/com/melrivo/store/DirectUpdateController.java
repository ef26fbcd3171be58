/*
 * Runs an in-app self-update: it fetches a JSON config over HTTPS, offers a newer version in a
 * dialog, downloads the APK through DownloadManager into the app's external files directory,
 * checks its package name, version and signers, and then opens the system installer through a
 * FileProvider URI. The download id, version and install flags are kept in SharedPreferences, so a
 * download in progress survives process restarts. While the activity is resumed, a once-per-second
 * tick polls that state. Network and APK parsing run on a single background thread and post their
 * results to the UI thread, where the flags and the dialog are updated. onResume and onPause must
 * bracket visibility, and close must be called when the activity goes away.
 */
package com.melrivo.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Owns at most one dialog at a time; every flow goes through canShow so nothing is shown after
 * pause or close.
 */
final class DirectUpdateController implements AutoCloseable {

    private final Activity activity;
    /**
     * Consulted only for automatic offers; a user-initiated check bypasses it.
     */
    private final BooleanSupplier mayPrompt;
    private final SharedPreferences preferences;
    private final DownloadManager downloads;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private boolean resumed;
    private boolean closed;
    /**
     * Stops a second config fetch from starting while one is still in flight.
     */
    private boolean checking;
    /**
     * Set while the APK is parsed on the executor, so ticks and taps don't start a second
     * validation.
     */
    private boolean validating;
    /**
     * True while the open dialog is the progress dialog, which lets ticks rewrite its message
     * instead of recreating it.
     */
    private boolean showingProgress;
    /**
     * The last fetched update object, kept until it can be shown; the tick keeps retrying offer
     * with it.
     */
    private JSONObject pendingOffer;
    /**
     * Throttle timestamp for automatic checks; it is set at fetch start and again by failDownload.
     */
    private long lastCheck;

    /**
     * Priority per tick: a tracked download first, then a held offer, then a throttled check.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; only onResume starts it again.
            if (!canShow()) {
                return;
            }
            if (downloadId() != -1L) {
                inspectDownload(false);
            } else if (pendingOffer != null) {
                offer(pendingOffer, false);
            } else {
                check(false);
            }
            handler.postDelayed(this, 1000L);
        }
    };

    DirectUpdateController(Activity activity, BooleanSupplier mayPrompt) {
        this.activity = activity;
        this.mayPrompt = mayPrompt;
        this.preferences = activity.getSharedPreferences("direct_updates", Context.MODE_PRIVATE);
        this.downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * In demo mode, resumed stays false, so canShow fails everywhere and nothing runs.
     */
    void onResume() {
        if (AppEnvironment.isDemo()) {
            return;
        }
        resumed = true;
        // A stored version at or below the installed one means the update is already installed, or
        // none is stored (0). Example: installed 12, download_version 12, so the record is
        // cleared.
        if (preferences.getInt("download_version", 0) <= BuildConfig.VERSION_CODE) {
            clearDownload();
        }
        // The user is back from the unknown-sources settings screen. If the permission is now
        // granted, auto_install makes the next tick validate and install again.
        if (preferences.getBoolean("awaiting_permission", false)) {
            preferences.edit().putBoolean("awaiting_permission", false).apply();
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                preferences.edit().putBoolean("auto_install", true).apply();
            } else {
                message("لم يُسمح بالتثبيت. يمكنك المحاولة من «البحث عن تحديث».");
            }
        }
        // Removing before posting prevents two tick chains from running at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void onPause() {
        resumed = false;
        handler.removeCallbacks(tick);
        dismissDialog();
    }

    /**
     * If a download is tracked, its status is reported instead of fetching the config.
     */
    void check(boolean userInitiated) {
        if (AppEnvironment.isDemo() || !canShow()) {
            return;
        }
        if (downloadId() != -1L) {
            inspectDownload(userInitiated);
            return;
        }
        // Automatic checks run at most once per 60 seconds. Example: a tick 30 s after lastCheck
        // is skipped, one at 60 s proceeds. User checks skip the throttle but not the in-flight
        // guard.
        if (checking || (!userInitiated && System.currentTimeMillis() - lastCheck < 60_000L)) {
            return;
        }
        checking = true;
        // Set before the fetch, so failed attempts also count toward the throttle.
        lastCheck = System.currentTimeMillis();
        if (userInitiated) {
            message("جارٍ البحث عن تحديث دانتيل…");
        }
        executor.execute(() -> {
            JSONObject update = null;
            boolean ok = false;
            HttpURLConnection connection = null;
            try {
                // A URL rejected by UrlPolicy throws straight into the catch, leaving ok false.
                if (!UrlPolicy.isSafeHttps(AppEnvironment.appConfigUrl())) {
                    throw new IllegalStateException();
                }
                connection = (HttpURLConnection) new URL(AppEnvironment.appConfigUrl()).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // Redirects are not followed, so any 3xx response fails the HTTP_OK test below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException();
                }
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    // 131,072 bytes is 128 KiB. The limit is tested before each write, so one byte
                    // over aborts the whole fetch instead of truncating it.
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Cap the config response size
                        if (output.size() + read > 131_072) {
                            throw new IllegalStateException();
                        }
                        output.write(buffer, 0, read);
                    }
                    // A config without an "update" object yields null. Because ok is still true,
                    // offer then reports that no update exists.
                    update = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
                            .optJSONObject("update");
                }
                ok = true;
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final JSONObject offered = update;
            final boolean checkSucceeded = ok;
            activity.runOnUiThread(() -> {
                // Cleared before the closed test, so the guard is always released.
                checking = false;
                if (closed) {
                    return;
                }
                // Stored even when nothing can be shown now, so the tick offers it after resume; a
                // null result clears any older offer.
                pendingOffer = offered;
                if (!canShow()) {
                    return;
                }
                if (checkSucceeded) {
                    offer(offered, userInitiated);
                } else if (userInitiated) {
                    message("تعذر فحص التحديث. حاول مرة أخرى عند توفر الإنترنت.");
                }
            });
        });
    }

    private void offer(JSONObject update, boolean userInitiated) {
        int remoteVersion = update == null ? 0 : update.optInt("versionCode", 0);
        String apkUrl = update == null ? "" : update.optString("apkUrl", "");
        // Null, inactive, version not above the installed one, or a URL rejected by UrlPolicy all mean no update
        // and drop the held offer.
        if (update == null || !update.optBoolean("active") || remoteVersion <= BuildConfig.VERSION_CODE
                || !UrlPolicy.isUpdateUrl(apkUrl)) {
            pendingOffer = null;
            if (userInitiated) {
                message("أنت تستخدم أحدث إصدار متاح لدانتيل.");
            }
            return;
        }
        // Returning here keeps pendingOffer, so the tick retries every second until mayPrompt
        // allows it and no other dialog is open.
        if (!canShow() || dialog != null || (!userInitiated && !mayPrompt.getAsBoolean())) {
            return;
        }
        // The offer is consumed from here on, whether it is shown or suppressed by a deferral.
        pendingOffer = null;
        boolean forced = update.optBoolean("required");
        // A deferral only silences automatic, non-required prompts for the same version until
        // later_until. Example: version 15 was deferred, and the server now lists 16, so 16 is
        // shown at once.
        if (!userInitiated && !forced && preferences.getInt("later_version", 0) == remoteVersion
                && System.currentTimeMillis() < preferences.getLong("later_until", 0L)) {
            return;
        }
        String versionName = update.optString("versionName", String.valueOf(remoteVersion));
        String notes = update.optString("notes", "إصدار جديد من تطبيق دانتيل.");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("تحديث جديد لدانتيل " + versionName)
                .setMessage(notes + "\n\nسيُنزل التحديث هنا، ثم تظهر شاشة التثبيت مباشرة.")
                .setPositiveButton("حدّث الآن", (ignored, which) -> {
                    // Dismissed first, so the progress dialog from startDownload becomes the only
                    // dialog.
                    dismissDialog();
                    startDownload(apkUrl, remoteVersion);
                })
                .setNegativeButton(forced ? "إغلاق التطبيق" : "لاحقًا", (ignored, which) -> {
                    if (forced) {
                        activity.finish();
                    } else {
                        defer(remoteVersion);
                    }
                })
                .create();
        // A required update can't be closed with back or an outside touch; its only exits are
        // updating or finishing the activity.
        dialog.setCancelable(!forced);
        dialog.setCanceledOnTouchOutside(!forced);
        // Cancelling counts as choosing "later" and records the same deferral.
        dialog.setOnCancelListener(ignored -> defer(remoteVersion));
        showDialog();
    }

    /**
     * Remembers the declined version and a deadline of now plus UpdatePromptPolicy.DEFER_MILLIS,
     * which offer compares against.
     */
    private void defer(int version) {
        preferences.edit()
                .putInt("later_version", version)
                .putLong("later_until", System.currentTimeMillis() + UpdatePromptPolicy.DEFER_MILLIS)
                .apply();
    }

    /**
     * -1 means no download is tracked. This persisted value decides whether the tick polls a
     * download or checks for updates.
     */
    private long downloadId() {
        return preferences.getLong("download_id", -1L);
    }

    /**
     * Must build the same relative path that startDownload passes to DownloadManager, so
     * validation and the installer read the downloaded file. It throws when external storage is
     * unavailable, and each caller catches that.
     */
    private File updateFile(int version) {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            throw new IllegalStateException("Storage unavailable");
        }
        return new File(directory, "updates/melrivo-" + version + ".apk");
    }

    private void startDownload(String apkUrl, int version) {
        // These checks are repeated because this runs from a dialog button, after state may have
        // changed.
        if (!canShow() || downloadId() != -1L || !UrlPolicy.isUpdateUrl(apkUrl) || version <= BuildConfig.VERSION_CODE) {
            return;
        }
        try {
            File target = updateFile(version);
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                throw new IllegalStateException();
            }
            // Removes a leftover file of the same version, so the path validated later holds only
            // this download.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException();
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl))
                    .setTitle("تحديث دانتيل")
                    .setDescription("جارٍ تنزيل التحديث. افتح دانتيل لإكمال التثبيت.")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                            "updates/melrivo-" + version + ".apk");
            long id = downloads.enqueue(request);
            // auto_install is set so that once the status becomes successful, the tick validates
            // and installs without another tap.
            preferences.edit()
                    .putLong("download_id", id)
                    .putInt("download_version", version)
                    .putBoolean("auto_install", true)
                    .putBoolean("awaiting_permission", false)
                    .apply();
            showProgress("جارٍ تنزيل التحديث…");
        } catch (RuntimeException exception) {
            message("تعذر بدء التنزيل. تحقق من المساحة وتفعيل مدير التنزيل، ثم حاول مجددًا.");
        }
    }

    private void inspectDownload(boolean userInitiated) {
        if (!canShow() || validating) {
            return;
        }
        long id = downloadId();
        if (id == -1L) {
            return;
        }
        // Query, column lookups and removal failures all land in the RuntimeException catch below.
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            // The download is gone from DownloadManager, so the stored record is cleared.
            if (cursor == null || !cursor.moveToFirst()) {
                failDownload("لم يعد ملف التحديث متاحًا. حاول تنزيله مجددًا.");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // launchInstaller clears auto_install, so a finished download isn't re-launched on
                // every tick; after that, only a user check offers Install Now.
                if (preferences.getBoolean("auto_install", false)) {
                    validateAndInstall();
                } else if (userInitiated) {
                    showReady();
                }
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                failDownload("تعذر تنزيل التحديث. تحقق من الاتصال والمساحة ثم حاول مجددًا.");
                return;
            }
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Percent uses integer math. Example: 3,000,000 of 12,000,000 bytes gives 25. A total
            // of 0 or less (unknown size) falls back to the plain text.
            String progress = status == DownloadManager.STATUS_PAUSED
                    ? "بانتظار الاتصال لاستكمال التنزيل…"
                    : total > 0 ? "جارٍ تنزيل التحديث… " + (current * 100 / total) + "٪"
                    : "جارٍ تنزيل التحديث…";
            // Automatic ticks only refresh a progress dialog that is already open; they never open
            // a new one.
            if (showingProgress && dialog != null) {
                dialog.setMessage(progress);
            } else if (userInitiated) {
                showProgress(progress);
            }
        } catch (RuntimeException exception) {
            if (userInitiated) {
                message("تعذر قراءة حالة التنزيل. حاول مرة أخرى.");
            }
        }
    }

    /**
     * The negative button has no listener, so it only closes the dialog; the download keeps
     * running in DownloadManager.
     */
    private void showProgress(String message) {
        dismissDialog();
        showingProgress = true;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("تحديث دانتيل")
                .setMessage(message)
                .setNegativeButton("متابعة التسوق", null)
                .create();
        showDialog();
    }

    private void showReady() {
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("التحديث جاهز")
                .setMessage("اكتمل التنزيل. اضغط «تثبيت الآن» لإكمال تحديث دانتيل.")
                .setPositiveButton("تثبيت الآن", (ignored, which) -> {
                    dismissDialog();
                    validateAndInstall();
                })
                .setNegativeButton("لاحقًا", null)
                .create();
        showDialog();
    }

    // Accepts only an APK of this package, with the expected version and the installed app's signers
    @SuppressLint("PackageManagerGetSignatures")
    @SuppressWarnings("deprecation")
    private boolean validApk(File apk, int expectedVersion) throws Exception {
        // The upper bound is 300 MiB, which is 314,572,800 bytes; an empty or missing file is
        // rejected before any parsing.
        if (!apk.isFile() || apk.length() == 0L || apk.length() > 300L * 1024L * 1024L) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        // The signing-certificate flag is used from API 28 onward; older releases only offer the
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) {
            return false;
        }
        long downloadedVersion = Build.VERSION.SDK_INT >= 28
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        // The version must equal the one recorded when the download was queued, and still be above
        // the installed build.
        if (downloadedVersion != expectedVersion || downloadedVersion <= BuildConfig.VERSION_CODE) {
            return false;
        }
        // On API 28 and later, each signer of the archive must be a signing certificate of the
        // installed package; a single mismatch rejects the file.
        if (Build.VERSION.SDK_INT >= 28) {
            if (downloaded.signingInfo == null) {
                return false;
            }
            Signature[] signers = downloaded.signingInfo.getApkContentsSigners();
            if (signers == null || signers.length == 0) {
                return false;
            }
            for (Signature signature : signers) {
                if (!packageManager.hasSigningCertificate(activity.getPackageName(),
                        signature.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)) {
                    return false;
                }
            }
            return true;
        }
        // On older releases, the two signature sets must match exactly, in any order, and the
        // archive must carry at least one signature.
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        return downloaded.signatures != null && downloaded.signatures.length > 0
                && installed.signatures != null
                && new HashSet<>(Arrays.asList(downloaded.signatures))
                .equals(new HashSet<>(Arrays.asList(installed.signatures)));
    }

    private void validateAndInstall() {
        if (!canShow() || validating) {
            return;
        }
        long id = downloadId();
        if (id == -1L) {
            return;
        }
        // The version is read on the UI thread before the background task, so the task only uses
        // values captured here.
        validating = true;
        int expectedVersion = preferences.getInt("download_version", 0);
        executor.execute(() -> {
            boolean valid = false;
            try {
                // Any exception, such as missing storage or an unparsable archive, counts as
                // invalid.
                valid = validApk(updateFile(expectedVersion), expectedVersion);
            } catch (Exception ignored) {
            }
            final boolean validApk = valid;
            activity.runOnUiThread(() -> {
                validating = false;
                // The result is dropped if the tracked download changed or was cleared while
                // validation ran.
                if (closed || id != downloadId()) {
                    return;
                }
                if (!validApk) {
                    failDownload("ملف التحديث غير صالح أو لا يحمل توقيع دانتيل. أعد تنزيله من بوابة دانتيل.");
                    return;
                }
                if (canShow()) {
                    launchInstaller(expectedVersion);
                }
            });
        });
    }

    @SuppressWarnings("deprecation")
    private void launchInstaller(int version) {
        // auto_install is cleared first, so the next tick doesn't launch the installer again.
        dismissDialog();
        preferences.edit().putBoolean("auto_install", false).apply();
        // Without install permission, the user is sent to the unknown-sources settings screen.
        // awaiting_permission lets onResume turn auto_install back on when they return.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("السماح بتحديث دانتيل")
                    .setMessage("فعّل «السماح من هذا المصدر» لدانتيل في الشاشة التالية، ثم ارجع ليظهر زر التثبيت.")
                    .setPositiveButton("فتح الإعدادات", (ignored, which) -> {
                        dismissDialog();
                        try {
                            preferences.edit().putBoolean("awaiting_permission", true).apply();
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException exception) {
                            preferences.edit().putBoolean("awaiting_permission", false).apply();
                            message("تعذر فتح الإعدادات. اسمح لدانتيل بتثبيت التطبيقات من إعدادات الهاتف.");
                        }
                    })
                    .setNegativeButton("لاحقًا", null)
                    .create();
            showDialog();
            return;
        }
        try {
            // The authority is the package name plus ".updates", and the file must be under a path
            // that provider exposes, or getUriForFile throws into the catch below.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", updateFile(version));
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData as well carries the read grant with the intent.
            intent.setClipData(ClipData.newRawUri("Melrivo update", apkUri));
            activity.startActivity(intent);
        } catch (RuntimeException exception) {
            message("تعذر فتح شاشة التثبيت. يمكنك إعادة المحاولة من قائمة التحديث.");
        }
    }

    /**
     * Resetting lastCheck makes the next automatic check wait a full 60 seconds after a failure.
     */
    private void failDownload(String message) {
        clearDownload();
        dismissDialog();
        lastCheck = System.currentTimeMillis();
        if (canShow()) {
            message(message);
        }
    }

    /**
     * Errors from DownloadManager are ignored so the preference keys are always wiped, which
     * returns downloadId to -1.
     */
    private void clearDownload() {
        long id = downloadId();
        if (id != -1L) {
            try {
                downloads.remove(id);
            } catch (RuntimeException ignored) {
            }
        }
        preferences.edit()
                .remove("download_id")
                .remove("download_version")
                .remove("auto_install")
                .remove("awaiting_permission")
                .apply();
    }

    /**
     * All four conditions are checked each time, because background results can arrive after
     * pause, finish or close.
     */
    private boolean canShow() {
        return !closed && resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void message(String message) {
        if (canShow()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dismiss listener compares identity, so a stale dialog dismissed late doesn't clear a
     * newer one.
     */
    private void showDialog() {
        AlertDialog shownDialog = dialog;
        shownDialog.setOnDismissListener(ignored -> {
            if (dialog == shownDialog) {
                dialog = null;
                showingProgress = false;
            }
        });
        shownDialog.show();
        // The decor view is available after show; it is set right-to-left so the dialog text and
        // buttons lay out in that direction.
        shownDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * The field is nulled before dismiss, so this dialog's listener sees a mismatch and changes
     * nothing.
     */
    private void dismissDialog() {
        AlertDialog currentDialog = dialog;
        dialog = null;
        showingProgress = false;
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    /**
     * shutdownNow stops queued work; results already posted to the UI thread return early because
     * closed is set.
     */
    @Override
    public void close() {
        closed = true;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        dismissDialog();
    }
}
