/*
 * Only stores the flag; Firebase's class also starts or stops token generation.
 */
package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Messaging, which needs Google's servers: it only keeps whether push
 * messages are turned on. Not shipped in the library's jar.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
