/*
 * Prepares the app process. The environment is set up before the base context is attached, and
 * demo mode gets its own WebView data directory. Metrics and push state are started only in a
 * normal process that is not in demo mode and whose name does not end in ":environmentRestart".
 */
package com.melrivo.store;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

public final class MelrivoApplication extends Application {
    @Override protected void attachBaseContext(Context base) {
        // Runs on the raw base context before it is wrapped and attached.
        EnvironmentSwitchController.initialize(base);
        super.attachBaseContext(EnvironmentContext.wrap(base));
        if (AppEnvironment.isDemo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            WebView.setDataDirectorySuffix("melrivo-demo-v1");
    }
    @Override public void onCreate() {
        super.onCreate();
        if (AppEnvironment.isDemo() || restartProcess()) return;
        AppMetrics.start(this);
        PushRuntime.restore(this);
    }

    private boolean restartProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return getProcessName().endsWith(":environmentRestart");
        ActivityManager manager=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // When the process name cannot be found, it returns true, so the process is treated as a
        // restart process and metrics and push are skipped.
        if(manager==null || manager.getRunningAppProcesses()==null) return true;
        for(ActivityManager.RunningAppProcessInfo process:manager.getRunningAppProcesses())
            if(process.pid==android.os.Process.myPid()) return process.processName.endsWith(":environmentRestart");
        return true;
    }
}
