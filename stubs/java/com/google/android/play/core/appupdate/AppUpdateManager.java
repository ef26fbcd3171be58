// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManager: the Play Store
// can't be had. It answers "no update available" until a test publishes one; flows are recorded,
// not installed. The state is process-wide, so the app's manager and the test see the same.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import java.util.ArrayList;
import java.util.List;

public final class AppUpdateManager {
    static final AppUpdateManager INSTANCE = new AppUpdateManager();

    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int publishedVersion;
    private boolean flexibleAllowed;
    private boolean immediateAllowed;
    private int installStatus = InstallStatus.UNKNOWN;
    private int startedFlowType = -1;
    private int startedFlowRequestCode = -1;
    private int completeUpdateCalls;

    private AppUpdateManager() {
    }

    public synchronized Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(publishedVersion, installStatus, flexibleAllowed, immediateAllowed));
    }

    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /** Records the flow's type and request code; false when the info does not allow that type. */
    public synchronized boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity,
            AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(options.appUpdateType())) return false;
        startedFlowType = options.appUpdateType();
        startedFlowRequestCode = requestCode;
        return true;
    }

    public synchronized Task<Void> completeUpdate() {
        completeUpdateCalls++;
        return Tasks.forResult(null);
    }

    // For tests (the Play Store's side).

    /** From now on getAppUpdateInfo offers versionCode with the allowed update types. */
    public static void publish(int versionCode, boolean flexibleAllowed, boolean immediateAllowed) {
        synchronized (INSTANCE) {
            INSTANCE.publishedVersion = versionCode;
            INSTANCE.flexibleAllowed = flexibleAllowed;
            INSTANCE.immediateAllowed = immediateAllowed;
        }
    }

    /** Sets the install status (an InstallStatus value) and reports it to the registered listeners
     *  on the calling thread (call it on the main thread, as Play does). */
    public static void reportInstallStatus(int installStatus) {
        List<InstallStateUpdatedListener> current;
        synchronized (INSTANCE) {
            INSTANCE.installStatus = installStatus;
            current = new ArrayList<>(INSTANCE.listeners);
        }
        for (InstallStateUpdatedListener listener : current) listener.onStateUpdate(new InstallState(installStatus));
    }

    /** The AppUpdateType of the last started flow, or -1 if none was started. */
    public static int startedFlowType() {
        synchronized (INSTANCE) {
            return INSTANCE.startedFlowType;
        }
    }

    /** The request code of the last started flow, or -1 if none was started. */
    public static int startedFlowRequestCode() {
        synchronized (INSTANCE) {
            return INSTANCE.startedFlowRequestCode;
        }
    }

    public static int completeUpdateCalls() {
        synchronized (INSTANCE) {
            return INSTANCE.completeUpdateCalls;
        }
    }
}
