// Stand-in for Firebase Crash Reporting's FirebaseCrash (not served on Maven Central). There is no
// report service here, so collection has nowhere to send to.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void setCrashCollectionEnabled(boolean enabled) {
    }
}
