// Stand-in for Firebase's FirebaseApp (firebase-common, not served on Maven Central): the default app,
// bound to the running Application. The other stand-ins keep their state per FirebaseApp, so a new
// Application (as in each Robolectric test) starts them afresh.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp getInstance() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (instance == null || instance.context != application) instance = new FirebaseApp(application);
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
