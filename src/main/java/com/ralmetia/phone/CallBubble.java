/*
 * Keeps a draggable floating overlay on screen while a call is live and the call screen is hidden,
 * showing the caller's initial and a running duration or status. update is the entry point: it
 * checks the bubble preference, overlay permission, CallManager.uiVisible and the live call, then
 * schedules apply after 600 ms, refreshes an existing bubble, or calls hide. applyNow checks the
 * same condition again before show builds the views and adds them to the WindowManager. The tick
 * runnable then refreshes the text every second until hide clears view. All state is static and
 * shared, and callbacks go through one main-looper handler.
 */
package com.ralmetia.phone;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Call;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Floating call overlay ("bubble") shown while a call is live and the call
 * screen is not visible.
 *
 * Tap the bubble to bring the call screen back. Drag it anywhere; position is
 * remembered in memory for this process. Requires "draw over other apps"
 * (Settings.canDrawOverlays); if not granted, nothing is shown.
 */
public class CallBubble {

    /**
     * One main-looper handler carries both the delayed first show (apply) and the one-second tick,
     * so removeCallbacks on it can cancel either.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Application context saved by update; apply and refreshText use it later, when the caller's
     * own context may no longer be valid.
     */
    private static android.content.Context appCtx;
    private static WindowManager windowManager;
    /**
     * Root overlay view, non-null while the bubble is on screen; tick, applyNow and hide all use
     * it as the "shown" flag, and show resets it to null if adding fails.
     */
    private static LinearLayout view;
    private static WindowManager.LayoutParams layoutParams;
    private static TextView initialT, timeT;
    /**
     * Last bubble position in window pixels; MIN_VALUE means no position yet, so show computes a
     * default (a bubble dragged past the left edge keeps its negative x).
     * These values survive hide, so a re-shown bubble returns to where it was last dragged.
     */
    private static int posX = Integer.MIN_VALUE, posY = Integer.MIN_VALUE;

    public static boolean canDraw(android.content.Context c) {
        return Settings.canDrawOverlays(c);
    }

    /**
     * True only when the "bubble" preference is on (default off) and overlay permission is
     * granted.
     */
    public static boolean enabled(android.content.Context c) {
        return Prefs.b(c, "bubble", false) && canDraw(c);
    }

    /**
     * Returns the first call that is active, dialing, connecting or on hold; ringing calls are not
     * counted, so a call that is still ringing gets no bubble.
     */
    private static Call live() {
        for (Call x : CallManager.calls) {
            int s = x.getState();
            if (s == Call.STATE_ACTIVE || s == Call.STATE_DIALING
                    || s == Call.STATE_CONNECTING || s == Call.STATE_HOLDING)
                return x;
        }
        return null;
    }

    /** Single entry point called on every call-state change. The first show
     *  is delayed by 600 ms; an existing bubble is updated at once. */
    public static void update(android.content.Context c) {
        appCtx = c.getApplicationContext();
        // Uses the same condition as applyNow, so a negative result hides the bubble at once
        // instead of after the delay.
        boolean should = enabled(appCtx) && !CallManager.uiVisible && live() != null;
        // Cancels any pending delayed show, so repeated updates within 600 ms restart the delay
        // instead of stacking.
        handler.removeCallbacks(apply);
        if (should) {
            // The first show waits 600 ms, and apply checks the condition again then, so a call
            // screen that becomes visible in the meantime prevents the bubble.
            if (view == null) handler.postDelayed(apply, 600);
            else applyNow(appCtx);
        } else hide();
    }

    private static final Runnable apply = () -> {
        if (appCtx != null) applyNow(appCtx);
    };

    private static void applyNow(android.content.Context c) {
        boolean should = enabled(c) && !CallManager.uiVisible && live() != null;
        if (!should) { hide(); return; }
        if (view == null) show(c);
        refreshText();
    }

