/*
 * Robolectric tests for change_pass. setUp creates and signs in ann with secret1 and opens the
 * screen. Each test submits a current password with secret2 as the new one, then proves which
 * password works by signing in again.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J39: the password changes only when the current one is given right. */
@RunWith(RobolectricTestRunner.class)
public class change_passTest {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private change_pass activity;

    @Before
    public void setUp() {
        auth.createUserWithEmailAndPassword("ann@example.com", "secret1");
        activity = Robolectric.buildActivity(change_pass.class).setup().get();
    }

    private void change(String current) {
        ((EditText) activity.findViewById(R.id.CP_CurrentPass)).setText(current);
        ((EditText) activity.findViewById(R.id.CP_UpdatedPass)).setText("secret2");
        activity.findViewById(R.id.CP_Btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs out first so the sign-in checks the stored password afresh; the task's success is read
     * only after the looper has run its callbacks.
     */
    private boolean signsInWith(String password) {
        auth.signOut();
        Task<AuthResult> task = auth.signInWithEmailAndPassword("ann@example.com", password);
        shadowOf(Looper.getMainLooper()).idle();
        return task.isSuccessful();
    }

    @Test
    public void rightCurrentPasswordChangesIt() {
        // The input type must equal the text class with the password variation exactly, so any
        // extra flag fails.
        for (int id : new int[]{R.id.CP_CurrentPass, R.id.CP_UpdatedPass}) // the keyboard is told: hidden text
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) activity.findViewById(id)).getInputType());
        change("secret1");
        assertEquals(activity.getString(R.string.updated_successfully), ShadowToast.getTextOfLatestToast());
        // On success the screen closes itself after the toast.
        assertTrue(activity.isFinishing());
        assertTrue(signsInWith("secret2"));
    }

    @Test
    public void wrongCurrentPasswordKeepsIt() {
        change("wrong12");
        assertEquals(activity.getString(R.string.error_change_pass), ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open.
        assertFalse(activity.isFinishing());
        assertTrue(signsInWith("secret1"));
    }
}
