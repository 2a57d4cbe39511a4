/*
 * Sends a password-reset email for the address typed into a single field, once that address passes
 * an email pattern check and a network is present. A text watcher keeps the `emailValid` flag and
 * the send button's look in step with the field. The send button or the Enter key calls
 * `sendResetEmail`, which first asks Firebase Auth which sign-in providers the address uses. It
 * sends the reset only for password accounts, and shows a note, a not-found error or a generic
 * error otherwise. `showProgress` and `hideProgress` lock and unlock the screen around the
 * asynchronous calls, and back navigation is ignored while the progress bar shows.
 */
package com.daldaza.rankzone.activities;

import android.content.Context;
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
import com.google.firebase.auth.ProviderQueryResult;
import com.daldaza.rankzone.R;

import java.util.List;
import java.util.Locale;

public class forgot_pass extends AppCompatActivity {

    private FirebaseAuth auth;
    private EditText emailField;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private TextView sendButton;
    /**
     * Set only through `updateSendButton` from the text watcher, and read by both send triggers
     * and `sendResetEmail`, so a send is never started for text that failed the pattern check.
     */
    private boolean emailValid = false;

    /**
     * A null argument keeps the current flag and only redraws the button, while true or false also
     * stores the new validity before the enabled state, text colour and background are chosen from
     * it.
     */
    private void updateSendButton(Boolean value) {

        if (value != null) emailValid = value;

        if (emailValid){
            sendButton.setEnabled(true);
            sendButton.setTextColor(Color.parseColor("#ffffff"));
            sendButton.setBackgroundResource(R.drawable.filled_background);
        }
        else{
            sendButton.setEnabled(false);
            sendButton.setTextColor(Color.parseColor("#bdbdbd"));
            sendButton.setBackgroundResource(R.drawable.empty_background);
        }

        // Below API 20 a 15dp padding is set on every side after the background swap, so at a
        // display density of 2.0 each side gets 30 pixels.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH){
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,getResources().getDisplayMetrics());
            sendButton.setPadding(padding,padding,padding,padding);
        }

    }

    /**
     * Counts a network that is still connecting as available, and returns false when there is no
     * active network at all.
     */
    private boolean isNetworkAvailable(){

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting();

    }

    /**
     * Repeats the validity and network checks that the callers already make, so a direct call with
     * bad input or no connection does nothing and shows no message.
     */
    private void sendResetEmail(){

        final String email = emailField.getText().toString().trim();

        boolean skipSend = false;
        if (!emailValid) skipSend = true;
        else if (!isNetworkAvailable()) skipSend = true;

        if (!skipSend){
            // The screen is locked before the request starts, and each branch of both callbacks
            // below ends in `hideProgress`, so the screen is unlocked whatever the outcome.
            showProgress();

            auth.fetchProvidersForEmail(email).addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
                @Override
                public void onComplete(Task<ProviderQueryResult> task) {
                    if (task.isSuccessful()){

                        List<String> signInTypes = task.getResult().getProviders();
                        if (signInTypes != null){
                            // Compares the provider list's text form against fixed values. Only
                            // these exact texts match, so any other text, such as a list naming
                            // two providers, ends in the generic error.
                            String signInMethod = signInTypes.toString();
                            // An account that signs in only through a social provider has no
                            // password to reset, so a note is shown instead of sending.
                            if ( signInMethod.equals("[google.com]")
                                    | signInMethod.equals("[facebook.com]")
                                    | signInMethod.equals("[twitter.com]")
                            ){
                                Toast.makeText(forgot_pass.this, R.string.forgot_pass_note, Toast.LENGTH_LONG).show();
                                hideProgress();
                            }
                            else if (signInMethod.equals("[password]")){

                                // Only a password-only account reaches the reset request, and its
                                // own result decides between the sent message and the error.
                                auth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()){
                                            Toast.makeText(forgot_pass.this, R.string.email_sent, Toast.LENGTH_LONG).show();
                                            hideProgress();
                                        }
                                        else{
                                            Toast.makeText(forgot_pass.this, R.string.error, Toast.LENGTH_SHORT).show();
                                            hideProgress();
                                        }
                                    }
                                });

                            }
                            else if (signInMethod.equals("[]")){
                                // An empty provider list means no account uses this address.
                                Toast.makeText(forgot_pass.this, R.string.error_email, Toast.LENGTH_SHORT).show();
                                hideProgress();
                            }
                            else{
                                Toast.makeText(forgot_pass.this,R.string.error, Toast.LENGTH_SHORT).show();
                                hideProgress();
                            }
                        }
                        else{
                            // A successful query that returns no provider list at all is treated
                            // like a failure.
                            Toast.makeText(forgot_pass.this,R.string.error, Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }

                    }
                    else{
                        // The provider query itself failed, for example through a network error
                        // during the call.
                        Toast.makeText(forgot_pass.this,R.string.error, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                }
            });
        }

    }

    /**
     * Hides the keyboard and disables the field and both buttons so no second request or
     * navigation starts while one is running.
     */
    private void showProgress(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(),0);
        progressBar.setVisibility(View.VISIBLE);
        emailField.clearFocus();
        progressBar.setEnabled(false);
        emailField.setEnabled(false);
        backButton.setEnabled(false);
        sendButton.setEnabled(false);
    }

    /**
     * Re-enables the send button without checking `emailValid`. The field was disabled during the
     * request, so its text and validity are unchanged.
     */
    private void hideProgress(){
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(true);
        emailField.setEnabled(true);
        backButton.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /**
     * The progress bar is visible only between `showProgress` and `hideProgress`, so back presses,
     * including those from the on-screen back button, are dropped while a request is running.
     */
    @Override
    public void onBackPressed(){
        if (progressBar.getVisibility() == View.GONE) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pass);
        android.support.multidex.MultiDex.install(this);

        //All the elements of the forgot_pass activity

        auth = FirebaseAuth.getInstance();
        emailField = findViewById(R.id.FP_Email);
        sendButton = findViewById(R.id.FP_SendBtn);
        // Starts disabled because the field starts empty, and the watcher enables it only after a
        // match.
        sendButton.setEnabled(false);
        progressBar = findViewById(R.id.FP_PB);
        backButton = findViewById(R.id.FP_Back);
        // On Arabic locales below API 20 the back arrow is mirrored by hand so that it points the
        // right-to-left way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && Locale.getDefault().getLanguage().equals("ar")) backButton.setScaleX(-1);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {forgot_pass.this.onBackPressed();
            }
        });

        // Every edit re-runs the pattern match on the trimmed text, so leading or trailing spaces
        // do not make an address invalid.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //Email Checks
                boolean checkEmail = Patterns.EMAIL_ADDRESS.matcher(s. toString().trim()).matches();
                if (checkEmail){
                    // The email icon sits on the left for most languages and on the right for
                    // Arabic, with an on icon for a valid address and a pressed icon otherwise.
                    if (!Locale.getDefault().getLanguage().equals("ar")) emailField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_on, 0, 0, 0);
                    else emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_on, 0);
                    updateSendButton(true);
                }
                else{
                    if (!Locale.getDefault().getLanguage().equals("ar")) emailField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_press, 0, 0, 0);
                    else emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_press, 0);
                    updateSendButton(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // Enter starts the same flow as the send button, but returning false leaves the key event
        // to the field's default handling as well.
        emailField.setOnKeyListener (new View.OnKeyListener() {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (emailValid) {
                                if (!isNetworkAvailable()) Toast.makeText(forgot_pass.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                                else sendResetEmail();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (emailValid) {
                    if (!isNetworkAvailable()) Toast.makeText(forgot_pass.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    else sendResetEmail();
                }
            }
        });
    }

    /**
     * Hides the keyboard and drops focus whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        emailField.clearFocus();
    }
}
