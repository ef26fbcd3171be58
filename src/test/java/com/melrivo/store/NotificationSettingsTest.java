/*
 * Opens the notification settings from three places on one activity: the drawer, the header bell
 * and the account page. Permission answers are sent by calling onRequestPermissionsResult with the
 * recorded request's code. Results are read from PushRuntime's preferences and consent state, the
 * cookie store, the notification channel and toasts. Order matters: the refusal runs first, while
 * no consent exists. The grant creates the channel that the posted notification uses. Disabling
 * then has to cancel that notification.
 */
package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: drawer, bell and account page open the settings; refuse, enable and disable notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationSettingsTest {
    @Test public void refuseEnableDisable() throws Exception {
        MainActivity activity = AppRun.start();
        Application app = activity.getApplication();
        SharedPreferences prefs = PushRuntime.prefs(app);

        // Drawer → enable → the permission is refused: no consent, the system settings are offered.
        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "الإشعارات");
        // getLatestAlertDialog returns the last dialog shown, so each check reads it right after
        // the tap that opens it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("فعّلي الإشعارات"));
        screenshot(dialog, "notification-settings");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.PermissionsRequest asked = permissionRequest(activity, null);
        // Robolectric records the request but never answers it. The test sends the denial itself,
        // with the same request code, so the activity can match it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        assertFalse(PushRuntime.consented(app));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("الإشعارات متوقفة لدانتيل"));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The refusal dialog's positive button starts the system's notification settings for the
        // app.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());

        // Header bell → enable → granted: config, channel, device session, consent v2, token registered.
        AppRun.tap(activity, "إشعارات دانتيل");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passing the earlier request makes the wait ignore it and return only the bell's new
        // request.
        asked = permissionRequest(activity, asked);
        // The permission is also granted in the shadow application, so permission checks made
        // afterwards agree with the granted result.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Enabling finishes in the background, so wait for its toast before reading the
        // preferences.
        AppRun.waitFor("enabled", () -> "تم تفعيل إشعارات دانتيل.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs.getBoolean("subscribed", false));
        assertEquals(2, prefs.getInt("consent_version", 0));
        assertTrue(PushRuntime.consented(app));
        // The store home URL must carry a device cookie of 64 hex characters. The regex accepts it
        // at the start, in the middle or at the end of the cookie string.
        assertTrue(CookieManager.getInstance().getCookie(UrlPolicy.HOME).matches("(.*; )?melrivo_device=[a-f0-9]{64}(;.*)?"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("العروض والطلبات", manager.getNotificationChannel(PushRuntime.CHANNEL).getName().toString());

        // Account page → disable: consent cleared, notifications cancelled, the store told.
        manager.notify(7, new Notification.Builder(app, PushRuntime.CHANNEL).setSmallIcon(R.drawable.ic_stat_melrivo).build());
        AppRun.tap(activity, "حسابي");
        AppRun.tap(activity, "إعدادات الإشعارات");
        AlertDialog on = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(on).getMessage().toString().startsWith("الإشعارات مفعّلة على هذا الجهاز"));
        on.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(PushRuntime.consented(app));
        assertEquals(0, shadowOf(manager).size());
        AppRun.waitFor("disable accepted", () -> "تم إيقاف الإشعارات.".equals(ShadowToast.getTextOfLatestToast()));
        // The default is true, so this passes only if pending_disable was written as false, not if
        // the key is absent.
        assertFalse(prefs.getBoolean("pending_disable", true));
    }

    /** Waits for a permission request newer than the previous one; takes the system's permission screen off the queue. */
    private static ShadowActivity.PermissionsRequest permissionRequest(MainActivity activity, ShadowActivity.PermissionsRequest previous) {
        ShadowActivity shadow = shadowOf(activity);
        // Compared by identity, since the shadow keeps returning the same last request object
        // until a newer one is recorded.
        AppRun.waitFor("permission request", () -> shadow.getLastRequestedPermission() != null && shadow.getLastRequestedPermission() != previous);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Removes the permission screen that the request queued as a started activity, so the
        // later getNextStartedActivity call returns the settings intent.
        shadow.getNextStartedActivity();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        return request;
    }

    private static void screenshot(AlertDialog dialog, String name) throws Exception {
        android.view.View decor = dialog.getWindow().getDecorView();
        // Both sides are clamped to at least 1 because createBitmap rejects a zero size, which a
        // decor view that was never laid out reports.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        java.io.File file = new java.io.File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }
}
