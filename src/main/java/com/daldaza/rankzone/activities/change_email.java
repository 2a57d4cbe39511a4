/*
 * Lets the signed-in Firebase user replace their account email. Two TextWatchers feed
 * setSubmitButton, which keeps a flag for each field and enables submit only while both flags are
 * true. Submitting, by button or by the Enter key, checks connectivity, locks the form, then
 * chains updateEmail, sendEmailVerification and a one-time read of users/<uid>. That read decides
 * whether usernames/<username> and users/<uid>/v are rewritten before the screen closes. Every
 * failure path shows a toast and unlocks the form, and back is ignored while the progress bar is
 * visible, which marks a request in flight.
 */
package com.daldaza.rankzone.activities;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;

import java.util.Locale;

/**
 * Screen that changes the signed-in user's email. The typed current email must equal user.getEmail() and
 * the new one must match Patterns.EMAIL_ADDRESS. On success the "usernames" and "users" nodes are
 * updated and the screen closes.
 */
public class change_email extends AppCompatActivity {


    private ImageButton backButton;
    private EditText currentEmailField, newEmailField;
    private FirebaseUser user;
    /**
     * Its visibility also serves as the busy flag that onBackPressed reads.
     */
    private ProgressBar progressBar;
    private TextView submitButton;

    //Email Star

    private boolean currentEmailMatches, newEmailValid = false;

    /**
     * Passes null for the other flag so that setSubmitButton keeps its current value.
     */
    private void setCurrentEmailMatch(Boolean match){

        setSubmitButton(match, null);

    }

