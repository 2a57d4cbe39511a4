// Stand-in for Firebase Authentication's EmailAuthProvider (not served on Maven Central).
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
