package com.ralmetia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.widget.EditText;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    @Before public void setUp() { TestKit.app(); }

    MainActivity start(Intent i) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        return c.get();
    }

    @Test public void launchShowsLogWithDefaultDialerBanner() {
        TestKit.logCall("0521234567", 3, 60_000, 0);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> a.log.size() == 1);
        assertEquals(Row.BANNER, a.rows.get(0).type);
        assertEquals(Row.LOG, a.rows.get(1).type);
        assertEquals("0521234567", a.rows.get(1).number);
        assertEquals(2, ((ListView) a.list).getAdapter().getCount());
    }

    @Test public void telIntentTypesTheNumber() {
        MainActivity a = start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:052-123 4567")));
        assertEquals("0521234567", a.typed.toString());
        assertEquals(Row.DIAL, a.rows.get(0).type);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
    static void pick(int i) { shadowOf(dialog()).clickOnItem(i); }
    static EditText edit(AlertDialog d) { return find(d.getWindow().getDecorView(), EditText.class); }
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T e = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (e != null) return e;
            }
        return null;
    }
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    static KeyEvent key(int code, int repeat) {
        long t = SystemClock.uptimeMillis();
        return new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, repeat);
    }
    static List<ShadowTelecomManager.OutgoingCallRecord> dialed() {
        return shadowOf(TestKit.app().getSystemService(TelecomManager.class)).getAllOutgoingCalls();
    }

    @Test public void logGroupsConsecutiveCallsUnlessTurnedOff() {
        TestKit.logCall("0521234567", 3, 60_000, 0);
        TestKit.logCall("0521234567", 3, 120_000, 0);
        TestKit.logCall("0539999999", 1, 180_000, 30);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> a.log.size() == 3);
        assertEquals(3, a.rows.size()); // banner + 2 groups
        assertEquals(2, a.rows.get(1).e.count);
        Prefs.putB(a, "group", false);
        a.filter = 3; // missed only
        a.refresh();
        assertEquals(3, a.rows.size());
        assertEquals("שיחות · לא נענו", a.title.getText().toString());
    }

    @Test public void contactsTabAndFavourites() {
        TestKit.contact(1, "דני כהן", "0521111111", true);
        TestKit.contact(2, "John Smith", "0532222222", false);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> Contacts.list.size() == 2);
        a.setTab(1);
        assertEquals(3, a.rows.size());
        a.favOnly = true; a.refresh();
        assertEquals(2, a.rows.size());
        assertEquals("דני כהן", a.rows.get(1).c.name);
        assertEquals("מועדפים", a.title.getText().toString());
    }

    @Test public void typedDigitsFindContactByT9AndNumberWithHighlight() {
        TestKit.contact(1, "דני כהן", "0521111111", false);
        TestKit.contact(2, "John Smith", "0532452222", false);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> Contacts.loaded);
        for (int k : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5}) a.onKeyDown(k, key(k, 0));
        assertEquals("245", a.typed.toString());
        assertEquals("דני כהן", a.rows.get(1).c.name);       // name hit by T9 (ד=2 נ=4 י=5)
        assertArrayEquals(new int[]{0, 3}, a.rows.get(1).nameHl);
        assertEquals("John Smith", a.rows.get(2).c.name);    // number hit
        android.view.View v = a.adapter.getView(2, null, a.list);
        CharSequence line2 = ((android.widget.TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) v).getChildAt(1)).getChildAt(1)).getText();
        assertTrue(line2 instanceof android.text.Spanned);
        assertEquals(1, ((android.text.Spanned) line2).getSpans(0, line2.length(), android.text.style.StyleSpan.class).length);
        assertEquals("2 דהו   4 מנ   5 יכל", a.hintT.getText().toString());
        assertEquals("חיוג ל: דני כהן", a.targetT.getText().toString());
    }

    @Test public void hardwareKeys() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        a.onKeyDown(KeyEvent.KEYCODE_0, key(KeyEvent.KEYCODE_0, 0));
        a.onKeyLongPress(KeyEvent.KEYCODE_0, key(KeyEvent.KEYCODE_0, 1));
        a.onKeyDown(KeyEvent.KEYCODE_STAR, key(KeyEvent.KEYCODE_STAR, 0));
        a.onKeyLongPress(KeyEvent.KEYCODE_STAR, key(KeyEvent.KEYCODE_STAR, 1));
        assertEquals("+,", a.typed.toString());
        KeyEvent up = KeyEvent.changeAction(key(KeyEvent.KEYCODE_DEL, 0), KeyEvent.ACTION_UP);
        KeyEvent down = key(KeyEvent.KEYCODE_DEL, 0);
        a.dispatchKeyEvent(down); a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(up, up.getEventTime(), 0));
        assertEquals("+", a.typed.toString());
        a.typed.setLength(0); a.typed.append("035551234"); a.refresh();
        a.doCall(false);
        assertEquals("tel:035551234", dialed().get(0).address.toString());
        a.typed.setLength(0);
        Prefs.putS(a, "speed_5", "דנה|0501112222");
        a.onKeyDown(KeyEvent.KEYCODE_5, key(KeyEvent.KEYCODE_5, 0));
        a.onKeyLongPress(KeyEvent.KEYCODE_5, key(KeyEvent.KEYCODE_5, 1));
        assertEquals("0501112222", dialed().get(1).address.getSchemeSpecificPart());
    }

    @Test public void searchDialogFiltersLog() {
        TestKit.logCall("0521234567", 1, 60_000, 10);
        TestKit.logCall("0539999999", 1, 120_000, 10);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> a.log.size() == 2);
        a.showSearch();
        edit(dialog()).setText("9999");
        ok();
        assertEquals("9999", a.searchQ);
        assertEquals(Row.SEARCH, a.rows.get(0).type);
        assertEquals("0539999999", a.rows.get(2).number);
        assertEquals(3, a.rows.size());
    }

    @Test public void rowSheetsCopyDeleteAndClearLog() {
        TestKit.logCall("0521234567", 1, 60_000, 10);
        TestKit.logCall("0531111111", 1, 120_000, 10);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> a.log.size() == 2);
        a.showDetails(a.rows.get(1));
        pick(7); // dial, dial with SIM, history, SMS, add contact, edit, block, copy
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0521234567", cm.getPrimaryClip().getItemAt(0).getText().toString());
        a.showDetails(a.rows.get(1));
        pick(8);
        assertEquals(1, TestKit.count("1=1"));
        a.showMenu();
        pick(5);
        ok();
        assertEquals(0, TestKit.count("1=1"));
    }

    @Test public void historyShowsSummaryAndCallKeyDials() {
        TestKit.logCall("0521234567", 1, 60_000, 60);
        TestKit.logCall("+972521234567", 3, 120_000, 0);
        TestKit.logCall("0539999999", 1, 120_000, 10);
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("number", "0521234567")).setup().get();
        TestKit.await(() -> h.entries.size() == 2);
        assertEquals("סה״כ 2 שיחות · נכנסות 1 · יוצאות 0 · לא נענו 1\nזמן שיחה כולל: 1:00", h.summary.getText().toString());
        h.onKeyDown(KeyEvent.KEYCODE_CALL, key(KeyEvent.KEYCODE_CALL, 0));
        assertEquals("0521234567", dialed().get(0).address.getSchemeSpecificPart());
    }

    static PhoneAccountHandle sim(TelecomManager tm, String id) {
        PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName("com.android.phone", "Tel"), id);
        tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM" + id)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .setIsEnabled(true).build());
        return h;
    }

    @Test public void dialingChoosesSimByRuleDefaultOrAsking() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TelecomManager tm = a.getSystemService(TelecomManager.class);
        PhoneAccountHandle s1 = sim(tm, "1"), s2 = sim(tm, "2");
        SimManager.Rule r = new SimManager.Rule();
        r.type = "p"; r.value = "052"; r.sim = SimManager.keyOf(s2); r.label = "";
        SimManager.saveRules(a, java.util.Arrays.asList(r));
        SimManager.dial(a, "+972-52-1234567", false);
        assertEquals(s2, dialed().get(0).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        Prefs.putS(a, "sim_default", SimManager.keyOf(s1));
        SimManager.dial(a, "0531234567", false);
        assertEquals(s1, dialed().get(1).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        SimManager.dial(a, "0521234567", true);
        assertEquals(2, dialed().size());
        pick(0);
        assertEquals(s1, dialed().get(2).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        SimManager.dial(a, "112", true);
        assertNull(dialed().get(3).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }
}
