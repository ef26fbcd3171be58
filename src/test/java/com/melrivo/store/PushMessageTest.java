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

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: a push shows once and opens its product; onNewToken and restore at start re-register or disable. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Test public void offerShownOnceOpensProductAndRegistrationFollows() {
        ActivityController<MainActivity> controller = AppRun.launch();
        MainActivity activity = controller.get();
        AppRun.tap(activity, "ابدئي التسوّق");
        Application app = activity.getApplication();
        SharedPreferences prefs = PushRuntime.prefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppRun.tap(activity, "إشعارات دانتيل");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("subscribed", () -> prefs.getBoolean("subscribed", false));

        // The push server delivers an offer: one notification on the app's channel, only once.
        MelrivoMessagingService service = Robolectric.buildService(MelrivoMessagingService.class).create().get();
        RemoteMessage offer = new RemoteMessage.Builder("482913374105@fcm.googleapis.com").setMessageId("m-1")
                .addData("kind", "offer").addData("campaignId", "spring-1").addData("productId", "blouse-green-satin")
                .setNotification("تخفيضات الربيع", "بلوزة الساتان بسعر جديد").build();
        service.onMessageReceived(offer);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(PushRuntime.CHANNEL, shown.getChannelId());
        assertEquals("تخفيضات الربيع", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("بلوزة الساتان بسعر جديد", shown.extras.getString(Notification.EXTRA_TEXT));
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("482913374105@fcm.googleapis.com").setMessageId("m-2")
                .addData("kind", "offer").addData("campaignId", "spring-1").setNotification("تخفيضات الربيع", "مرة ثانية").build());
        assertEquals(0, shadowOf(manager).size());

        // Tapping it brings MainActivity to that product's page.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        controller.newIntent(tapped);
        AppRun.await(activity, "بلوزة ساتان لامعة بياقة مربوطة");

        // A new token registers again; restore at start re-subscribes, and disables once the permission is gone.
        prefs.edit().putBoolean("subscribed", false).apply();
        service.onNewToken("new-token");
        AppRun.waitFor("re-registered", () -> prefs.getBoolean("subscribed", false));
        prefs.edit().putBoolean("subscribed", false).apply();
        PushRuntime.restore(app);
        AppRun.waitFor("restored", () -> prefs.getBoolean("subscribed", false));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushRuntime.restore(app);
        assertFalse(PushRuntime.consented(app));
        AppRun.waitFor("disable accepted", () -> !prefs.getBoolean("pending_disable", true));
        assertFalse(prefs.getBoolean("subscribed", true));
    }
}