    /**
     * A null argument keeps that flag unchanged. The button turns active only when both stored
     * flags are true: for example, a matching current email with a still-invalid new email gives a
     * disabled, grey (#bdbdbd) button on the empty background.
     */
    private void setSubmitButton(Boolean currentEmailMatch, Boolean newEmailIsValid){

        if(currentEmailMatch !=null) currentEmailMatches=currentEmailMatch;
        if (newEmailIsValid !=null) newEmailValid=newEmailIsValid;

        if (currentEmailMatches && newEmailValid) {

            submitButton.setEnabled(true);
            submitButton.setTextColor(Color.parseColor("#ffffff"));

            submitButton.setBackgroundResource(R.drawable.filled_background);



        } else {

            submitButton.setEnabled(false);
            submitButton.setTextColor(Color.parseColor("#bdbdbd"));
            submitButton.setBackgroundResource(R.drawable.empty_background);


        }

        // Below KITKAT_WATCH, 15dp of padding is applied again after the background change,
        // converted to pixels for the display; at density 2.0 that is 30px per side.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            final int padding=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            submitButton.setPadding(padding, padding, padding, padding);

        }

    }

    private void setNewEmailValid(Boolean newEmailValid){setSubmitButton(null, newEmailValid); }


    //Email End

    private boolean isNetworkAvailable(){

        // A network that is only connecting also counts as available; no active network gives
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) return true;
        else return false;

    }

    private void submitEmailChange(){

        final String email = newEmailField.getText().toString().trim();

        // A second gate in addition to the one in the callers. The non-short-circuit "|" means
        // isNetworkAvailable runs even when a flag already fails, and failing here returns
        // silently with the form still unlocked.
        if (!currentEmailMatches | !newEmailValid | !isNetworkAvailable()) return;

        lockForm();

        // Each step starts only when the previous one succeeds: update the auth email, send the
        // verification mail, then read the user node to find the username.
        user.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {

                // A failed updateEmail ends the flow with the error_linked message, and nothing in
                // the database is touched.
                if(task.isSuccessful())

                    user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(Task<Void> task) {

                            if (task.isSuccessful())

                            {

                                final DatabaseReference user_nodes =

                                        FirebaseDatabase.getInstance().getReference().child("users");

                                final DatabaseReference username_nodes =

                                        FirebaseDatabase.getInstance().getReference().child("usernames");

                                // The username is read once; later changes to the node do not call
                                // this listener again.
                                user_nodes.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot)
                                    {

                                        // The "u" child is cast straight to String, so a value of
                                        // any other type would throw here.
                                        String username = (String) dataSnapshot.child("u").getValue();

                                        if (username != null) {

                                            // When the entry at index 1 of user.getProviderData() reports
                                            // "password", the username maps to "<uid>%<new
                                            // email>". Otherwise it maps to the uid alone. Index 1
                                            // must exist, or get(1) throws.
                                            if (user.getProviderData().get(1).getProviderId().equals("password"))
                                            {
                                                username_nodes.child(username).setValue(user.getUid()+ "%" +email);

                                            }

                                            else username_nodes.child(username).setValue(user.getUid());

                                            // Marks the database copy unverified after the email
                                            // change, since a verification mail has just been sent
                                            // for the new address.
                                            user_nodes.child(user.getUid()).child("v").setValue(Boolean.valueOf(false));

                                            Toast.makeText(change_email.this, R.string.updated_successfully, Toast.LENGTH_LONG).show();
                                            finish();

                                        }

                                        else {

                                            // Reached when the node has no "u" value; by this
                                            // point the auth email has already changed and the
                                            // verification mail has been sent.
                                            Toast.makeText(change_email.this, R.string.error, Toast.LENGTH_LONG).show();
                                            unlockForm();

                                        }
                                    }



                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {


                                        Toast.makeText(change_email.this, R.string.error, Toast.LENGTH_LONG).show();
                                        unlockForm();

                                    }

                                });

                            }

                            else {

                                // Reached when sendEmailVerification fails, after updateEmail has
                                // already succeeded.
                                Toast.makeText(change_email.this, R.string.email_use, Toast.LENGTH_SHORT).show();
                                unlockForm();

                            }

                        }

                    });

                else{

                    Toast.makeText(change_email.this, R.string.error_linked, Toast.LENGTH_LONG).show();
                    unlockForm();

                }

            }

        });

    }

    /**
     * Hides the keyboard, shows the progress bar and disables every input, so the flags cannot
     * change while a request runs. This is why unlockForm can re-enable submit without checking
     * them again.
     */
    private void lockForm(){

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(currentEmailField.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(newEmailField.getWindowToken(), 0);

        progressBar.setVisibility(View.VISIBLE);

        currentEmailField.clearFocus();
        newEmailField.clearFocus();

        progressBar.setEnabled(false);
        currentEmailField.setEnabled(false);
        newEmailField.setEnabled(false);
        backButton.setEnabled(false);
        submitButton.setEnabled(false);

    }

    private void unlockForm(){

        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(true);
        currentEmailField.setEnabled(true);
        newEmailField.setEnabled(true);
        backButton.setEnabled(true);
        submitButton.setEnabled(true);

    }

    @Override
    public void onBackPressed()

    {
        // While a request is in flight the progress bar is visible, so back does nothing until
        // unlockForm hides it or the screen finishes.
        if (progressBar.getVisibility()==View.GONE) finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email);
        android.support.multidex.MultiDex.install(this);


            user = FirebaseAuth.getInstance().getCurrentUser();
            // A Java assert is checked only when assertions are enabled at runtime.
            assert user != null;

            backButton = findViewById(R.id.CE_Back_Btn);
            currentEmailField = findViewById(R.id.CE_CurrentEmail);
            newEmailField = findViewById(R.id.CE_UpdatedEmail);
            submitButton = findViewById(R.id.CE_Btn);
            // Disabled until both TextWatchers have reported valid input.
            submitButton.setEnabled(false);
            progressBar = findViewById(R.id.CE_Progress);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                    && Locale.getDefault().getLanguage().equals("ar"))
            {
                backButton.setScaleX(-1);
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                    return;
                }
            });

            currentEmailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String currentEmailInput = s.toString().trim();

                    // The trimmed input is compared exactly with user.getEmail(), so a difference in
                    // letter case counts as a mismatch.
                    if (currentEmailInput.equals(user.getEmail())) {

                        // With an Arabic locale the status icon goes on the right side, otherwise
                        // on the left; the new-email watcher follows the same rule.
                        if (!Locale.getDefault().getLanguage().equals("ar")) {

                            currentEmailField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_on, 0, 0, 0);

                        } else currentEmailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_on, 0);

                        setCurrentEmailMatch(true);
                    }
                    else {
                        if (!Locale.getDefault().getLanguage().equals("ar"))
                            currentEmailField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_press, 0, 0, 0);

                        else currentEmailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_press, 0);
                        setCurrentEmailMatch(false);
                    }
                }
            });

            newEmailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String newEmailInput = s.toString().trim();

                    if (Patterns.EMAIL_ADDRESS.matcher(newEmailInput).matches()) {

                        if (!Locale.getDefault().getLanguage().equals("ar")) {
                            newEmailField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_on, 0, 0, 0);

                        } else newEmailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_on, 0);
                        setNewEmailValid(true);
                    }
                    else {
                        if (!Locale.getDefault().getLanguage().equals("ar"))
                            newEmailField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_press, 0, 0, 0);

                        else newEmailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_press, 0);
                        setNewEmailValid(false);
                    }
                }

            });

            newEmailField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-down half of Enter triggers a submit, so one press sends once.
                    // Returning false lets the key event continue to the field's default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && currentEmailMatches && newEmailValid) {

                        if (!isNetworkAvailable()) Toast.makeText(change_email.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        else submitEmailChange();

                    }
                    return false;
                }

            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Matches the enabled-state rule, so a tap counts only while both fields are
                    // valid; without a connection it shows a toast instead of submitting.
                    if (currentEmailMatches && newEmailValid) {

                        if (!isNetworkAvailable()) Toast.makeText(change_email.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        else submitEmailChange();

                    }
                }
            });
        }

        @Override
        protected void onPause() {
            super.onPause();

            // Leaving the screen hides the keyboard for both fields and drops their focus.
            InputMethodManager inputMethodManager =

                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentEmailField.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(newEmailField.getWindowToken(), 0);

            currentEmailField.clearFocus();
            newEmailField.clearFocus();

        }
}
