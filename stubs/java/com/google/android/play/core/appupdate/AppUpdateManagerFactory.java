// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManagerFactory: the Play
// Store can't be had, so every manager is the one process-wide stand-in AppUpdateManager.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return AppUpdateManager.INSTANCE;
    }
}
