// Stand-in for Play Core's com.google.android.play.core.install.InstallStateUpdatedListener: told
// of install state changes by the AppUpdateManager stand-in.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
