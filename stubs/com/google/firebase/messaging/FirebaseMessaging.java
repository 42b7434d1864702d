// Stand-in for Firebase Cloud Messaging's client, Google's push service, which can't be had here.
// It makes a token of its own and keeps it until deleteToken(); no message is ever sent to it
// from outside. Only the members the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Nothing here makes a token on its own, so there is nothing to switch. */
    public void setAutoInitEnabled(boolean enabled) {}

    /** The delivery token, made on first use and kept until deleteToken(). */
    public synchronized Task<String> getToken() {
        // A random UUID made locally, whereas FCM's getToken obtains its token from Google's
        // servers and can fail.
        if (token == null) token = UUID.randomUUID().toString();
        return Task.done(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Task.done(null);
    }
}
