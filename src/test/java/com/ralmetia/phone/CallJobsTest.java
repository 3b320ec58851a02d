package com.ralmetia.phone;

import static com.ralmetia.phone.MainJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.ParcelableCall;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    Application app;
    NotificationManager nm;

    @Before public void setUp() {
        app = TestKit.app();
        nm = app.getSystemService(NotificationManager.class);
        TestKit.telecom.clear();
    }

    @After public void tearDown() { CallBubble.hide(); CallManager.calls.clear(); }

    @Test public void incomingCallNotifiesOpensScreenAndAnswersFromNotification() {
        CallService s = Robolectric.setupService(CallService.class);
        Call c = TestKit.call("1", "0521234567", Call.STATE_RINGING);
        s.onCallAdded(c);
        assertSame(c, CallManager.primary());
        assertEquals(CallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("0521234567", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.actions.length);
        new CallReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals("answerCall:0", TestKit.telecom.get(0));
        new CallReceiver().onReceive(app, shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertEquals("rejectCall:false", TestKit.telecom.get(1));
        // once active, the ongoing notification replaces the incoming one
        shadowOf(c).setState(Call.STATE_ACTIVE);
        s.updateNotification();
        assertNull(shadowOf(nm).getNotification(1));
        assertNotNull(shadowOf(nm).getNotification(2));
    }

    @Test public void missedCallPostsMissedNotificationAndMainClearsIt() {
        TestKit.logCall("0521234567", 3, 1000, 0);
        CallService s = Robolectric.setupService(CallService.class);
        Call c = TestKit.call("1", "0521234567", Call.STATE_RINGING);
        s.onCallAdded(c);
        shadowOf(c).setDetails(Call.Details.createFromParcelableCall(TestKit.parcel("1", "0521234567", Call.STATE_DISCONNECTED)
                .setDisconnectCause(new DisconnectCause(DisconnectCause.MISSED)).createParcelableCall()));
        s.onCallRemoved(c);
        assertNull(shadowOf(nm).getNotification(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestKit.await(() -> shadowOf(nm).getNotification(3) != null);
        assertEquals("שיחה שלא נענתה", shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
        // an answered call that ends is not counted as missed
        Call out = TestKit.call("2", "0531111111", Call.STATE_DIALING);
        s.onCallAdded(out);
        s.onCallRemoved(out);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        TestKit.await(() -> TestKit.count("new=1") == 0 && shadowOf(nm).getNotification(3) == null);
    }

    @Test public void callScreenButtonsActOnTheCall() {
        Call c = TestKit.call("1", "0521234567", Call.STATE_ACTIVE);
        CallManager.calls.add(c);
        CallActivity a = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.activeBox.getVisibility());
        assertEquals(View.GONE, a.ringingBox.getVisibility());
        a.bHold.performClick();
        a.bPad.performClick();
        assertEquals(View.VISIBLE, a.padBox.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_STAR, key(KeyEvent.KEYCODE_STAR, 0));
        assertEquals("*", a.dtmfT.getText().toString());
        a.bEnd.performClick();
        assertEquals("[holdCall, playDtmfTone:*, disconnectCall]", TestKit.telecom.toString());
        // a second, ringing call takes the screen: answer, and reject with a quick reply
        Call r = TestKit.call("2", "0539999999", Call.STATE_RINGING);
        CallManager.calls.add(r);
        a.changed();
        assertEquals(View.VISIBLE, a.ringingBox.getVisibility());
        a.bAnswer.performClick();
        a.bSms.performClick();
        pick(1);
        assertEquals("rejectCall:true", TestKit.telecom.get(4));
        assertEquals("answerCall:0", TestKit.telecom.get(3));
        // screen off without the admin asks to enable it first
        a.bScreen.performClick();
        ok();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void lockAdminEnableAndRemove() {
        assertFalse(LockAdmin.active(app));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(LockAdmin.cn(app));
        assertTrue(LockAdmin.active(app));
        LockAdmin.remove(app);
        assertFalse(LockAdmin.active(app));
    }

    @Test public void bubbleShowsDuringCallAndTapReopensCallScreen() {
        CallManager.calls.add(TestKit.call("1", "0521234567", Call.STATE_ACTIVE));
        CallManager.uiVisible = false;
        ShadowSettings.setCanDrawOverlays(true);
        CallBubble.update(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull(ReflectionHelpers.getStaticField(CallBubble.class, "view")); // "bubble" pref is off
        Prefs.putB(app, "bubble", true);
        CallBubble.update(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        LinearLayout v = ReflectionHelpers.getStaticField(CallBubble.class, "view");
        assertNotNull(v);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(CallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
