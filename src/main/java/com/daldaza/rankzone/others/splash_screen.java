/*
 * Launch screen that routes the user once. It goes straight to main when the stored "signed" flag
 * is set and Firebase still has a current user; otherwise it goes to sign_in after a one-second
 * delay. Both paths call finish() after starting the next screen, so pressing Back does not return
 * here.
 */
package com.daldaza.rankzone.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import android.support.multidex.MultiDex;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.sign_in;

public class splash_screen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        MultiDex.install(this);

        SharedPreferences sp = getSharedPreferences("main", Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written, so a fresh install goes to
        // sign-in.
        boolean signed = sp.getBoolean("signed", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
        }

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // Both conditions must hold. A flag left true after the Firebase session has ended still
        // sends the user to sign-in.
        if (signed && currentUser != null) {
            startActivity(new Intent(splash_screen.this, main.class));
            finish();
        } else {
            // A Handler created here on the main thread posts to the main looper. The 1000 ms
            // delay applies only on the sign-in path.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(splash_screen.this, sign_in.class));
                    finish();
                }
            }, 1000);
        }
    }
}
