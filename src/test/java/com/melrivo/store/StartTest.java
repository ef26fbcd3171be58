package com.melrivo.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the first launch shows the welcome overlay, which goes for good, and the catalog loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test public void welcomeOnceThenCatalog() throws Exception {
        MainActivity first = AppRun.launch().get();
        AppRun.screenshot(first, "welcome");
        AppRun.tap(first, "ابدئي التسوّق");
        assertNull(AppRun.find(first, "ابدئي التسوّق"));
        AppRun.await(first, "متوفر الآن");
        AppRun.screenshot(first, "start");
        first.finish();
        MainActivity again = AppRun.launch().get();
        assertNull(AppRun.find(again, "ابدئي التسوّق"));
        assertNotNull(AppRun.await(again, "متوفر الآن"));
    }
}
