/*
 * Robolectric tests for the change_email screen. setUp signs in ann with a verified flag and a
 * usernames entry of the form uid%email. Each test fills the form with a current email and submits
 * it, then the signed-in user and the database are read back.
 */
package com.daldaza.rankzone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J38: the email changes, with the username's entry and the verified flag, only from the right current email. */
@RunWith(RobolectricTestRunner.class)
public class change_emailTest {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    private FirebaseUser user;
    private String uid;

    @Before
    public void setUp() {
        // Creating the account also signs it in, which the next line depends on since it reads
        // getCurrentUser at once.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        user = FirebaseAuth.getInstance().getCurrentUser();
        uid = user.getUid();
        db.child("users").child(uid).child("u").setValue("ann");
        db.child("users").child(uid).child("v").setValue(true);
        db.child("usernames").child("ann").setValue(uid + "%ann@example.com");
    }

    private void change(String current) {
        // A new activity is built per call, and setup takes it through create, start and resume.
        change_email activity = Robolectric.buildActivity(change_email.class).setup().get();
        ((EditText) activity.findViewById(R.id.CE_CurrentEmail)).setText(current);
        ((EditText) activity.findViewById(R.id.CE_UpdatedEmail)).setText("ann.new@example.com");
        activity.findViewById(R.id.CE_Btn).performClick();
        // Idling runs the queued auth and database callbacks before the asserts read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Single-value read: the listener writes into a one-element array because the anonymous class
     * can only capture final locals; the value stays null if onCancelled fires or nothing is
     * delivered during the idle.
     */
    private Object read(DatabaseReference ref) {
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void matchingCurrentEmailChangesIt() {
        change("ann@example.com");
        assertEquals("ann.new@example.com", user.getEmail());
        assertEquals(uid + "%ann.new@example.com", read(db.child("usernames").child("ann")));
        // A successful change also resets v from true to false.
        assertEquals(false, read(db.child("users").child(uid).child("v")));
    }

    @Test
    public void otherCurrentEmailChangesNothing() {
        change("bob@example.com");
        assertEquals("ann@example.com", user.getEmail());
        assertEquals(uid + "%ann@example.com", read(db.child("usernames").child("ann")));
        assertEquals(true, read(db.child("users").child(uid).child("v")));
    }
}
