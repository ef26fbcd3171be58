package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: installed from Google Play, updates go through Play's in-app update flow (the Play stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PlayUpdateTest {
    private static final String OFFER = "تحديث جديد لدانتيل";

    @Test public void checkDeferFlexibleFlowComplete() {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.melrivo.store", "com.android.vending");
        ActivityController<MainActivity> controller = AppRun.launch();
        MainActivity activity = controller.get();
        AppRun.tap(activity, "ابدئي التسوّق");

        // Nothing published on Play: a manual check says so.
        checkFromDrawer(activity);
        assertEquals("لا يوجد تحديث متاح لك على Google Play حاليًا.", ShadowToast.getTextOfLatestToast());

        // Published (flexible only): coming back to the app checks and offers it; "later" holds it back.
        AppUpdateManager.publish(39, true, false);
        returnToApp(controller);
        shownDialog(OFFER).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        returnToApp(controller);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A manual check offers it anyway; "update now" starts Play's flexible flow for request 5208.
        checkFromDrawer(activity);
        shownDialog(OFFER).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(AppUpdateType.FLEXIBLE, AppUpdateManager.startedFlowType());
        assertEquals(5208, AppUpdateManager.startedFlowRequestCode());
        shadowOf(activity).callOnActivityResult(5208, Activity.RESULT_OK, null);
        assertEquals("بدأ تنزيل التحديث. يمكنك متابعة التسوق.", ShadowToast.getTextOfLatestToast());

        // Play reports the download finished: "install and reopen" completes the update.
        AppUpdateManager.reportInstallStatus(InstallStatus.DOWNLOADED);
        AppRun.idle();
        shownDialog("التحديث جاهز").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(1, AppUpdateManager.completeUpdateCalls());
    }

    private static void checkFromDrawer(MainActivity activity) {
        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "البحث عن تحديث");
    }

    /** The app goes to the background and back; the controller checks 600 ms after resuming. */
    private static void returnToApp(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog shownDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
