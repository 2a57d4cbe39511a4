// Stand-in for Firebase Authentication's AuthCredential (not served on Maven Central): an email and
// password to check against the account.
package com.google.firebase.auth;

public class AuthCredential {
    final String email, password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
