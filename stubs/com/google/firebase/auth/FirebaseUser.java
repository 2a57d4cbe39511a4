// Stand-in for Firebase Authentication's FirebaseUser (not served on Maven Central): an email and
// password account. Its provider data is the "firebase" entry and then the "password" entry.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public List<? extends UserInfo> getProviderData() {
        return Arrays.asList(this, new UserInfo() {
            @Override
            public String getProviderId() {
                return "password";
            }
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            boolean match = credential.email.equalsIgnoreCase(email) && credential.password.equals(password);
            return FirebaseAuth.result(null, match ? null : FirebaseAuth.WRONG_PASSWORD);
        }
    }

    public Task<Void> updateEmail(String email) {
        synchronized (auth) {
            String error = auth.checkNewEmail(email, this);
            if (error == null) {
                auth.accounts.remove(this.email.toLowerCase());
                auth.accounts.put(email.toLowerCase(), this);
                this.email = email;
            }
            return FirebaseAuth.result(null, error);
        }
    }

    public Task<Void> updatePassword(String password) {
        synchronized (auth) {
            String error = FirebaseAuth.checkPassword(password);
            if (error == null) this.password = password;
            return FirebaseAuth.result(null, error);
        }
    }

    public Task<Void> sendEmailVerification() {
        // Completes successfully at once and sends nothing, whereas Firebase emails a verification
        // link to the user's address.
        return FirebaseAuth.result(null, null);
    }
}
