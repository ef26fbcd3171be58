package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 18: a non-Play install offers the app-config update, downloads it, checks it and opens the installer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DirectUpdateTest.SignedPackageManager.class)
public class DirectUpdateTest {
    private static final String OFFER = "تحديث جديد لدانتيل 2.0.7";

    @Test public void offerLaterDownloadRefuseInstall() throws Exception {
        ActivityController<MainActivity> first = AppRun.launch();
        AppRun.tap(first.get(), "ابدئي التسوّق");
        AlertDialog offer = awaitDialog(OFFER);
        screenshot(first.get(), offer, "update-offer");
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();

        // "Later": a restart checks again at once, and version 39 is not offered automatically.
        first.pause().stop().destroy();
        MainActivity activity = AppRun.launch().get();
        for (int i = 0; i < 20; i++) { tick(); Thread.sleep(50); }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(latest).getTitle() + " shown", latest.isShowing());

        // The drawer's row still offers it; "update now" enqueues the APK into the app's Download/updates/.
        DownloadManager.Request request = updateNow(activity);
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/melrivo-39.apk");
        assertEquals(Uri.parse("https://updates.example/releases/store-39.apk"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains("جارٍ تنزيل التحديث"));

        // Robolectric can't read a signed APK's certificates, so the finished download's PackageInfo is given
        // to its package manager, as Android's parser would return it. Version 40 is refused and forgotten.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        finish(activity, request, apk, 40);
        String refused = "ملف التحديث غير صالح أو لا يحمل توقيع دانتيل. أعد تنزيله من بوابة دانتيل.";
        AppRun.waitFor("refusal", () -> { tick(); return refused.equals(ShadowToast.getTextOfLatestToast()); });
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(shadowOf(request).getId()))) {
            assertEquals(0, cursor.getCount());
        }

        // Version 39 of this package, signed like the installed app, goes to the installer through the FileProvider.
        finish(activity, updateNow(activity), apk, 39);
        Intent[] installer = new Intent[1];
        AppRun.waitFor("installer", () -> { tick(); return (installer[0] = shadowOf(activity).getNextStartedActivity()) != null; });
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals(Uri.parse("content://com.melrivo.store.updates/updates/melrivo-39.apk"), installer[0].getData());
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Opens the drawer, checks for updates, takes "update now" and returns the enqueued request. */
    private static DownloadManager.Request updateNow(MainActivity activity) {
        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "البحث عن تحديث");
        awaitDialog(OFFER).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        return downloads.getRequest(activity.getSharedPreferences("direct_updates", 0).getLong("download_id", -1));
    }

    /** The download service finishes the request with an APK of this package and signer at that version. */
    private static void finish(MainActivity activity, DownloadManager.Request request, File apk, int version) throws Exception {
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.melrivo.store";
        archive.setLongVersionCode(version);
        archive.signingInfo = new SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new Signature[] {SignedPackageManager.INSTALLED});
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** The controller runs a one-second loop on the main looper; this lets one pass run. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog awaitDialog(String title) {
        AppRun.waitFor(title, () -> {
            tick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** The activity's window with the dialog's window drawn over it, dimmed as Android does. */
    private static void screenshot(MainActivity activity, AlertDialog dialog, String name) throws Exception {
        File file = AppRun.screenshot(activity, name);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x99000000);
        View decor = dialog.getWindow().getDecorView();
        int width = bitmap.getWidth() * 9 / 10;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, width, decor.getMeasuredHeight());
        canvas.translate((bitmap.getWidth() - width) / 2f, (bitmap.getHeight() - decor.getMeasuredHeight()) / 2f);
        decor.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** Robolectric's package manager can't answer hasSigningCertificate; this answers it for the installed app's signer. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignedPackageManager extends ShadowApplicationPackageManager {
        static final Signature INSTALLED = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x27});

        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
            return "com.melrivo.store".equals(packageName) && type == PackageManager.CERT_INPUT_RAW_X509
                    && Arrays.equals(certificate, INSTALLED.toByteArray());
        }
    }
}
