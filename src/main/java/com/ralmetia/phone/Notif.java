/*
 * Holds the three channel ids used by the call notifications and creates those channels on API 26
 * and above. builder and the two PendingIntent helpers let callers build notifications the same
 * way on every API level. Both PendingIntents are immutable and replace the extras of an existing
 * match.
 */
package com.ralmetia.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Notification channels and helpers shared by the call notifications. */
public class Notif {

    public static final String CH_INCOMING = "incoming";
    public static final String CH_ONGOING = "ongoing";
    public static final String CH_MISSED = "missed";

    public static void channels(Context c) {
        // Below API 26 channels do not exist, so nothing is created.
        if (Build.VERSION.SDK_INT < 26) return;
        // Creating a channel with an existing id keeps the user's settings for it, so calling this
        // before each post is harmless.
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        // Silent: this channel has no sound or vibration of its own.
        NotificationChannel in = new NotificationChannel(CH_INCOMING,
                "שיחות נכנסות", NotificationManager.IMPORTANCE_HIGH);
        in.setSound(null, null);
        in.enableVibration(false);
        nm.createNotificationChannel(in);

        NotificationChannel on = new NotificationChannel(CH_ONGOING,
                "שיחה פעילה", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(on);

        NotificationChannel mis = new NotificationChannel(CH_MISSED,
                "שיחות שלא נענו", NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(mis);
    }

    /** Uses the channel constructor only on API 26 and above. */
    public static Notification.Builder builder(Context c, String channel) {
        return Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel)
                : new Notification.Builder(c);
    }

    /**
     * The request code keeps intents of different callers apart; MissedNotifier uses 3, the same
     * as its notification id.
     */
    public static PendingIntent activity(Context c, int code, Intent i) {
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent broadcast(Context c, String action) {
        Intent i = new Intent(c, CallReceiver.class).setAction(action);
        // Using the action's hash as the request code gives each action its own PendingIntent
        // aimed at CallReceiver.
        return PendingIntent.getBroadcast(c, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
