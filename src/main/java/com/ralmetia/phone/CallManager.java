/*
 * Holds the process-wide call list, the bound CallService and audio state, and fans out change
 * notifications. changed posts to the main looper, where each registered Listener runs and
 * CallBubble.update then receives the service as its context. This way every reaction happens on
 * the main thread. primary and other choose which calls to display, and numberOf and nameOf turn a
 * call into a number and a name, trying loaded contacts, then a PhoneLookup query, then the caller
 * display name.
 */
package com.ralmetia.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared call state: the current calls, audio state, the call service and
 * change listeners notified on the main thread.
 */
public class CallManager {

    public interface Listener {
        void changed();
    }

    public static final ArrayList<Call> calls = new ArrayList<>();
    public static CallService service;
    public static CallAudioState audio;
    public static boolean uiVisible = false; // the call screen is showing

    /**
     * CopyOnWriteArrayList lets a listener add or remove itself while the notification loop is
     * iterating.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void add(Listener l) {
        // A duplicate registration is ignored, so each listener runs once per change.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public static void remove(Listener l) {
        listeners.remove(l);
    }

    public static void changed() {
        // Always posted, even from the main thread, so listeners run after the current work
        // finishes; the bubble is skipped while no service is bound.
        handler.post(() -> {
            for (Listener l : listeners) l.changed();
            // the overlay bubble follows every change
            if (service != null) CallBubble.update(service);
        });
    }

    /** The call worth showing: ringing > active > dialing > connecting >
     *  selecting account > on hold; else the first call. */
    public static Call primary() {
        // Example: with a ringing call and an active call, the ringing one is returned. If no call
        // is in a listed state, the first call is returned, and an empty list gives null.
        int[] order = {Call.STATE_RINGING, Call.STATE_ACTIVE, Call.STATE_DIALING,
                Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT, Call.STATE_HOLDING};
        for (int state : order) {
            for (Call c : calls) if (c.getState() == state) return c;
        }
        return calls.isEmpty() ? null : calls.get(0);
    }

    /** The first call other than the given one, or null. */
    public static Call other(Call primary) {
        // Compares by identity; with a single call equal to primary, this returns null.
        for (Call c : calls) if (c != primary) return c;
        return null;
    }

    /** The scheme-specific part of the call's handle (the number), or null. */
    public static String numberOf(Call call) {
        try {
            Uri h = call.getDetails().getHandle();
            return h != null ? h.getSchemeSpecificPart() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Loaded contacts first, then a PhoneLookup query, then the caller
     *  display name reported for the call. */
    public static String nameOf(Context c, Call call) {
        String digits = numberOf(call);
        if (digits != null && !digits.isEmpty()) {
            // The in-memory contacts are used only once loaded; a miss there still falls through
            // to PhoneLookup.
            if (Contacts.loaded) {
                Contacts.C hit = Contacts.byKey.get(Contacts.key(digits));
                if (hit != null) return hit.name;
            }
            String found = lookup(c, digits);
            if (found != null) return found;
        }
        try {
            // The network-reported caller name is used when no contact matches or no number is
            // present.
            String cnap = call.getDetails().getCallerDisplayName();
            if (cnap != null && !cnap.isEmpty()) return cnap;
        } catch (Exception ignored) { }
        return null;
    }

    /** Display name of the contact matching the number via PhoneLookup;
     *  null without READ_CONTACTS or without a match. */
    static String lookup(Context c, String digits) {
        if (c.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return null;
        Cursor cur = null;
        try {
            // The number is URI-encoded so characters such as + or # survive in the path segment.
            Uri u = Uri.withAppendedPath(
                    android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(digits));
            cur = c.getContentResolver().query(u, new String[]
                    {android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            // Only the first matching contact's name is used.
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (Exception ignored) { } finally {
            if (cur != null) cur.close();
        }
        return null;
    }
}
