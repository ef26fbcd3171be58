/*
 * Finishes an environment switch from a fresh process. It kills the process that launched it,
 * waits 300 ms, and starts MainActivity in a cleared task. After another 300 ms it kills itself,
 * so the new environment is read from scratch on next launch.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.TextView;

public final class EnvironmentRestartActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView label = new TextView(this);
        label.setText("جارٍ فتح البيئة المختارة…");
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER);
        setContentView(label);
        int oldProcess = getIntent().getIntExtra("oldProcess", -1);
        // A missing pid (-1) or our own pid means there is no separate old process, so nothing is
        // killed.
        if (oldProcess <= 0 || oldProcess == Process.myPid()) {
            finish();
            return;
        }
        Process.killProcess(oldProcess);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            // The self-kill is delayed so that the MainActivity start and this activity's finish
            // are dispatched first.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> Process.killProcess(Process.myPid()), 300);
        }, 300);
    }
}
