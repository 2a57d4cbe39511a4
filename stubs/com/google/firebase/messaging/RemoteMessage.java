// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served on Maven Central): a data message,
// stamped with the time it was made.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final long sentTime = System.currentTimeMillis();

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
