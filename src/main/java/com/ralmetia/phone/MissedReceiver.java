/*
 * On any broadcast, passes the application context to MissedNotifier.update, which recounts on its
 * own thread.
 */
package com.ralmetia.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Refreshes the missed-call notification from the call log. */
public class MissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        MissedNotifier.update(ctx.getApplicationContext());
    }
}
