// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served on Maven Central): a plain
// Service base; the host hands a message in by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
