/*
 * Keeps the missed-call tray notification, id 3, in step with the call log. update queries on a
 * worker thread for missed calls still flagged new, newest first, and takes the row count and the
 * first row's caller. It then posts the notification, or cancels it when the count is 0. clear
 * marks the missed calls read through CallLogRepo and removes both this notification and the
 * system's own. Because update recounts from the provider each time, repeated calls just replace
 * the notification with the current state.
 */
package com.ralmetia.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telecom.TelecomManager;

/**
 * The missed-call notification is refreshed from the call log provider
 * (new missed calls) instead of being counted in memory.
 */
public class MissedNotifier {

    /** Recounts unseen missed calls and (de)posts the tray notification. */
    public static void update(Context ctx) {
        new Thread(() -> {
            // Stays 0 if the query throws or returns null, which leads to the cancel path below.
            int count = 0;
            String top = null;
            // Projection order fixes column 0 as the number and column 1 as the cached name.
            try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME},
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND "
                            + CallLog.Calls.NEW + "=1", null,
                    CallLog.Calls.DATE + " DESC")) {
                if (c != null) {
                    count = c.getCount();
                    if (c.moveToFirst()) {
                        String num = c.getString(0);
                        String dbName = c.getString(1);
                        // Loading Contacts here happens off the main thread, and only when a row
                        // exists.
                        if (!Contacts.loaded) Contacts.load(ctx);
                        Contacts.C hit = num == null ? null
                                : Contacts.byKey.get(Contacts.key(num));
                        // A matching contact's name wins over the name cached in the call log.
                        String who = hit != null ? hit.name : dbName;
                        // Fallback order is name, then number, then a fixed label. Example: a
                        // hidden caller with an empty number and no name shows the label.
                        top = who != null && !who.isEmpty() ? who
                                : num != null && !num.isEmpty() ? num : "מספר חסוי";
                    }
                }
            } catch (Exception ignored) {}
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // With nothing unseen, the notification is removed and no channel work is done.
            if (count == 0) {
                nm.cancel(3);
                return;
            }
            Notif.channels(ctx);
            Intent launch = new Intent(ctx, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // The title switches between singular and plural forms; for example, a count of 4
            // gives "4" followed by the plural text.
            Notification.Builder b = Notif.builder(ctx, Notif.CH_MISSED)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(count == 1 ? "שיחה שלא נענתה" : count + " שיחות שלא נענו")
                    .setContentText(top)
                    .setCategory(Notification.CATEGORY_MISSED_CALL)
                    .setAutoCancel(true)
                    .setContentIntent(Notif.activity(ctx, 3, launch));
            try { nm.notify(3, b.build()); } catch (Exception ignored) {}
        }).start();
    }

    /** Marks missed calls as read and removes the missed-call notifications. */
    public static void clear(Context ctx) {
        // Off the main thread: marking the calls read updates the call log provider.
        new Thread(() -> {
            // The read flag is cleared in the provider before cancelling, so a later update finds
            // 0 rows and stays cancelled.
            CallLogRepo.markMissedRead(ctx);
            try { ctx.getSystemService(NotificationManager.class).cancel(3); }
            catch (Exception ignored) {}
            // The system's own missed-calls notification is separate and is cleared too.
            try {
                ((TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE))
                        .cancelMissedCallsNotification();
            } catch (Exception ignored) {}
        }).start();
    }
}
