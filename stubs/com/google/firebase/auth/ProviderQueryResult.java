// Stand-in for Firebase Authentication's ProviderQueryResult (not served on Maven Central): the sign-in
// providers of an email.
package com.google.firebase.auth;

import java.util.List;

public interface ProviderQueryResult {
    List<String> getProviders();
}
