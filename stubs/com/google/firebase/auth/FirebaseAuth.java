// Stand-in for Firebase Authentication's FirebaseAuth (not served on Maven Central): email and password
// accounts of the running app, and the signed-in user. Results come as Tasks completed on the main looper.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    private static FirebaseAuth instance;

    private final FirebaseApp app;
    /** Accounts by lower-cased email. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String error = checkNewEmail(email, null);
        if (error == null) error = checkPassword(password);
        if (error != null) return result(null, error);
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) uid.append(chars.charAt(random.nextInt(chars.length())));
        FirebaseUser user = new FirebaseUser(this, uid.toString(), email, password);
        accounts.put(email.toLowerCase(), user);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A null email fails here on toLowerCase with a NullPointerException, where the library
        // rejects it with IllegalArgumentException; a badly formatted email gives NO_USER here
        // rather than the library's invalid-email error.
        FirebaseUser user = accounts.get(email.toLowerCase());
        if (user == null) return result(null, NO_USER);
        if (!user.password.equals(password)) return result(null, WRONG_PASSWORD);
        return signIn(user);
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return result(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        }, null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return result(null, "The email address is badly formatted.");
        final List<String> providers = accounts.containsKey(email.toLowerCase())
                ? Collections.singletonList("password") : Collections.<String>emptyList();
        return result(new ProviderQueryResult() {
            @Override
            public List<String> getProviders() {
                return providers;
            }
        }, null);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        // There is no mail service here: the request is only checked against the accounts.
        return result(null, accounts.containsKey(email.toLowerCase()) ? null : NO_USER);
    }

    /** Why email can't become the address of an account (other than owner), or null. */
    String checkNewEmail(String email, FirebaseUser owner) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return "The email address is badly formatted.";
        FirebaseUser user = accounts.get(email.toLowerCase());
        return user != null && user != owner ? "The email address is already in use by another account." : null;
    }

    static String checkPassword(String password) {
        return password.length() < 6 ? "The given password is invalid. [ Password should be at least 6 characters ]" : null;
    }

    /**
     * Failures are plain Exceptions that carry only the message, where the library fails with
     * typed FirebaseAuthException subclasses such as FirebaseAuthWeakPasswordException.
     */
    static <T> Task<T> result(T value, String error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (error == null) source.setResult(value);
        else source.setException(new Exception(error));
        return source.getTask();
    }
}
