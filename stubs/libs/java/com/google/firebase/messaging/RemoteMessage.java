// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written from the app's callers: one push message, its data map and optional notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title, body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<>() : new HashMap<>(data));
        this.notification = notification;
    }

    /** The message's key/value payload (never null). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message is data only. */
    public Notification getNotification() {
        return notification;
    }
}
