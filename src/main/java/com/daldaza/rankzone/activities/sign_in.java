/*
 * One screen toggles between sign-in and sign-up; submit validates the fields and then takes one
 * of three paths: a username is resolved through the usernames index to an email before signing
 * in, an email signs in directly, and sign-up first checks that the username is free, then creates
 * the auth account and writes the user record, the index entry and a self-follow. showProgress
 * marks a request in flight by disabling both buttons, which together with onBackPressed blocks
 * leaving; fail ends it with a message. Every success path goes through openMain.
 */
package com.daldaza.rankzone.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.daldaza.rankzone.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign in with an email or a username and a password, or sign up with email, password, username
 * and full name. Both end with the "signed" flag set and main opened as a new task.
 */
public class sign_in extends AppCompatActivity {

    private FirebaseAuth auth;
    private DatabaseReference database;
    private EditText emailField, passField, usernameField, nameField;
    private TextView submitButton, switchButton;
    private ProgressBar progressBar;
    /**
     * Starts in sign-in mode; setSignUp keeps this flag, the extra fields and the labels in step.
     */
    private boolean signUp = false;

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private void setSignUp(boolean value) {
        signUp = value;
        usernameField.setVisibility(signUp ? View.VISIBLE : View.GONE);
        nameField.setVisibility(signUp ? View.VISIBLE : View.GONE);
        submitButton.setText(signUp ? R.string.sign_in_sign_up : R.string.sign_in_sign_in);
        switchButton.setText(signUp ? R.string.sign_in_have_account : R.string.sign_in_new_account);
    }

    /**
     * Disabling the switch as well keeps the mode from flipping while a request started in the
     * other mode is running.
     */
    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!show);
        switchButton.setEnabled(!show);
    }

    private void fail(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        showProgress(false);
    }

    private void submit() {
        final String email = emailField.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        final String pass = passField.getText().toString();
        final String username = usernameField.getText().toString().trim();
        final String name = nameField.getText().toString().trim();

        // && binds tighter than ||, so username and name are required only in sign-up mode;
        // missing fields end the call without a message.
        if (email.isEmpty() || pass.isEmpty() || signUp && (username.isEmpty() || name.isEmpty())) return;
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sign-in skips the email pattern because the same field may hold a username there.
        if (signUp && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.sign_in_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // More than 5 characters, as change_pass asks.
        if (signUp && pass.length() < 6) {
            Toast.makeText(this, R.string.sign_in_short_pass, Toast.LENGTH_SHORT).show();
            return;
        }
        // The username is a database key.
        if (signUp && !username.matches("[^.#$\\[\\]/%]+")) {
            Toast.makeText(this, R.string.sign_in_invalid_username, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(true);

        // In sign-in mode, input without "@" is taken as a username and looked up as a key under
        // usernames.
        if (!signUp && !email.contains("@")) {
            // A username maps to "uid%email" for email accounts.
            database.child("usernames").child(email).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String value = (String) dataSnapshot.getValue();
                    if (value == null || !value.contains("%")) fail(R.string.sign_in_failed);
                    else signIn(value.substring(value.indexOf('%') + 1), pass);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    fail(R.string.error);
                }
            });
        } else if (!signUp) {
            signIn(email, pass);
        } else {
            // The username is checked before the auth account is created, so a taken name leaves
            // no account behind.
            database.child("usernames").child(username).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) fail(R.string.sign_in_username_taken);
                    else createAccount(email, pass, username, name);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    fail(R.string.error);
                }
            });
        }
    }

    /**
     * Any failure from Firebase Auth, wrong password and unknown email alike, shows the one
     * sign_in_failed message.
     */
    private void signIn(String email, String pass) {
        auth.signInWithEmailAndPassword(email, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    fail(R.string.sign_in_failed);
                    return;
                }
                openMain();
            }
        });
    }

    private void createAccount(final String email, String pass, final String username, final String name) {
        auth.createUserWithEmailAndPassword(email, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    // Every creation failure is reported with the email_use message, whatever its
                    // cause.
                    fail(R.string.email_use);
                    return;
                }
                // After a successful create the new user is the current one, so its uid keys the
                // records written below.
                FirebaseUser user = auth.getCurrentUser();
                String uid = user.getUid();
                Map<String, Object> record = new HashMap<>();
                record.put("u", username);
                record.put("n", name);
                // "v" starts false for every new account.
                record.put("v", false);
                // These writes are not awaited; openMain runs while they may still be in flight.
                database.child("users").child(uid).setValue(record);
                // This "uid%email" form is what submit splits to sign in by username, and the
                // reason '%' is barred from usernames.
                database.child("usernames").child(username).setValue(uid + "%" + email);
                // Everyone follows themselves, so their own posts are in the home feed.
                database.child("following").child(uid).child(uid).child("u").setValue(username);
                // The verification mail is sent without waiting, and sign-up goes on whether or
                // not it is sent or the address is confirmed.
                user.sendEmailVerification();
                openMain();
            }
        });
    }

    private void openMain() {
        // The "signed" flag in the "main" preferences is written before main starts.
        getSharedPreferences("main", MODE_PRIVATE).edit().putBoolean("signed", true).apply();
        Intent intent = new Intent(this, main.class);
        // Clearing the task drops this screen from the back stack, so back from main does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (progressBar.getVisibility() == View.GONE) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        android.support.multidex.MultiDex.install(this);

        auth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance().getReference();
        emailField = findViewById(R.id.SI_Email);
        passField = findViewById(R.id.SI_Pass);
        usernameField = findViewById(R.id.SI_Username);
        nameField = findViewById(R.id.SI_Name);
        submitButton = findViewById(R.id.SI_Btn);
        switchButton = findViewById(R.id.SI_Switch);
        progressBar = findViewById(R.id.SI_PB);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling keeps whatever is typed; only visibility, labels and the mode change.
                setSignUp(!signUp);
            }
        });
        findViewById(R.id.SI_Forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(sign_in.this, forgot_pass.class));
            }
        });
    }
}
