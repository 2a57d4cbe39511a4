// Stand-in for Firebase Instance ID's FirebaseInstanceId (not served on Maven Central): a random token,
// made on first use and kept in the app's preferences for the life of the install.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[114];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
