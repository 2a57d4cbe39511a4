/*
 * Application class that prepares app-wide services at process start: multidex in
 * attachBaseContext, then crash collection, and for signed-in users a persistent database cache
 * and a shared image loader.
 */
package com.daldaza.rankzone.others;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import android.support.multidex.MultiDex;
import com.squareup.picasso.Picasso;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.FirebaseDatabase;

import com.squareup.picasso.OkHttpDownloader;

public class application extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes held in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrash.setCrashCollectionEnabled(true);
        if (getSharedPreferences("main", MODE_PRIVATE).getBoolean("signed", false)) {
            // Reached only when the "signed" flag in the "main" preferences is true; persistence
            // has to be enabled before the database is used in any other way.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            Picasso.Builder builder = new Picasso.Builder(this);
            builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
            Picasso iLoader = builder.build();
            // The coloured source markers are for debuggable builds only.
            iLoader.setIndicatorsEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            Picasso.setSingletonInstance(iLoader);
        }
    }
}
