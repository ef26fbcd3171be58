/*
 * Checks that the drawer's appearance choice recreates the activity in the chosen theme and shows
 * as kept the next time the dialog opens. By the assertions, the list positions are 0 for follow
 * system, 1 for light and 2 for dark. The test goes to dark, then to light, then back to system
 * with the device set to night mode.
 */
package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 17: drawer "المظهر" → system / light / dark; the choice is kept and the recreated activity wears it. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    /**
     * Expected ARGB colours of the screen background and the title text for each theme. They are
     * compared as hex strings so that a failure reads as colours.
     */
    private static final int DARK_BACKGROUND = 0xff100d10, LIGHT_BACKGROUND = 0xfff6f6f8;
    private static final int DARK_PINK = 0xfff3a8c4, LIGHT_PINK = 0xffc2185b;

    @Test public void appearanceChoiceIsKeptAndRecreatesInThatTheme() {
        ActivityController<MainActivity> controller = AppRun.launch();
        AppRun.tap(controller.get(), "ابدئي التسوّق");

        choose(controller, 2, 0);
        assertColours(controller.get(), DARK_BACKGROUND, DARK_PINK);
        choose(controller, 1, 2);
        assertColours(controller.get(), LIGHT_BACKGROUND, LIGHT_PINK);
        // "حسب النظام" follows the device's night mode.
        RuntimeEnvironment.setQualifiers("+night");
        // With the night qualifier set, choosing system must recreate the activity in the dark
        // colours again.
        choose(controller, 0, 1);
        assertColours(controller.get(), DARK_BACKGROUND, DARK_PINK);
    }

    /** Opens the appearance dialog, checks which choice it shows as kept, and picks another. */
    private static void choose(ActivityController<MainActivity> controller, int choice, int kept) {
        MainActivity before = controller.get();
        AppRun.tap(before, "قائمة دانتيل");
        AppRun.tap(before, "المظهر");
        AlertDialog dialog = AppRun.dialog("المظهر");
        assertEquals(kept, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(choice);
        AppRun.idle();
        // The instance taken before the click must differ from the controller's current one, which
        // proves the choice recreated the activity rather than recolouring it in place.
        assertNotSame("recreated", before, controller.get());
    }

    private static void assertColours(MainActivity activity, int background, int pink) {
        // The first child of the content frame is the screen root. Its background must be a plain
        // ColorDrawable for the cast to succeed.
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Integer.toHexString(background), Integer.toHexString(((ColorDrawable) screen.getBackground()).getColor()));
        TextView title = null;
        for (View view : AppRun.shown(screen)) if (view instanceof TextView && "دانتيل".contentEquals(((TextView) view).getText())) { title = (TextView) view; break; }
        assertEquals(Integer.toHexString(pink), Integer.toHexString(title.getCurrentTextColor()));
    }
}
