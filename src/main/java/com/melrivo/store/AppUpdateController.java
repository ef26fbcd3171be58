/*
 * Runs in-app updates through the Play Core AppUpdateManager for one activity. Each resume
 * schedules a delayed automatic check, and a manual check either starts a check or joins one
 * already running. handleInfo turns each getAppUpdateInfo result into one of three outcomes:
 * completing a downloaded update, offering an update in a right-to-left styled dialog, or starting
 * an immediate or flexible flow. The checking, flowInFlight and completing flags and the dialog
 * field keep checks, dialogs, flows and completions from overlapping. SharedPreferences hold the
 * last started flow and the deferral times that UpdatePromptPolicy reads. The host must forward
 * onResume, onPause, onActivityResult and close.
 */
package com.melrivo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.function.BooleanSupplier;

final class AppUpdateController implements AutoCloseable {
    /**
     * Request code passed to startUpdateFlowForResult. onActivityResult returns false for any
     * other code, so the host can route that result elsewhere.
     */
    private static final int REQUEST_UPDATE = 5208;
    private static final int ROSE = 0xffa51657;

    /**
     * AUTO stays silent on errors and when there is no update. START and COMPLETE are treated as
     * manual in handleInfo, just like MANUAL. START launches the flow right away, and COMPLETE
     * installs an update that is already downloaded.
     */
    private enum Action { AUTO, MANUAL, START, COMPLETE }

    private final Activity activity;
    /**
     * Read only for AUTO results. A developer-triggered update in progress bypasses it.
     */
    private final BooleanSupplier mayPrompt;
    private final SharedPreferences preferences;
    private final AppUpdateManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resumeCheck = () -> check(Action.AUTO);

    private boolean resumed;
    private boolean closed;
    private boolean checking;
    private boolean manualRequested;
    private boolean flowInFlight;
    private boolean completing;
    /**
     * flowVersion and flowType are persisted. After a restart, handleInfo can then tell that a
     * flexible download of the same version is still in progress, and it will not restart that
     * download as an immediate flow.
     */
    private int flowVersion;
    private int flowType = AppUpdateType.IMMEDIATE;
    private AlertDialog dialog;

    AppUpdateController(Activity activity, BooleanSupplier mayPrompt) {
        this.activity = activity;
        this.mayPrompt = mayPrompt;
        preferences = activity.getSharedPreferences("play_updates", Activity.MODE_PRIVATE);
        flowVersion = preferences.getInt("flow_version", 0);
        flowType = preferences.getInt("flow_type", AppUpdateType.IMMEDIATE);
        manager = AppUpdateManagerFactory.create(activity.getApplicationContext());

        // The listener stays registered until close, so the host must call close.
        manager.registerListener(installListener);
    }

    void onResume() {
        if (AppEnvironment.isDemo() || closed) return;
        resumed = true;
        // Returning to the activity ends any update screen. The flag is therefore cleared here as
        // well as in onActivityResult.
        flowInFlight = false;
        // Removing the callback first means rapid resumes collapse into one check 600 ms after the
        // last resume.
        handler.removeCallbacks(resumeCheck);
        handler.postDelayed(resumeCheck, 600L);
    }

    void onPause() {
        resumed = false;
        handler.removeCallbacks(resumeCheck);
        // dismiss() does not fire the cancel listener, so pausing is not recorded as a deferral.
        dismissDialog();
    }

    void checkManually() {
        if (AppEnvironment.isDemo() || !canShow()) return;
        handler.removeCallbacks(resumeCheck);
        if (dialog != null) return;
        if (flowInFlight || completing) {
            message("تحديث دانتيل قيد التنفيذ عبر Google Play.");
            return;
        }
        // When a check is already running, the flag makes its result count as manual instead of
        // starting a second request.
        if (checking) {
            manualRequested = true;
            return;
        }
        message("جارٍ البحث عن تحديث دانتيل…");
        check(Action.MANUAL);
    }

    boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_UPDATE) return false;
        // The result arrives here even after close, so the flag is reset and the code is claimed
        // before the closed test.
        flowInFlight = false;
        if (closed) return true;

        if (resultCode == Activity.RESULT_OK) {
            if (flowType == AppUpdateType.FLEXIBLE) {
                message("بدأ تنزيل التحديث. يمكنك متابعة التسوق.");
            }
        } else {
            // Any result other than OK defers the offer for the version that was launched. A plain
            // cancel stays silent, while other codes show a toast.
            defer(flowVersion, false);
            if (resultCode != Activity.RESULT_CANCELED) {
                message("لم يكتمل التحديث. يمكنك إعادة المحاولة من القائمة.");
            }
        }
        return true;
    }

    private void check(Action action) {
        // While a dialog is open, a check is running, or a flow or completion is pending, the call
        // is dropped. checking is set before the async request and cleared in both listeners.
        if (!canShow() || dialog != null || checking || flowInFlight || completing) return;
        checking = true;
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    checking = false;
                    // A manual request made while an automatic check was running upgrades it
                    boolean upgradeToManual = action == Action.AUTO && manualRequested;
                    manualRequested = false;
                    if (!canShow()) return;
                    handleInfo(info, upgradeToManual ? Action.MANUAL : action);
                })
                .addOnFailureListener(error -> {
                    checking = false;
                    // A failure stays silent for AUTO unless a manual request joined it.
                    boolean showMessage = action != Action.AUTO || manualRequested;
                    manualRequested = false;
                    if (canShow() && showMessage) message(errorMessage(error));
                });
    }

    private void handleInfo(AppUpdateInfo info, Action action) {
        int version = info.availableVersionCode();
        boolean manual = action != Action.AUTO;
        // A downloaded update is either installed (COMPLETE) or offered under the separate "ready"
        // deferral keys.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            if (action == Action.COMPLETE) completeUpdate();
            else if ((manual || mayPrompt.getAsBoolean()) && shouldPrompt(version, true, manual)) {
                showReady(version);
            }
            return;
        }

        boolean activeFlexible = info.installStatus() == InstallStatus.DOWNLOADING
                || info.installStatus() == InstallStatus.PENDING
                || info.installStatus() == InstallStatus.INSTALLING;
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // Example: flowVersion 42 with flowType FLEXIBLE and status DOWNLOADING for version 42
            // returns without action. If the recorded type was IMMEDIATE instead, the flow resumes
            // as immediate.
            if (activeFlexible && flowVersion == version && flowType == AppUpdateType.FLEXIBLE) {
                if (manual) message("تحديث دانتيل قيد التنزيل أو التثبيت عبر Google Play.");
                return;
            }
            if (shouldPrompt(version, false, manual)) startFlow(info, AppUpdateType.IMMEDIATE);
            return;
        }

        if (!manual && !mayPrompt.getAsBoolean()) return;
        if (activeFlexible) {
            if (manual) message("تحديث دانتيل قيد التنزيل أو التثبيت عبر Google Play.");
            return;
        }
        // Versions at or below the installed one count as no update.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                || version <= BuildConfig.VERSION_CODE) {
            if (manual) message("لا يوجد تحديث متاح لك على Google Play حاليًا.");
            return;
        }

        // IMMEDIATE is preferred over FLEXIBLE, and -1 marks that neither type is allowed.
        int type = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ? AppUpdateType.IMMEDIATE
                : info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ? AppUpdateType.FLEXIBLE : -1;
        if (type == -1) {
            if (manual) {
                message("يوجد تحديث، لكن Google Play لا يتيح تثبيته داخل التطبيق حاليًا. حاول لاحقًا.");
            }
            return;
        }
        // START comes from the offer dialog's update button, so it skips the prompt and deferral
        // check.
        if (action == Action.START) startFlow(info, type);
        else if (shouldPrompt(version, false, manual)) showAvailable(version);
    }

    /**
     * Missing keys read as 0. The decision is left to UpdatePromptPolicy, which also receives the
     * installed version code, the current time and the manual flag.
     */
    private boolean shouldPrompt(int version, boolean ready, boolean manual) {
        String prefix = ready ? "ready_" : "offer_";
        int deferredVersion = preferences.getInt(prefix + "version", 0);
        long deferredAt = preferences.getLong(prefix + "deferred_at", 0L);
        return UpdatePromptPolicy.shouldPrompt(
                version, BuildConfig.VERSION_CODE, deferredVersion, deferredAt,
                System.currentTimeMillis(), manual);
    }

    private void defer(int version, boolean ready) {
        // Versions not newer than the installed one are never stored. A flowVersion of 0 from
        // fresh preferences therefore records nothing.
        if (version <= BuildConfig.VERSION_CODE) return;
        String prefix = ready ? "ready_" : "offer_";
        preferences.edit()
                .putInt(prefix + "version", version)
                .putLong(prefix + "deferred_at", System.currentTimeMillis())
                .apply();
    }

    private void showAvailable(int version) {
        if (!canShow() || dialog != null) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("تحديث جديد لدانتيل")
                .setMessage("نسخة أحدث متاحة. حدّث دانتيل الآن عبر Google Play من داخل التطبيق.")
                .setPositiveButton("حدّث الآن", (d, which) -> {
                    // The dialog is dismissed first because check refuses to run while dialog is
                    // non-null.
                    dismissDialog();
                    check(Action.START);
                })
                .setNegativeButton("لاحقًا", (d, which) -> defer(version, false))
                .setOnCancelListener(d -> defer(version, false))
                .create();
        showStyledDialog();
    }

    private void showReady(int version) {
        if (!canShow() || dialog != null) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("التحديث جاهز")
                .setMessage("اكتمل التنزيل. ثبّت التحديث الآن؛ سيُعاد فتح دانتيل تلقائيًا.")
                .setPositiveButton("تثبيت وإعادة الفتح", (d, which) -> {
                    dismissDialog();
                    // Same ordering as the offer dialog. COMPLETE leads handleInfo to call
                    // completeUpdate.
                    check(Action.COMPLETE);
                })
                .setNegativeButton("لاحقًا", (d, which) -> defer(version, true))
                .setOnCancelListener(d -> defer(version, true))
                .create();
        showStyledDialog();
    }

    private void showStyledDialog() {
        AlertDialog currentDialog = dialog;
        // The field is cleared only if it still points at this dialog, so a late dismiss of an
        // older dialog cannot drop a newer one.
        currentDialog.setOnDismissListener(d -> {
            if (dialog == currentDialog) dialog = null;
        });
        // show() must run first, because the AlertDialog buttons and window are only ready for
        // styling after it.
        currentDialog.show();
        currentDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xfffff8fb);
        // A 24 dp radius converted to pixels: with a density of 3.0, it becomes 72.
        background.setCornerRadius(24 * activity.getResources().getDisplayMetrics().density);
        currentDialog.getWindow().setBackgroundDrawable(background);
        Button positive = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setTextColor(ROSE);
        Button negative = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setTextColor(Color.rgb(104, 83, 93));
    }

    private void startFlow(AppUpdateInfo info, int type) {
        if (!canShow() || flowInFlight) return;
        flowVersion = info.availableVersionCode();
        flowType = type;
        // The flow is recorded and the offer deferral cleared before launching, so a flow that was
        // accepted is not blocked by an earlier "later".
        preferences.edit().putInt("flow_version", flowVersion).putInt("flow_type", flowType)
                .remove("offer_version").remove("offer_deferred_at").apply();
        // Set before the launch so that failedToStart has a flag to reset on both failure paths.
        flowInFlight = true;
        try {
            boolean started = manager.startUpdateFlowForResult(
                    info, activity, AppUpdateOptions.newBuilder(type).build(), REQUEST_UPDATE);
            if (!started) failedToStart();
        } catch (IntentSender.SendIntentException | RuntimeException ignored) {
            failedToStart();
        }
    }

    private void failedToStart() {
        flowInFlight = false;
        // Failing to launch counts as a deferral of the offer for the recorded version.
        defer(flowVersion, false);
        message("تعذّر بدء التحديث من Google Play. حاول لاحقًا من القائمة.");
    }

    private void completeUpdate() {
        // completing blocks repeated taps until the task reports a result.
        if (!canShow() || completing) return;
        completing = true;
        manager.completeUpdate()
                .addOnSuccessListener(v -> completing = false)
                .addOnFailureListener(error -> {
                    completing = false;
                    if (canShow()) message(errorMessage(error));
                });
    }

    private static String errorMessage(Exception error) {
        // Known install error codes get specific texts. Every other code or exception type falls
        // through to the generic message.
        if (error instanceof InstallException) {
            int code = ((InstallException) error).getErrorCode();
            if (code == -10) {
                return "التحديث من داخل التطبيق يتاح بعد نشر دانتيل على Google Play والحصول عليه من المتجر بهذا الحساب.";
            }
            if (code == -5) {
                return "تحديث Google Play غير متاح لهذا الحساب أو الجهاز حاليًا. حاول لاحقًا.";
            }
            if (code == -9
                    || code == -3) {
                return "التحديث من داخل التطبيق يحتاج متجر Google Play الرسمي وجهازًا يدعم هذه الميزة.";
            }
            if (code == -6) {
                return "Google Play لا يسمح بالتثبيت حاليًا. تحقق من المساحة والبطارية ثم حاول مجددًا.";
            }
        }
        return "تعذّر التحقق من التحديث. تحقق من الاتصال وحاول لاحقًا.";
    }

    private final InstallStateUpdatedListener installListener = state -> {
        if (closed) return;
        // A download finishing while resumed triggers an AUTO check, which can show the ready
        // dialog if mayPrompt and the deferral policy allow it.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            if (resumed) {
                check(Action.AUTO);
            }
        } else if (state.installStatus() == InstallStatus.FAILED
                || state.installStatus() == InstallStatus.CANCELED) {
            // Both FAILED and CANCELED clear the flow flags and defer the offer, but only FAILED
            // shows a toast.
            flowInFlight = false;
            completing = false;
            defer(flowVersion, false);
            if (resumed && state.installStatus() == InstallStatus.FAILED) {
                message("تعذّر تنزيل التحديث. يمكنك المحاولة لاحقًا من القائمة.");
            }
        }
    };

    /**
     * Dialogs and flows need a resumed, live activity that has not been closed.
     */
    private boolean canShow() {
        return resumed && !closed && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    private void message(String text) {
        // Unlike canShow, this does not require resumed, so results that arrive while paused can
        // still show a toast.
        if (!closed && !activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    private void dismissDialog() {
        AlertDialog current = dialog;
        // The field is cleared before dismissing, so the dismiss listener finds it already null.
        dialog = null;
        if (current != null) current.dismiss();
    }

    @Override
    public void close() {
        // close is idempotent. Task listeners that are still pending will later fail canShow and
        // do nothing visible.
        if (closed) return;
        closed = true;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        manager.unregisterListener(installListener);
    }
}
