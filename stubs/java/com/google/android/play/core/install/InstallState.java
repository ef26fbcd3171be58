// Stand-in for Play Core's com.google.android.play.core.install.InstallState: an install status
// reported to InstallStateUpdatedListener.
package com.google.android.play.core.install;

public final class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
