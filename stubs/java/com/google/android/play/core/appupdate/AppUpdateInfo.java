// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateInfo: what the Play
// Store stand-in (AppUpdateManager) answers about an update.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int availableVersionCode;
    private final int installStatus;
    private final boolean flexibleAllowed;
    private final boolean immediateAllowed;

    AppUpdateInfo(int availableVersionCode, int installStatus, boolean flexibleAllowed, boolean immediateAllowed) {
        this.availableVersionCode = availableVersionCode;
        this.installStatus = installStatus;
        this.flexibleAllowed = flexibleAllowed;
        this.immediateAllowed = immediateAllowed;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int installStatus() {
        return installStatus;
    }

    /** Nothing published (version 0) means no update. */
    public int updateAvailability() {
        return availableVersionCode == 0 ? UpdateAvailability.UPDATE_NOT_AVAILABLE : UpdateAvailability.UPDATE_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        if (updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return false;
        return appUpdateType == AppUpdateType.IMMEDIATE ? immediateAllowed : appUpdateType == AppUpdateType.FLEXIBLE && flexibleAllowed;
    }
}