    private static void show(android.content.Context c) {
        try {
            windowManager = (WindowManager) c.getSystemService(android.content.Context.WINDOW_SERVICE);
            Ui.Pal p = Ui.pal(c);

            LinearLayout wrap = new LinearLayout(c);
            // view is assigned before the window add; if anything below throws, the catch resets
            // it to null so the next update can try again.
            view = wrap;
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setGravity(Gravity.CENTER_HORIZONTAL);
            // Forces left-to-right so the layout is not mirrored under a right-to-left locale.
            wrap.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            initialT = Ui.tv(c, "?", 22, 0xFFFFFFFF, true);
            initialT.setGravity(Gravity.CENTER);
            initialT.setBackground(Ui.oval(p.green));
            int size = Ui.dp(c, 54);
            wrap.addView(initialT, new LinearLayout.LayoutParams(size, size));

            timeT = Ui.tv(c, "", 12, 0xFFFFFFFF, true);
            timeT.setGravity(Gravity.CENTER);
            timeT.setSingleLine(true);
            timeT.setPadding(Ui.dp(c, 8), Ui.dp(c, 1),
                    Ui.dp(c, 8), Ui.dp(c, 1));
            timeT.setBackground(Ui.round(c, 0xCC000000, 10));
            LinearLayout.LayoutParams tlp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = Ui.dp(c, 3);
            wrap.addView(timeT, tlp);

            // TYPE_APPLICATION_OVERLAY is required from Android O on; older versions use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE leaves key input to the app underneath, and LAYOUT_NO_LIMITS lets the
            // bubble be dragged partly off the screen.
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The default position is 90 dp from the right edge and 120 dp from the top. For
            // example, on a 1080-px-wide screen at density 3, posX = 1080 - 270 = 810 and posY =
            // 360.
            if (posX == Integer.MIN_VALUE) { // first show: near the top right corner
                int sw = c.getResources().getDisplayMetrics().widthPixels;
                posX = sw - Ui.dp(c, 90);
                posY = Ui.dp(c, 120);
            }
            layoutParams.x = posX;
            layoutParams.y = posY;

            // Finger travel of up to 8 dp on both axes counts as a tap, not a drag.
            final int slop = Ui.dp(c, 8);
            wrap.setOnTouchListener(new View.OnTouchListener() {
                float dx, dy;
                int sx, sy;
                boolean moved;
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dx = e.getRawX(); dy = e.getRawY();
                            sx = layoutParams.x; sy = layoutParams.y;
                            moved = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (!moved && (Math.abs(e.getRawX() - dx) > slop
                                    || Math.abs(e.getRawY() - dy) > slop))
                                moved = true;
                            if (moved) {
                                // The new position is the position at press time plus the finger's
                                // travel. For example, pressed at raw x 500 with layout x 810,
                                // moving to raw x 450 gives x 760.
                                layoutParams.x = sx + (int) (e.getRawX() - dx);
                                layoutParams.y = sy + (int) (e.getRawY() - dy);
                                posX = layoutParams.x;
                                posY = layoutParams.y;
                                try { windowManager.updateViewLayout(view, layoutParams); }
                                catch (Exception ignored) { }
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A release that never passed the slop is a tap and reopens the call
                            // screen.
                            if (!moved) backToCall(c);
                            return true;
                    }
                    return false;
                }
            });

            windowManager.addView(view, layoutParams);
            // Starts the one-second tick; removing it first keeps only one tick chain running.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1000);
        } catch (Exception e) {
            // adding the overlay failed - no bubble
            view = null;
        }
    }

    /**
     * SINGLE_TOP reuses a CallActivity already on top instead of stacking a new one. NEW_TASK is
     * needed because the context passed in is the application context.
     */
    private static void backToCall(android.content.Context c) {
        try {
            c.startActivity(new Intent(c, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception ignored) { }
    }

    /**
     * Reschedules itself every second while view exists, and stops once hide removes the callback
     * or clears view.
     */
    private static final Runnable tick = new Runnable() {
        public void run() {
            if (view == null) return;
            refreshText();
            handler.postDelayed(this, 1000);
        }
    };

    private static void refreshText() {
        if (view == null || appCtx == null) return;
        Call c = live();
        // With no live call the old text is left unchanged; hiding is done by update and applyNow.
        if (c == null) return;
        String name = CallManager.nameOf(appCtx, c);
        String num = CallManager.numberOf(c);
        // The first character of the name; "#" for a number without a name; "?" when neither is
        // known.
        String init = name != null && !name.isEmpty() ? name.substring(0, 1)
                : num != null && !num.isEmpty() ? "#" : "?";
        initialT.setText(init);

        String t;
        switch (c.getState()) {
            case Call.STATE_ACTIVE: {
                long cs = c.getDetails().getConnectTimeMillis();
                // Seconds since connect, formatted by CallLogRepo.dur; for example, a call
                // connected 95 s ago shows 1:35. A connect time of 0 or less shows 0:00.
                t = CallLogRepo.dur(cs > 0 ? (System.currentTimeMillis() - cs) / 1000 : 0);
                break;
            }
            // Holding, and every other live state (dialing, connecting), get fixed status labels
            // instead of a timer.
            case Call.STATE_HOLDING: t = "המתנה"; break;
            default: t = "מחייג…";
        }
        timeT.setText(t);
    }

    public static void hide() {
        // Stops the tick even when no view exists, then removes the overlay. Removal errors are
        // ignored, so view is still cleared.
        handler.removeCallbacks(tick);
        if (view != null) {
            try { windowManager.removeView(view); } catch (Exception ignored) { }
            view = null;
        }
    }
}
