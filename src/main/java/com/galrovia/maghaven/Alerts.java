/*
 * Turns each incoming push message into a notification. The data's path is screened by
 * Lib.alertPath, then joined to the server saved in the "maghaven" preferences so
 * MainActivity.looking can be asked about that page. Otherwise the channel is created and an
 * auto-cancelling notification is posted on it, and its tap starts MainActivity with the OPEN
 * action and the path as an extra. channel runs on every message because posting to a channel that
 * does not exist yet shows nothing.
 */
package com.galrovia.maghaven;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** The messaging service: each message with a title, a body and a path becomes a notification. */
public class Alerts extends FirebaseMessagingService {

    static final String CHANNEL = "alerts";
    static final String OPEN = "com.galrovia.maghaven.OPEN";

    /** The channel that alerts are posted to. Creating it again changes nothing. */
    static void channel(Context c) {
        c.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A refused path becomes null, which skips the on-screen check below but still posts the
        // alert.
        String path = Lib.alertPath(data.get("path"));
        String server = getSharedPreferences("maghaven", MODE_PRIVATE).getString("server", null);
        // The page is already on screen: nothing to tell.
        if (path != null && MainActivity.looking(server + path)) return;
        channel(this);
        // The low 31 bits of the clock give a non-negative id that is both the notification id and
        // the PendingIntent request code, so a later alert neither replaces this one nor, through
        // FLAG_UPDATE_CURRENT, rewrites its path extra.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        Intent open = new Intent(this, MainActivity.class).setAction(OPEN).putExtra("path", path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        getSystemService(NotificationManager.class).notify(id, n);
    }
}
