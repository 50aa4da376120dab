/*
 * Switches Firebase Messaging auto-initialization on the shared FirebaseMessaging instance. The
 * setting is app-wide whichever FcmManager makes the call, and the last call wins.
 */
package util;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Turns push messages on and off through Firebase Messaging's auto-init.
 */
public final class FcmManager {
    public final Context context;

    public FcmManager(Context context) {
        this.context = context;
    }

    public static FcmManager with(Context context) {
        return new FcmManager(context);
    }

    public void registerFCM() {
        // Turning auto-init on lets Firebase Messaging initialize and fetch a token without an
        // explicit request.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public void unregister() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }
}
