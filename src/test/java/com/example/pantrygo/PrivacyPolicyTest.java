/*
 * Checks the gate that Get Started opens. Accept is disabled until the agreement box is ticked,
 * and while ticked it starts Login. Unticking disables it again, and Decline finishes the screen.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

/** JOBS 2: the privacy policy gate that Get Started opens (view-only mode: PrivacySecurityTest). */
public class PrivacyPolicyTest extends AppTest {

    @Test
    public void acceptWorksOnlyWhileTickedAndOpensLoginDeclineCloses() {
        click(start(MainActivity.class), R.id.btn_get_started);
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class, nextStarted());
        CheckBox agree = policy.findViewById(R.id.cbAgree);
        assertFalse(policy.findViewById(R.id.btnAccept).isEnabled());

        // performClick toggles the CheckBox, so the second click below unticks it.
        agree.performClick();
        click(policy, R.id.btnAccept);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        agree.performClick();
        assertFalse(policy.findViewById(R.id.btnAccept).isEnabled());

        click(policy, R.id.btnDecline);
        assertTrue(policy.isFinishing());
    }
}
