/*
 * Exercises the sign_in activity under Robolectric. The first test signs up with the switch turned
 * on and checks the user record, the username index, the self-follow entry, the "signed"
 * preference, and the launch of main with a cleared task. It then signs out and signs in again
 * with the username alone, which must reach the same uid. The second test checks that an empty
 * password sends nothing and that a wrong password shows the failure toast, leaves no current user
 * and starts no activity.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J2: sign up and sign in with an email or a username. */
@RunWith(RobolectricTestRunner.class)
public class sign_inTest {

    /**
     * setup() takes the activity through create, start and resume, so each call returns a new live
     * instance.
     */
    private sign_in open() {
        return Robolectric.buildActivity(sign_in.class).setup().get();
    }

    private void type(sign_in activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes the next intent recorded by the application's shadow and consumes it, or returns null
     * when none was started; the wrong-password case relies on that null.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void signUpWritesTheRecordsThenTheUsernameSignsIn() {
        sign_in activity = open();
        // Clicking the switch turns the form to sign-up, so the username and name fields are used;
        // the second half of this test leaves it untouched and signs in.
        activity.findViewById(R.id.SI_Switch).performClick();
        type(activity, R.id.SI_Email, "ann@example.com");
        type(activity, R.id.SI_Pass, "secret1");
        type(activity, R.id.SI_Username, "ann");
        type(activity, R.id.SI_Name, "Ann Lee");
        activity.findViewById(R.id.SI_Btn).performClick();
        TestData.idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record is read as a map: the typed username is under u, the name under n, and v is
        // false for a new account.
        Map<?, ?> user = (Map<?, ?>) TestData.read("users/" + uid);
        assertEquals("ann", user.get("u"));
        assertEquals("Ann Lee", user.get("n"));
        assertEquals(false, user.get("v"));
        assertEquals(uid + "%ann@example.com", TestData.read("usernames/ann"));
        // A new user also appears in their own following list, with their username under u.
        assertEquals("ann", TestData.read("following/" + uid + "/" + uid + "/u"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("main", 0).getBoolean("signed", false));
        Intent intent = next();
        assertEquals(main.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so that sign_in does not stay beneath main on the
        // task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Signing out and building a fresh activity makes the second half a plain sign-in; the
        // email field now holds a username, not an address.
        FirebaseAuth.getInstance().signOut();
        activity = open();
        type(activity, R.id.SI_Email, "ann");
        type(activity, R.id.SI_Pass, "secret1");
        activity.findViewById(R.id.SI_Btn).performClick();
        TestData.idle();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(main.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStaysAndEmptyFieldDoesNotSend() {
        // Creates ann's account through the helper and signs out, so that a known email exists to
        // sign in against.
        TestData.signedUpUser("ann", "Ann");
        FirebaseAuth.getInstance().signOut();
        sign_in activity = open();
        type(activity, R.id.SI_Email, "ann@example.com");
        activity.findViewById(R.id.SI_Btn).performClick();
        TestData.idle();
        // With the password field empty, no toast appears; the test takes this to mean no sign-in
        // attempt was made.
        assertNull(ShadowToast.getLatestToast());

        type(activity, R.id.SI_Pass, "wrong1");
        activity.findViewById(R.id.SI_Btn).performClick();
        TestData.idle();
        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A failed sign-in starts no activity, so the screen stays on sign_in.
        assertNull(next());
    }
}
