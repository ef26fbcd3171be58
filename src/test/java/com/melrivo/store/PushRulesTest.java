package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under jobs 15 and 16: what a push may show, which Firebase options pass, which cookie is sent. */
public class PushRulesTest {
    private static final String HEX = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test public void displayTextCleansAndCuts() {
        assertEquals("", PushPolicy.displayText(null, 80));
        assertEquals("عرض جديد اليوم", PushPolicy.displayText("  عرض\nجديد\tاليوم\u0007 ", 80));
        assertEquals("abcd\u2029\u206a", PushPolicy.displayText("\u202aa\u202eb\u2066c\u2069d\u2029\u206a", 80));
        assertEquals("abc", PushPolicy.displayText("\u202eabcdef", 3));
        assertEquals("ab", PushPolicy.displayText("ab\ud83d\ude00", 3));
        assertEquals("ab\ud83d\ude00", PushPolicy.displayText("ab\ud83d\ude00", 4));
    }

    @Test public void validOptionsNeedsAllFourMatching() {
        String app = "1:482913374105:android:5c8e2f1a9b3d7e60", key = "AIzaStandInKeyForLocalTests0123456789ab";
        assertTrue(PushPolicy.validOptions(app, key, "melrivo-store", "482913374105"));
        assertFalse(PushPolicy.validOptions(app, key, "melrivo-store", "482913374106"));
        assertFalse(PushPolicy.validOptions("1:482913374105:ios:5c8e2f1a9b3d7e60", key, "melrivo-store", "482913374105"));
        assertFalse(PushPolicy.validOptions(app, key.substring(1), "melrivo-store", "482913374105"));
        assertFalse(PushPolicy.validOptions(app, key, "Melrivo-store", "482913374105"));
        assertFalse(PushPolicy.validOptions(app, null, "melrivo-store", "482913374105"));
    }

    @Test public void onlyTheDeviceCookieIsSentAndMustStayTheSame() {
        String device = "melrivo_device=" + HEX;
        assertEquals(device, NotificationSessionPolicy.cookieHeader("melrivo_wallet=" + HEX + "; " + device + "; theme=dark"));
        assertNull(NotificationSessionPolicy.cookieHeader("melrivo_device=" + HEX.toUpperCase()));
        assertNull(NotificationSessionPolicy.cookieHeader("melrivo_device=" + HEX.substring(1)));
        assertNull(NotificationSessionPolicy.cookieHeader("old_melrivo_device=" + HEX));
        assertNull(NotificationSessionPolicy.cookieHeader(null));
        assertTrue(NotificationSessionPolicy.sameDevice(device, "theme=dark; " + device));
        assertFalse(NotificationSessionPolicy.sameDevice(device, "melrivo_device=" + HEX.replace('0', '1')));
        assertFalse(NotificationSessionPolicy.sameDevice(device, "theme=dark"));
        assertFalse(NotificationSessionPolicy.sameDevice(null, null));
    }
}
