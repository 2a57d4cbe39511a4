// Stand-in for Firebase Authentication's AuthResult (not served on Maven Central): the user a sign-in
// or a new account gave.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
