package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 24: while MainActivity is started, AppMetrics reports its installation id to the stand-in's
 * /api/app-activity. The stand-in keeps the reports but offers no way to read them back, so the test
 * sees the report through the app: the id it made, and the 200 it got (the stand-in answers 200 only
 * to a well-formed report, which it records; AppMetrics keeps the time of that 200 in lastSuccess).
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    @Test public void reportsInstallationIdOnlyWhileStarted() throws Exception {
        ActivityController<MainActivity> controller = AppRun.launch();
        Application app = controller.get().getApplication();
        AppMetrics metrics = null;
        for (Object callback : ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks"))
            if (callback instanceof AppMetrics) metrics = (AppMetrics) callback;
        assertNotNull("AppMetrics registered", metrics);
        AppMetrics reporter = metrics;
        AppRun.waitFor("the stand-in's 200 to the report", () -> lastSuccess(reporter) >= 0);
        assertTrue(Files.readString(new File(app.getNoBackupFilesDir(), "app-metrics-id").toPath()).matches("[a-f0-9]{32}"));

        // Stopped past the 15-minute interval: no report; started again: the next one goes out.
        long first = lastSuccess(reporter);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Thread.sleep(1000);
        AppRun.idle();
        assertEquals(first, lastSuccess(reporter));
        controller.start();
        AppRun.waitFor("a report after the restart", () -> lastSuccess(reporter) > first);
    }

    private static long lastSuccess(AppMetrics metrics) { return ReflectionHelpers.<Long>getField(metrics, "lastSuccess"); }
}
