// Stand-in for Firebase Messaging's RemoteMessage, written for this project: a push message made
// from its data payload. Only the members the project calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The data payload; a key that was not sent maps to null. */
    public Map<String, String> getData() {
        return data;
    }
}
