/*
 * Receives the system's in-call events and mirrors them into CallManager's shared static fields
 * (service, calls, audio), calling CallManager.changed() after each so its listeners can refresh.
 * Every added call is given the same Call.Callback, which onCallRemoved takes off again.
 * updateNotification turns CallManager.primary() into one of two notifications: an incoming one
 * with answer and decline actions, or an ongoing one. The rang set lets onCallRemoved tell a
 * missed call from other disconnects and schedule MissedNotifier.
 */
package com.ralmetia.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import java.util.HashSet;

public class CallService extends InCallService {

    // Calls that have been seen ringing; a ringing call removed with a MISSED
    // cause counts as a missed call.
    private final HashSet<Call> rang = new HashSet<>();
    /**
     * Bound to the main looper, so the delayed missed-call refresh posted in onCallRemoved runs on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance serves every call, so onCallRemoved can unregister the very object that
     * onCallAdded registered.
     */
    private final Call.Callback callback = new Call.Callback() {
        @Override public void onStateChanged(Call call, int state) {
            if (state == Call.STATE_RINGING) rang.add(call);
            // Runs on every state change, so a call going from ringing to active swaps
            // notification id 1 for id 2.
            updateNotification();
            CallManager.changed();
        }
        @Override public void onDetailsChanged(Call call, Call.Details details) {
            CallManager.changed();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set as soon as the service exists; onCallAdded sets it again before it touches
        // CallManager.calls.
        CallManager.service = this;
        // Warm the contact cache in the background.
        if (!Contacts.loaded) new Thread(() -> Contacts.load(getApplicationContext())).start();
    }

    @Override
    public void onDestroy() {
        // Cleared so later changes skip the bubble instead of handing it this dead service.
        if (CallManager.service == this) CallManager.service = null;
        super.onDestroy();
    }

    @Override
    public void onCallAdded(final Call call) {
        super.onCallAdded(call);
        // Each step in its own guard: whatever throws in one must not stop the rest.
        try {
            CallManager.service = this;
            CallManager.calls.add(call);
            call.registerCallback(callback);
            // A call that is already ringing when it is added gets no later change to RINGING, so
            // it has to be recorded here.
            if (call.getState() == Call.STATE_RINGING) rang.add(call);
        } catch (Exception ignored) {}
        try {
            // NEW_TASK is required when an activity is started from a service context; SINGLE_TOP
            // lets a second call reuse a CallActivity that is already on top.
            Intent ui = new Intent(this, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(ui);
        } catch (Exception ignored) {}
        // Notif.channels runs before updateNotification, which builds on the "incoming" and
        // "ongoing" channel ids.
        try { Notif.channels(this); updateNotification(); } catch (Exception ignored) {}
        CallManager.changed();
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // Unregistering first means later state events for this call no longer reach
        // updateNotification or CallManager.
        call.unregisterCallback(callback);
        CallManager.calls.remove(call);
        boolean missed = false;
        // Only a call that was seen ringing can count as missed, so an outgoing call that ends is
        // never reported; the removal also stops the set from holding ended calls.
        if (rang.remove(call)) {
            // If the details or the disconnect cause cannot be read, the exception is swallowed
            // and missed stays false.
            try { missed = call.getDetails().getDisconnectCause().getCode()
                    == android.telecom.DisconnectCause.MISSED; } catch (Exception ignored) {}
        }
        updateNotification();
        CallManager.changed();
        // Refresh the missed-call notice after a short delay.
        if (missed) handler.postDelayed(
                () -> MissedNotifier.update(getApplicationContext()), 1500);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        // Kept on CallManager so other code can read the current audio route and mute state
        // without a reference to the service.
        CallManager.audio = audioState;
        CallManager.changed();
    }

    @Override
    public void onSilenceRinger() {
        CallManager.changed();
    }

    /**
     * With no primary call, both ids are cancelled and nothing is shown.
     */
    void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        Call p = CallManager.primary();
        if (p == null) {
            nm.cancel(1);
            nm.cancel(2);
            return;
        }
        String name = CallManager.nameOf(this, p);
        String num = CallManager.numberOf(p);
        // The title falls back from the contact name to the number, and to a fixed label when the
        // number is null or empty.
        String title = name != null ? name : (num != null && !num.isEmpty() ? num : "מספר חסוי");
        Intent ui = new Intent(this, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = Notif.activity(this, 1, ui);

        try {
            if (p.getState() == Call.STATE_RINGING) {
                // A full-screen intent with high priority lets the incoming notice open
                // CallActivity directly, as well as on tap.
                Notification.Builder b = Notif.builder(this, Notif.CH_INCOMING)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(title)
                        .setContentText("שיחה נכנסת")
                        .setCategory(Notification.CATEGORY_CALL)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setFullScreenIntent(open, true)
                        .setContentIntent(open);
                b.addAction(0, "ענה", Notif.broadcast(this, CallReceiver.ANSWER));
                b.addAction(0, "דחה", Notif.broadcast(this, CallReceiver.DECLINE));
                // Each branch cancels the other id, so the incoming notice (id 1) and the ongoing
                // one (id 2) are never shown at once.
                nm.cancel(2);
                nm.notify(1, b.build());
            } else {
                Notification.Builder b = Notif.builder(this, Notif.CH_ONGOING)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(title)
                        .setContentText("שיחה פעילה — לחצו לחזרה")
                        .setCategory(Notification.CATEGORY_CALL)
                        .setOngoing(true)
                        .setContentIntent(open);
                nm.cancel(1);
                nm.notify(2, b.build());
            }
        } catch (Exception ignored) {
            // A notification problem must never bring the call service down with it.
        }
    }
}
