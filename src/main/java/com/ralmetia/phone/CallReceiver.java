/*
 * Applies the answer and decline broadcasts to CallManager.primary(), opening the call screen
 * after answering.
 */
package com.ralmetia.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.VideoProfile;

/**
 * Handles the ANSWER and DECLINE broadcasts for the primary call.
 */
public class CallReceiver extends BroadcastReceiver {

    public static final String ANSWER = "com.ralmetia.phone.ANSWER";
    public static final String DECLINE = "com.ralmetia.phone.DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Call call = CallManager.primary();
        // With no call, or an intent without an action, nothing happens.
        if (call == null || intent.getAction() == null) return;
        if (ANSWER.equals(intent.getAction())) {
            // Answers audio-only, then brings up CallActivity; NEW_TASK is needed when starting an
            // activity from a receiver's context.
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
            Intent open = new Intent(context, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try { context.startActivity(open); } catch (Exception ignored) { }
        } else if (DECLINE.equals(intent.getAction())) {
            // Rejects the call without sending a text reply.
            call.reject(false, null);
        }
    }
}
