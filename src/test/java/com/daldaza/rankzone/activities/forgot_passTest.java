/*
 * Checks the password reset screen: setUp creates one email account through FirebaseAuth and opens
 * forgot_pass, and send() types an address, taps send and idles the main looper so the resulting
 * toast is shown. Only that account's address gets the sent toast.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J40: a password reset mail goes only to the email of an email account. */
@RunWith(RobolectricTestRunner.class)
public class forgot_passTest {
    private forgot_pass activity;

    @Before
    public void setUp() {
        // The only account; any other address is unknown to auth.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        activity = Robolectric.buildActivity(forgot_pass.class).setup().get();
    }

    private void send(String email) {
        ((EditText) activity.findViewById(R.id.FP_Email)).setText(email);
        activity.findViewById(R.id.FP_SendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountEmailGetsTheResetMail() {
        send("ann@example.com");
        assertEquals(activity.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrInvalidEmailGetsNoMail() {
        send("bob@example.com");
        assertEquals(activity.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
        // After the reset, an address with no top-level domain must show no toast at all, unlike
        // the unknown address above.
        ShadowToast.reset();
        send("ann@example");
        assertNull(ShadowToast.getLatestToast());
    }
}
