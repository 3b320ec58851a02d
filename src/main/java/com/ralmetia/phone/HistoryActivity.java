/*
 * Shows the call history of one number, given by the intent extras "number" and optional "name",
 * with a header, a summary line, call and SMS buttons and a list of log entries. onCreate builds
 * the views once and then calls load(), which reads the call log on a worker thread and posts the
 * results to the main-thread handler. There it replaces entries, the adapter rows and the summary
 * together. Tapping a row opens Actions.entrySheet with load as its callback, so the list is read
 * again after the sheet acts. onResume rebuilds the whole screen when Ui.sig has changed.
 */
package com.ralmetia.phone;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Call history of one number; tapping an entry opens the shared entry sheet. */
public class HistoryActivity extends Activity {

    Ui.Pal palette;
    /**
     * Captured once in onCreate; onResume compares it with the current Ui.sig and recreates the
     * activity on any difference, so every view is rebuilt with the new settings.
     */
    String signature;
    String number, name;
    /**
     * Replaced whole on the main thread by load(). The item click indexes into it by position, so
     * it must match adapter.rows, and both are built from the same result in the same posted
     * runnable.
     */
    List<CallLogRepo.Entry> entries = new ArrayList<>();
    /**
     * Bound to the main looper so that results from the worker thread touch views only on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    ListView list;
    RowAdapter adapter;
    TextView summary;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.setup(this);
        palette = Ui.pal(this);
        signature = Ui.sig(this);
        number = getIntent().getStringExtra("number");
        name = getIntent().getStringExtra("name");
        // An absent extra becomes "", so Contacts.key and the dial and SMS calls never receive
        // null.
        if (number == null) number = "";
        // A name is looked up only when the caller passed none; with no matching contact it stays
        // null and the header title shows the number.
        if (name == null) {
            Contacts.C c = Contacts.byKey.get(Contacts.key(number));
            if (c != null) name = c.name;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        int pad = Ui.dp(this, 12);
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(pad, pad, pad, pad);
        head.setBackgroundColor(palette.surface);
        head.addView(Ui.tv(this, name != null ? name : number, 22,
                palette.text, true));
        // The number gets its own line only when the title is a name; forcing LTR keeps the digits
        // in order inside right-to-left text.
        if (name != null) {
            TextView ns = Ui.tv(this, number, 14, palette.sub, false);
            ns.setTextDirection(View.TEXT_DIRECTION_LTR);
            ns.setGravity(Gravity.START);
            head.addView(ns);
        }
        // Placeholder text until the posted runnable in load() replaces it.
        summary = Ui.tv(this, "טוען…", 13, palette.sub, false);
        summary.setPadding(0, Ui.dp(this, 6), 0, 0);
        head.addView(summary);

        LinearLayout btns = new LinearLayout(this);
        TextView bCall = Ui.btn(this, "חייג", palette.green, Color.WHITE, 14);
        TextView bSms = Ui.btn(this, "SMS", palette.accent, palette.onAccent, 14);
        bCall.setOnClickListener(v -> SimManager.dial(this, number, false));
        bSms.setOnClickListener(v -> Actions.sms(this, number));
        // Width 0 with weight 1 on both buttons splits the row equally, and the two 4dp margins
        // leave an 8dp gap between them.
        LinearLayout.LayoutParams lpB1 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpB1.setMarginEnd(Ui.dp(this, 4));
        LinearLayout.LayoutParams lpB2 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpB2.setMarginStart(Ui.dp(this, 4));
        btns.addView(bCall, lpB1);
        btns.addView(bSms, lpB2);
        LinearLayout.LayoutParams lpBt = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBt.topMargin = Ui.dp(this, 8);
        head.addView(btns, lpBt);
        root.addView(head);

        list = new ListView(this);
        adapter = new RowAdapter(this);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(palette.divider));
        list.setDividerHeight(1);
        list.setSelector(new ColorDrawable(palette.focus));
        list.setDrawSelectorOnTop(true);
        // The position indexes entries directly, which holds because rows and entries are built
        // one to one.
        list.setOnItemClickListener((pa, v, pos, id) ->
                Actions.entrySheet(this, entries.get(pos), true, this::load, null));
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        list.requestFocus();
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!signature.equals(Ui.sig(this))) recreate();
    }

    /**
     * Can run more than once, from onCreate and from the entry sheet callback; each run replaces
     * all shown data rather than appending.
     */
    void load() {
        new Thread(() -> {
            // Contacts is filled lazily on this thread when its static flag is still unset.
            if (!Contacts.loaded) Contacts.load(getApplicationContext());
            // A name found only now that contacts are loaded rebuilds the header with it, before
            // the log is read for a screen that is about to be replaced.
            if (name == null && Contacts.byKey.get(Contacts.key(number)) != null) {
                handler.post(() -> { if (!isFinishing()) recreate(); });
                return;
            }
            // At most 3000 entries are read, matched by the number's contact key.
            List<CallLogRepo.Entry> result = CallLogRepo.load(getApplicationContext(),
                    Contacts.key(number), 3000);
            handler.post(() -> {
                entries = result;
                ArrayList<Row> out = new ArrayList<>();
                // Only the three listed types are counted by kind, but every entry adds its
                // duration to total. Example: two incoming calls of 60s and 30s plus one missed
                // call give 3 calls, 2 incoming, 0 outgoing, 1 missed, total 90s.
                int inc = 0, outg = 0, miss = 0;
                long total = 0;
                for (CallLogRepo.Entry e : result) {
                    out.add(Row.log(e));
                    if (e.type == CallLog.Calls.INCOMING_TYPE) inc++;
                    else if (e.type == CallLog.Calls.OUTGOING_TYPE) outg++;
                    else if (e.type == CallLog.Calls.MISSED_TYPE) miss++;
                    total += e.duration;
                }
                adapter.rows = out;
                adapter.notifyDataSetChanged();
                // An empty result shows the no-calls text in place of the counts.
                summary.setText(result.isEmpty() ? "אין שיחות עם מספר זה"
                        : "סה״כ " + result.size() + " שיחות · נכנסות " + inc
                            + " · יוצאות " + outg + " · לא נענו " + miss
                            + "\nזמן שיחה כולל: " + CallLogRepo.dur(total));
            });
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // Only the first key event dials; auto-repeats are ignored but still consumed by
            // returning true.
            if (event.getRepeatCount() == 0) SimManager.dial(this, number, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
