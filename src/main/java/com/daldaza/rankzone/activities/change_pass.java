/*
 * Lets a signed-in user change their password by typing the current one and a new one. Each field
 * has a text watcher that sets its own validity flag through updateSubmitButton, which enables and
 * restyles the submit button only when both flags are true. Submit or Enter on the new-password
 * field calls changePassword, which first reauthenticates with the current password and only then
 * sends the new one. lockInputs and unlockInputs bracket that request, and the visible progress
 * bar they toggle is what onBackPressed uses to block leaving while the request runs.
 */
package com.daldaza.rankzone.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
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
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.daldaza.rankzone.R;

import java.util.Locale;

public class change_pass extends AppCompatActivity
{
    private ImageButton backButton;
    private EditText currentPass;
    private EditText updatedPass;
    private TextView submitButton;
    private TextView forgotButton;
    private ProgressBar progressBar;

    private FirebaseUser user;

    /**
     * Starts false, like updatedPassValid, so submit stays disabled until both fields pass their
     * length check; it is only written through updateSubmitButton.
     */
    private boolean currentPassValid;
    private boolean updatedPassValid = false;

    private void setCurrentPassValid(Boolean value){
        updateSubmitButton(value, null);
    }

    /**
     * A null argument leaves that flag unchanged, so each watcher can update just its own flag
     * through setCurrentPassValid or setUpdatedPassValid while the button reflects both. Example:
     * the current field has six characters and the new one has three, so the button stays disabled
     * with grey text and the empty background.
     */
    private void updateSubmitButton(Boolean currentValue, Boolean updatedValue) {
        if (currentValue != null) {
            currentPassValid = currentValue;
        }
        if (updatedValue != null) {
            updatedPassValid = updatedValue;
        }
        if (currentPassValid && updatedPassValid) {
            submitButton.setEnabled(true);
            submitButton.setTextColor(Color.parseColor("#ffffff"));
            submitButton.setBackgroundResource(R.drawable.filled_background);
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(Color.parseColor("#bdbdbd"));
            submitButton.setBackgroundResource(R.drawable.empty_background);
        }
        // Apply padding below API 20
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // 15 dp converted to pixels for this screen's density, so at a density of 2.0 each
            // side gets 30 px. It is set after the background is swapped, on every call.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            submitButton.setPadding(padding, padding, padding, padding);
        }
    }

    private void setUpdatedPassValid(Boolean value) {
        updateSubmitButton(null, value);
    }

    /**
     * Returns false when there is no active network at all; otherwise it returns whether that
     * network is connected or connecting.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Reads both fields, rechecks the two flags and connectivity, then chains reauthenticate and
     * updatePassword. Every failure path shows a toast and calls unlockInputs; success closes the
     * screen.
     */
    private void changePassword() {
        final String currentPassword = currentPass.getText().toString().trim();
        final String newPassword = updatedPass.getText().toString().trim();
        // True when any check fails, and the request goes ahead only when it is false. The
        // non-short-circuit | always runs the network check.
        boolean anyCheckFails = !currentPassValid | !updatedPassValid | !isNetworkAvailable();
        if (!anyCheckFails) {
            lockInputs();
            // Reauthentication here uses email credentials, so a user without an email gets the
            // generic error and the inputs back.
            if (user.getEmail() != null){
                AuthCredential authCredential = EmailAuthProvider.getCredential(user.getEmail(), currentPassword);
                // The new password is only sent once reauthentication with the current password
                // succeeds; a wrong current password ends in the change-password error instead.
                user.reauthenticate(authCredential).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> reAuthenticateTask) {
                        if (reAuthenticateTask.isSuccessful()){
                            user.updatePassword(newPassword).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> updatePasswordTask) {
                                    if (updatePasswordTask.isSuccessful()) {
                                        Toast.makeText(change_pass.this, R.string.updated_successfully, Toast.LENGTH_LONG).show();
                                        // Closing the screen is the only exit on success, so
                                        // unlockInputs is not needed on this path.
                                        finish();
                                    } else {
                                        Toast.makeText(change_pass.this, R.string.error, Toast.LENGTH_SHORT).show();
                                        unlockInputs();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(change_pass.this, R.string.error_change_pass, Toast.LENGTH_SHORT).show();
                            unlockInputs();
                        }
                    }
                });
            } else {
                Toast.makeText(change_pass.this, R.string.error, Toast.LENGTH_SHORT).show();
                unlockInputs();
            }
        }
    }

    /**
     * The progress bar turned visible here is what onBackPressed checks, so both the system back
     * key and the toolbar back button do nothing until unlockInputs hides it again.
     */
    private void lockInputs() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPass.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(updatedPass.getWindowToken(), 0);
        progressBar.setVisibility(View.VISIBLE);
        currentPass.clearFocus();
        updatedPass.clearFocus();
        progressBar.setEnabled(false);
        currentPass.setEnabled(false);
        updatedPass.setEnabled(false);
        backButton.setEnabled(false);
        submitButton.setEnabled(false);
        forgotButton.setEnabled(false);
    }

    /**
     * Submit is re-enabled directly rather than through updateSubmitButton, so its text color and
     * background are left as they were.
     */
    private void unlockInputs() {
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(true);
        currentPass.setEnabled(true);
        updatedPass.setEnabled(true);
        backButton.setEnabled(true);
        submitButton.setEnabled(true);
        forgotButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress bar is showing, that is, between lockInputs and
        // unlockInputs.
        if (progressBar.getVisibility() == View.GONE) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pass);
        MultiDex.install(this);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        user = firebaseAuth.getCurrentUser();
        assert user != null;

        backButton = findViewById(R.id.CP_Back_Btn);
        currentPass = findViewById(R.id.CP_CurrentPass);
        // The input type and transformation method together make the field take text input and
        // display it as masked characters.
        currentPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        currentPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        updatedPass = findViewById(R.id.CP_UpdatedPass);
        updatedPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        updatedPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        submitButton = findViewById(R.id.CP_Btn);
        submitButton.setEnabled(false);
        progressBar = findViewById(R.id.CP_PB);
        forgotButton = findViewById(R.id.CP_FG_Btn);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Locale.getDefault().getLanguage().equals("ar")) {
            // Mirror the back arrow for Arabic below API 20
            backButton.setScaleX(-1);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        currentPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Greater than 5 means at least six characters: "abc12" sets the flag false and
                // shows pass_press, while "abc123" sets it true and shows pass_on. For Arabic the
                // icon goes in the right-hand drawable slot instead of the left.
                if (editable.length() > 5) {
                    if (!Locale.getDefault().getLanguage().equals("ar")) {
                        currentPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pass_on, 0, 0, 0);
                    } else {
                        currentPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pass_on, 0);
                    }
                    setCurrentPassValid(true);
                } else {
                    if (!Locale.getDefault().getLanguage().equals("ar")) {
                        currentPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pass_press, 0, 0, 0);
                    } else {
                        currentPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pass_press, 0);
                    }
                    setCurrentPassValid(false);
                }
            }
        });

        updatedPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same six-character rule and icon placement as the current-password watcher,
                // feeding the second flag.
                if (editable.length() > 5) {
                    if (!Locale.getDefault().getLanguage().equals("ar")) {
                        updatedPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pass_on, 0, 0, 0);
                    } else {
                        updatedPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pass_on, 0);
                    }
                    setUpdatedPassValid(true);
                } else {
                    if (!Locale.getDefault().getLanguage().equals("ar")) {
                        updatedPass.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pass_press, 0, 0, 0);
                    } else {
                        updatedPass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pass_press, 0);
                    }
                    setUpdatedPassValid(false);
                }
            }
        });

        updatedPass.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter runs the same checks as the submit button, so an invalid form does
                    // nothing and a missing connection shows the no-connection toast.
                    if (currentPassValid && updatedPassValid) {
                        if (!isNetworkAvailable()) {
                            Toast.makeText(change_pass.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        } else {
                            changePassword();
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the field's own handling of
                // it still runs.
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPassValid && updatedPassValid) {
                    if (!isNetworkAvailable()) {
                        Toast.makeText(change_pass.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        changePassword();
                    }
                }
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the forgot-password screen on top of this one, so back returns here.
                Intent intent = new Intent(change_pass.this, forgot_pass.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hide keyboard on pause
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPass.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(updatedPass.getWindowToken(), 0);
        currentPass.clearFocus();
        updatedPass.clearFocus();
    }
}
