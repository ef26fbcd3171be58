package com.melrivo.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The prompt rule behind job 19, where PlayUpdateTest would not see a fault. */
public class UpdatePromptPolicyTest {
    // AppUpdateController passes whether the check is manual as the last argument.
    private static final boolean AUTOMATIC = false, MANUAL = true;
    private static final long DAY = 86_400_000L, AT = 1_800_000_000_000L;

    @Test public void deferralHoldsOneVersionForOneDay() {
        assertFalse(UpdatePromptPolicy.shouldPrompt(38, 38, 0, 0L, AT, MANUAL));
        assertFalse(UpdatePromptPolicy.shouldPrompt(39, 38, 39, AT, AT + DAY - 1, AUTOMATIC));
        assertTrue(UpdatePromptPolicy.shouldPrompt(39, 38, 39, AT, AT + DAY, AUTOMATIC));
        assertTrue(UpdatePromptPolicy.shouldPrompt(40, 38, 39, AT, AT + 1, AUTOMATIC));
        assertTrue(UpdatePromptPolicy.shouldPrompt(39, 38, 39, AT, AT - 1, AUTOMATIC));
    }
}
