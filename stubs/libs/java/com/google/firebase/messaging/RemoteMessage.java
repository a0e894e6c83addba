// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written from the app's callers: one push message and its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The message's key/value payload. */
    public Map<String, String> getData() {
        return data;
    }
}
