/*
 * Opens the delivery page from the drawer and picks a governorate. It then finishes the activity
 * and launches a fresh one, to check that the choice comes back without any tap.
 */
package com.melrivo.store;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the drawer's delivery page; the chosen governorate is remembered across a relaunch. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    @Test public void governorateRemembered() throws Exception {
        MainActivity activity = AppRun.start();
        AppRun.laterForUpdate();
        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "التوصيل والعناوين");
        AppRun.await(activity, "توصيل بدولار واحد إلى جميع المحافظات");
        // One tap on the governorate's coverage row both shows its coverage text and marks the row
        // selected, as the next two lines check.
        AppRun.tap(activity, "حلب، عرض التغطية");
        AppRun.await(activity, "نوصل إلى حلب");
        assertNotNull(AppRun.find(activity, "حلب، محددة"));
        // Finishing ends this instance, so the second launch has no in-memory state and must
        // restore the choice from what the app saved.
        activity.finish();

        MainActivity again = AppRun.launch().get();
        AppRun.tap(again, "قائمة دانتيل");
        AppRun.tap(again, "التوصيل والعناوين");
        AppRun.await(again, "نوصل إلى حلب  ·  ١ دولار للطلب");
        assertNotNull(AppRun.find(again, "حلب، محددة"));
    }
}
