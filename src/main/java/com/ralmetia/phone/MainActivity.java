/*
 * Main dialer screen that shows either the call log or the contact list and, once dial keys are
 * typed, switches to a live search over contact names (T9), contact numbers and unsaved log
 * numbers. All visible content is derived from a few state fields (typed, searchQ, tab, filter,
 * favOnly) by refresh(), which rebuilds the shared rows list from log, stats and the static
 * Contacts data. loadAll() reads contacts and the call log on a background thread and posts
 * results to the main thread, where the gen counter drops results from superseded loads. Hardware
 * key handling separates short taps from long presses through key tracking, and the screen listens
 * to CallManager only between onResume and onPause.
 */
package com.ralmetia.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * changed() is delivered only while this activity is registered, from onResume until onPause.
 */
public class MainActivity extends Activity implements CallManager.Listener {
    // ── מפת מצב ──
    StringBuilder typed = new StringBuilder();
    /**
     * Trimmed text from the search dialog; only buildLog, buildContacts and the banner use it, so
     * it has no effect while digits are typed, and Back clears it before leaving the screen.
     */
    String searchQ = "";
    /**
     * Read by refresh to pick buildLog or buildContacts; changed only through setTab so the chip
     * colours stay in step.
     */
    int tab = 0; // 0 יומן, 1 אנשי קשר
    /**
     * Index into FILTERS; only buildLog applies it, so it has no effect on the contacts tab.
     */
    int filter = 0; // 0 הכל, 1 נכנסות, 2 יוצאות, 3 לא נענו, 4 נדחו, 5 אנשי קשר, 6 לא שמורים
    static final String[] FILTERS = {"הכל", "נכנסות", "יוצאות", "לא נענו", "נדחו", "אנשי קשר בלבד", "מספרים לא שמורים"};
    /**
     * Row index selected after each typed refresh and used by selectedRow when the list has no
     * selection: 1 when the first row after the typed-number row is a T9 name hit, otherwise 0.
     */
    int defSel = 0; // שורה נבחרת כברירת מחדל בזמן חיוג
    /**
     * Each background load takes ++gen; its posted results apply only if gen still equals its
     * value. Example: load A takes 3, load B takes 4, so A's late posts see gen == 4 and are
     * dropped.
     */
    int gen = 0;    // מונה רענון למניעת תוצאות ישנות
    /**
     * When set, buildContacts skips contacts whose starred flag is false; the title also reflects
     * it.
     */
    boolean favOnly = false;

    /**
     * Entries currently shown; replaced only through setLog so stats stay derived from the same
     * list.
     */
    List<CallLogRepo.Entry> log = new ArrayList<>();
    /**
     * Rebuilt in place on every refresh and handed to the adapter by reference, so click positions
     * index this same list.
     */
    ArrayList<Row> rows = new ArrayList<>();

    // ── UI ──
    LinearLayout tabLog, tabCon;
    TextView title, hintT, typedT, targetT;
    LinearLayout numBar, callBtns;
    ListView list;
    RowAdapter adapter;
    Ui.Pal palette;
    /**
     * Theme signature taken at creation; onResume recreates the activity when Ui.sig no longer
     * matches.
     */
    String uiSignature;
    /**
     * Background load threads post their UI updates through this handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * build() must run before handleIntent, because refresh() returns early while list is still
     * null and a tel: number would not be shown.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.setup(this);
        palette = Ui.pal(this);
        uiSignature = Ui.sig(this);
        build();
        handleIntent(getIntent());
        askPerms();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent keeps getIntent() pointing at the newest intent rather than the one that
        // started the activity.
        setIntent(i);
        handleIntent(i);
    }

    // ── אינטנט חיצוני: מספר לחיוג (tel:) ──
    void handleIntent(Intent i) {
        if (i == null) return;
        Uri u = i.getData();
        // Only DIAL or VIEW intents with a tel: URI are handled; the number replaces anything
        // already typed, and every other intent is ignored.
        if ((Intent.ACTION_DIAL.equals(i.getAction()) || Intent.ACTION_VIEW.equals(i.getAction()))
                && u != null && "tel".equals(u.getScheme())) {
            // A null scheme-specific part is treated as an empty string before cleaning.
            String num = SimManager.clean(u.getSchemeSpecificPart() == null ? "" : u.getSchemeSpecificPart());
            typed.setLength(0);
            typed.append(num);
            refresh();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // שינוי ערכת נושא בהגדרות → בנייה מחדש
        if (!uiSignature.equals(Ui.sig(this))) { recreate(); return; }
        // Registration is paired with remove() in onPause, so call-state changes refresh this
        // screen only while it is in the foreground.
        CallManager.add(this);
        SimManager.refresh(this);
        Contacts.watch(this);
        CallLogRepo.watch(this);
        // loadAll shows the cache at once and reloads in the background only when contacts or the
        // log are flagged dirty or missing.
        loadAll();
        // Notifications are cleared only when the log tab is showing and WRITE_CALL_LOG is
        // granted.
        if (tab == 0 && checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            MissedNotifier.clear(this); // הצצנו ביומן → ההתרעות "נעלמות"
        }
    }

    @Override protected void onPause() {
        super.onPause();
        CallManager.remove(this);
    }

    /**
     * Call-state change from CallManager; refresh rebuilds the banners, including the
     * return-to-active-call row.
     */
    @Override public void changed() { refresh(); }

    @Override public void onBackPressed() {
        // While a search is active, Back clears it instead of closing the screen.
        if (!searchQ.isEmpty()) { searchQ = ""; refresh(); return; }
        super.onBackPressed();
    }

    // ── הרשאות ──
    void askPerms() {
        // Collects only the permissions still missing and requests them in one batch with request
        // code 1; when none are missing it goes straight to the default-dialer prompt.
        ArrayList<String> need = new ArrayList<>();
        String[] all = {
            android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.WRITE_CALL_LOG, android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_PHONE_STATE
        };
        for (String p : all) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        // אנדרואיד 13+: הרשאת התראות
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) need.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 1);
        else maybeAskRole();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Whatever was granted or denied, SIM info is refreshed and both data sources are marked
        // dirty, so newly granted read access is picked up by the reload.
        super.onRequestPermissionsResult(code, perms, res);
        SimManager.refresh(this);
        Contacts.dirty = true;
        CallLogRepo.dirty = true;
        CallLogRepo.watch(this);
        loadAll();
        // The role prompt follows the permission prompt only for this screen's own request code.
        if (code == 1) maybeAskRole();
    }

    void maybeAskRole() {
        // Skips the prompt when already the default dialer, and asks at most once, because the
        // asked_role flag is stored before the request is made.
        if (Actions.isDefaultDialer(this)) return;
        if (Prefs.b(this, "asked_role", false)) return;
        Prefs.putB(this, "asked_role", true);
        Actions.requestRole(this);
    }

    /**
     * The role and battery screens return here; refresh recomputes the banners that query those
     * states.
     */
    @Override protected void onActivityResult(int req, int res, Intent i) {
        super.onActivityResult(req, res, i);
        refresh();
    }

    // ══════════════════ בנייה ══════════════════

    ImageView headBtn(int res, View.OnClickListener c) {
        // A 42 dp round header button; it is not focusable, so D-pad focus stays on the list.
        ImageView im = Ui.circle(this, res, palette.surface, palette.text, 42);
        im.setFocusable(false);
        im.setOnClickListener(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        p.setMarginStart(Ui.dp(this, 8));
        im.setLayoutParams(p);
        return im;
    }

    /**
     * Builds the view tree in code (header, tab chips, hidden dial bar, list) and assigns the view
     * fields that refresh and updateTarget write to.
     */
    void build() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pd = Ui.dp(this, 12);

        // כותרת: שם המסך + חיפוש + סינון + עוד
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pd + 4, pd, pd, 6);
        title = Ui.tv(this, "שיחות", 24, palette.text, true);
        // Zero width with weight 1 lets the title take the free space and pushes the buttons to
        // the end.
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(headBtn(R.drawable.ic_search, v -> showSearch()));
        head.addView(headBtn(R.drawable.ic_filter, v -> showFilter()));
        head.addView(headBtn(R.drawable.ic_more, v -> showMenu()));
        root.addView(head);

        // שורת לשוניות יומן/אנשי קשר
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        tabs.setBackground(Ui.round(this, palette.surface, 28));
        // The log chip starts in accent colours to match the initial tab of 0.
        tabLog = Ui.chip(this, R.drawable.ic_history, "יומן", false, palette.accent, palette.onAccent, 14);
        tabCon = Ui.chip(this, R.drawable.ic_person, "אנשי קשר", false, palette.surface, palette.text, 14);
        tabLog.setFocusable(false); tabCon.setFocusable(false);
        tabLog.setOnClickListener(v -> setTab(0));
        tabCon.setOnClickListener(v -> setTab(1));
        tabs.addView(tabLog, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(tabCon, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tl.setMargins(pd, 0, pd, Ui.dp(this, 6));
        root.addView(tabs, tl);

        // סרגל החיוג — מוצג רק בזמן הקשה
        numBar = new LinearLayout(this);
        numBar.setOrientation(LinearLayout.VERTICAL);
        numBar.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 10));
        numBar.setBackground(Ui.round(this, palette.surface, 22));

        LinearLayout nr = new LinearLayout(this);
        nr.setGravity(Gravity.CENTER_VERTICAL);
        typedT = Ui.tv(this, "", 32, palette.text, true);
        // Forced LTR so digits, '+' and ',' read in dial order inside an RTL layout.
        typedT.setTextDirection(View.TEXT_DIRECTION_LTR);
        typedT.setSingleLine(true);
        nr.addView(typedT, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView bDel = Ui.circle(this, R.drawable.ic_backspace, palette.bg, palette.text, 42);
        bDel.setFocusable(false);
        bDel.setOnClickListener(v -> backspace());
        // A long press on the on-screen backspace clears the whole typed number.
        bDel.setOnLongClickListener(v -> { clearTyped(); return true; });
        nr.addView(bDel, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        numBar.addView(nr);

        hintT = Ui.tv(this, "", 12, palette.sub, false);
        hintT.setSingleLine(true);
        numBar.addView(hintT);
        targetT = Ui.tv(this, "", 13, palette.accent, true);
        targetT.setSingleLine(true);
        numBar.addView(targetT);

        callBtns = new LinearLayout(this);
        callBtns.setOrientation(LinearLayout.HORIZONTAL);
        numBar.addView(callBtns);

        // Hidden until refresh sees typed digits.
        numBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nl.setMargins(pd, 0, pd, Ui.dp(this, 6));
        root.addView(numBar, nl);

        // הרשימה
        list = new ListView(this);
        adapter = new RowAdapter(this);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(palette.divider));
        list.setDividerHeight(1);
        list.setSelector(new ColorDrawable(palette.focus));
        list.setDrawSelectorOnTop(true);
        // Positions index rows directly because the adapter holds that same list.
        list.setOnItemClickListener((p, v, pos, id) -> onRowClick(rows.get(pos)));
        list.setOnItemLongClickListener((p, v, pos, id) -> { showDetails(rows.get(pos)); return true; });
        // Moving the selection with the D-pad or touch updates the call-target line below the
        // number.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateTarget(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { updateTarget(); }
        });
        // Zero height with weight 1 makes the list fill the space left below the header, tabs and
        // dial bar.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // Initial focus on the list lets D-pad selection drive selectedRow.
        list.requestFocus();
    }

    /**
     * Recolours both chips, rebuilds rows for the new tab and jumps to the top.
     */
    void setTab(int t) {
        tab = t;
        Ui.chipSet(this, tabLog, t == 0 ? palette.accent : palette.surface, t == 0 ? palette.onAccent : palette.text);
        Ui.chipSet(this, tabCon, t == 1 ? palette.accent : palette.surface, t == 1 ? palette.onAccent : palette.text);
        refresh();
        list.setSelection(0);
        // מעבר ליומן = הצצנו בו → מבטלים התרעות שלא נענה
        if (t == 0 && checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            MissedNotifier.clear(this);
    }

    // ══════════════════ טעינת נתונים ══════════════════

    void loadAll() {
        final Context app = getApplicationContext();
        // A cached log is shown immediately, before any background reload.
        if (CallLogRepo.cache != null) { setLog(CallLogRepo.cache); refresh(); }

        final boolean needCon = Contacts.dirty || !Contacts.loaded;
        // A contacts reload always forces a log reload, and in the thread the full log load runs
        // after Contacts.load.
        final boolean needLog = CallLogRepo.dirty || CallLogRepo.cache == null || needCon;
        if (!needLog) return;

        final int g = ++gen;
        // Without a cache, the first 100 entries are loaded and posted before the full load of up
        // to 1500, so the list fills quickly on first start.
        final boolean quick = (CallLogRepo.cache == null);
        new Thread(() -> {
            // אם אין מטמון — קודם מהיר (100), ואז טעינה מלאה
            if (quick) {
                final List<CallLogRepo.Entry> q = CallLogRepo.load(app, null, 100);
                // The quick result applies only if no newer load started and nothing is shown yet,
                // so it never overwrites a list that is already filled.
                mainHandler.post(() -> { if (g == gen && log.isEmpty()) { setLog(q); refresh(); } });
            }
            if (needCon) {
                Contacts.load(app);
                mainHandler.post(() -> { if (g == gen) refresh(); });
            }
            // Cleared before the full load starts, so a change flagged during the load sets dirty
            // again and triggers another load later.
            CallLogRepo.dirty = false;
            final List<CallLogRepo.Entry> full = CallLogRepo.load(app, null, 1500);
            // The cache is written from the background thread before the post, so a later loadAll
            // can show it without waiting.
            CallLogRepo.cache = full;
            mainHandler.post(() -> { if (g == gen) { setLog(full); refresh(); } });
        }).start();
    }

    /**
     * Replaces log and rebuilds stats, a per-number score from recency-weighted calls with a
     * positive duration of the incoming or outgoing type.
     */
    void setLog(List<CallLogRepo.Entry> l) {
        log = l;
        HashMap<String, double[]> st = new HashMap<>();
        long now = System.currentTimeMillis();
        for (CallLogRepo.Entry e : l) {
            if (e.duration <= 0 || (e.type != CallLog.Calls.INCOMING_TYPE && e.type != CallLog.Calls.OUTGOING_TYPE)) continue;
            String k = Contacts.key(e.number);
            // Entries whose number gives an empty key are left out of stats.
            if (k.isEmpty()) continue;
            double days = (now - e.date) / 86400000.0;
            // Weight by age: up to 1 day 100, 7 days 70, 30 days 50, 90 days 30, older 10.
            // Example: calls 3 and 45 days ago to one number give 70 + 30 = 100, with s[1] the
            // date of the 3-day-old call.
            double w = days <= 1 ? 100 : days <= 7 ? 70 : days <= 30 ? 50 : days <= 90 ? 30 : 10;
            double[] s = st.get(k);
            if (s == null) { s = new double[]{0, 0}; st.put(k, s); }
            s[0] += w;
            if (e.date > s[1]) s[1] = e.date;
        }
        // The map is swapped in whole, so applyStats never sees a half-built one.
        stats = st;
    }

    /**
     * Key from Contacts.key mapped to {score, most recent call date in epoch millis}.
     */
    HashMap<String, double[]> stats = new HashMap<>(); // ציון שיחות ותאריך אחרון לכל מספר
    /**
     * Adds up the stats of every number the contact has and keeps the latest date; two numbers
     * scoring 70 and 50 give the row 120.
     */
    void applyStats(Row r, Contacts.C c) {
        for (String n : c.numbers) {
            double[] s = stats.get(Contacts.key(n));
            if (s != null) { r.score += s[0]; if (s[1] > r.last) r.last = s[1]; }
        }
    }

    // ══════════════════ רענון התצוגה ══════════════════

    void refresh() {
        // Called before build() (for example through handleIntent) it does nothing.
        if (list == null) return;
        rows.clear();
        String t = typed.toString();
        // With digits typed, only the typed-search rows are built; banners and the tab content are
        // left out.
        if (t.length() > 0) buildTyped(t);
        else {
            addBanners();
            if (tab == 0) buildLog(); else buildContacts();
        }
        adapter.rows = rows;
        adapter.notifyDataSetChanged();

        // כותרת
        title.setText(tab == 0 ? (filter == 0 ? "שיחות" : "שיחות · " + FILTERS[filter])
                               : (favOnly ? "מועדפים" : "אנשי קשר"));
        // סרגל חיוג
        numBar.setVisibility(t.length() > 0 ? View.VISIBLE : View.GONE);
        typedT.setText(t);
        if (t.length() > 0) {
            buildCallButtons();
            buildHint(t);
            // Rows were rebuilt, so the default target is selected again after every keystroke.
            list.setSelection(defSel);
        }
        // Runs last because it reads the selection just set.
        updateTarget();
    }

    /**
     * Lists each distinct digit 2–9 of the typed text once, in order of first appearance, with its
     * Contacts.heb letters; "2529" yields entries for 2, 5 and 9, and 0, 1, '*', '#' are skipped.
     */
    void buildHint(String t) {
        StringBuilder sb = new StringBuilder();
        HashSet<Character> seen = new HashSet<>();
        for (int i = 0; i < t.length(); i++) {
            char d = t.charAt(i);
            if (d < '2' || d > '9' || !seen.add(d)) continue;
            if (sb.length() > 0) sb.append("   ");
            sb.append(d).append(' ').append(Contacts.heb[d - '0']);
        }
        hintT.setText(sb.toString());
    }

    // באנרים עליונים
    void addBanners() {
        if (!searchQ.isEmpty()) {
            Row r = new Row(Row.SEARCH);
            r.text1 = "חיפוש: " + searchQ;
            r.text2 = "לחצו כדי לנקות את החיפוש";
            rows.add(r);
        }
        if (!CallManager.calls.isEmpty()) {
            Row r = new Row(Row.RETURN);
            r.text1 = "חזרה לשיחה פעילה";
            r.text2 = "לחצו כדי לחזור למסך השיחה";
            rows.add(r);
        }
        if (Actions.isDefaultDialer(this) && !Actions.isIgnoringBattery(this)) {
            Row r = new Row(Row.BANNER);
            r.number = "battery";
            r.text1 = "אפשר לאפליקציה לרוץ ברקע";
            r.text2 = "מונע ששיחות נכנסות יגיעו לאפליקציה אחרת — לחצו כאן";
            rows.add(r);
        }
        if (!Actions.isDefaultDialer(this)) {
            Row r = new Row(Row.BANNER);
            r.text1 = "הגדר כאפליקציית הטלפון הראשית";
            r.text2 = "נדרש לשיחות נכנסות ולמסך השיחה — לחצו כאן";
            rows.add(r);
        }
    }

    /**
     * An empty query matches everything. Names match on folded substring; numbers match on digit
     * substring only when the query has at least two digits, so "5" can only match by name.
     */
    boolean matchQ(String name, String... nums) {
        if (searchQ.isEmpty()) return true;
        String fq = Contacts.fold(searchQ.trim());
        String dq = Contacts.digits(searchQ);
        if (name != null && Contacts.fold(name).contains(fq)) return true;
        if (dq.length() >= 2) {
            for (String n : nums) if (n != null && Contacts.digits(n).contains(dq)) return true;
        }
        return false;
    }

    // ── מסך יומן ──
    void buildLog() {
        ArrayList<CallLogRepo.Entry> src = new ArrayList<>();
        for (CallLogRepo.Entry e : log) {
            boolean ok;
            switch (filter) {
                // Each filter index maps to log types; filter 1 also accepts calls answered
                // elsewhere, and filter 4 accepts rejected and blocked calls.
                case 1: ok = e.type == CallLog.Calls.INCOMING_TYPE || e.type == CallLog.Calls.ANSWERED_EXTERNALLY_TYPE; break; // נכנסות
                case 2: ok = e.type == CallLog.Calls.OUTGOING_TYPE; break; // יוצאות
                case 3: ok = e.type == CallLog.Calls.MISSED_TYPE; break; // לא נענו
                case 4: ok = e.type == CallLog.Calls.REJECTED_TYPE || e.type == CallLog.Calls.BLOCKED_TYPE; break; // נדחו
                case 5: ok = e.known; break;
                case 6: ok = !e.known; break;
                default: ok = true;
            }
            if (ok && matchQ(e.name, e.number)) src.add(e);
        }
        // Grouping through CallLogRepo.group is on unless the "group" preference is false, and it
        // runs after filtering.
        List<CallLogRepo.Entry> shown = Prefs.b(this, "group", true) ? CallLogRepo.group(src) : src;
        for (CallLogRepo.Entry e : shown) rows.add(Row.log(e));
    }

    // ── מסך אנשי קשר ──
    void buildContacts() {
        // Keeps the order of Contacts.list; starred filtering applies before the search match.
        for (Contacts.C c : Contacts.list) {
            if (favOnly && !c.starred) continue;
            if (!searchQ.isEmpty() && !matchQ(c.name, c.numbers.toArray(new String[0]))) continue;
            rows.add(Row.contact(c, null));
        }
    }

    /**
     * Ranks 0 and 1 form one group ahead of higher ranks; inside a group a higher score comes
     * first, then the later last date. Example: rank 1 score 50 precedes rank 2 score 200, while
     * rank 1 score 80 precedes rank 0 score 50.
     */
    static final Comparator<Row> BY_RELEVANCE = (a, b) -> {
        // דרגות 0-1 קודמות לשאר; אחר כך לפי ציון ולפי תאריך אחרון
        int ca = a.rank <= 1 ? 0 : 1, cb = b.rank <= 1 ? 0 : 1;
        if (ca != cb) return ca - cb;
        if (a.score != b.score) return Double.compare(b.score, a.score);
        return Double.compare(b.last, a.last);
    };

    // ── חיפוש זריז בזמן חיוג ──
    void buildTyped(String t) {
        // 1 — שורת המספר שהוקש (תמיד במקום 0)
        Row head = new Row(Row.DIAL);
        // The typed-number row always sits at index 0, which is why defSel is 0 or 1.
        head.number = t;
        rows.add(head);

        // T9 name matching needs every typed character to be 2–9; "23" qualifies, while "203" or
        // "+2" disable name matching.
        boolean t9ok = t.matches("[2-9]+");
        String d = Contacts.digits(t);
        // Number matching starts at three digits, so one or two typed digits match names only.
        boolean numStart = d.length() >= 3;

        ArrayList<Row> nameHits = new ArrayList<>(), numHits = new ArrayList<>();
        HashSet<String> seenKeys = new HashSet<>();
        for (Contacts.C c : Contacts.list) {
            // 2 — אנשי קשר: התאמת שם ב-T9
            int rank = t9ok ? Contacts.nameRank(c, t) : -1;
            // התאמה בתוך אחד המספרים
            String numKey = null; int[] numRange = null;
            if (numStart) {
                for (String n : c.numbers) {
                    // The first of the contact's numbers that matches is kept for the row and its
                    // highlight range.
                    int[] rg = Contacts.numberRange(n, d);
                    if (rg != null) { numKey = n; numRange = rg; break; }
                }
            }
            // Contacts with neither a name match nor a number match are skipped.
            if (rank < 0 && numKey == null) continue;

            Row r = Row.contact(c, numKey);
            r.rank = rank;
            if (rank >= 0) r.nameHl = Contacts.matchRange(c.name, t);
            r.numHl = numRange;
            applyStats(r, c);
            // A contact matching both by name and by number counts as a name hit, and name hits
            // are listed before number hits.
            if (rank >= 0) nameHits.add(r); else numHits.add(r);
            // Every number of a matched contact is recorded so the log section below never repeats
            // it.
            for (String n : c.numbers) seenKeys.add(Contacts.key(n));
            // Scanning stops once more than 120 contacts have matched.
            if (nameHits.size() + numHits.size() > 120) break;
        }
        Collections.sort(nameHits, BY_RELEVANCE);
        Collections.sort(numHits, BY_RELEVANCE);
        rows.addAll(nameHits); rows.addAll(numHits);

        // 3 — מספרים לא שמורים מהיומן
        if (numStart) {
            int added = 0;
            // Walks the log in its order and adds at most 5 rows for numbers that are not already
            // listed and belong to no contact.
            for (CallLogRepo.Entry e : log) {
                if (added >= 5) break;
                String k = Contacts.key(e.number);
                if (k.isEmpty() || seenKeys.contains(k) || Contacts.byKey.containsKey(k)) continue;
                int[] rg = Contacts.numberRange(e.number, d);
                if (rg != null) {
                    Row r = new Row(Row.NUMBER); r.number = e.number; r.numHl = rg;
                    rows.add(r); seenKeys.add(k); added++;
                }
            }
        }

        // ברירת המחדל: התאמת שם ראשונה עדיפה על המספר שהוקש
        defSel = (t9ok && !nameHits.isEmpty()) ? 1 : 0;
    }

    // כפתורי חיוג לפי מספר כרטיסי הסים
    void buildCallButtons() {
        // Rebuilt on each typed refresh, so the buttons follow SimManager.count(): with two or
        // more SIMs there is one button each for the first two, otherwise a single call button.
        callBtns.removeAllViews();
        int n = SimManager.count();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(Ui.dp(this, 3), Ui.dp(this, 6), Ui.dp(this, 3), 0);
        if (n >= 2) {
            for (int i = 0; i < n && i < 2; i++) {
                final int k = i;
                LinearLayout b = Ui.chip(this, R.drawable.ic_call, "סים " + (i + 1), false,
                        palette.green, 0xFFFFFFFF, 14);
                b.setFocusable(false);
                // k is the 0-based SIM index handed to callWithSim.
                b.setOnClickListener(v -> callWithSim(k));
                callBtns.addView(b, p);
            }
        } else {
            LinearLayout b = Ui.chip(this, R.drawable.ic_call, "חייג", false,
                    palette.green, 0xFFFFFFFF, 15);
            b.setFocusable(false);
            b.setOnClickListener(v -> doCall(false));
            callBtns.addView(b, p);
        }
    }

    // ══════════════════ חיוג ותגובות ══════════════════

    Row selectedRow() {
        int p = list.getSelectedItemPosition();
        // With no list selection, typing falls back to defSel, and without typing there is no
        // selected row.
        if (p < 0 || p >= rows.size()) p = (typed.length() > 0) ? defSel : -1;
        return (p >= 0 && p < rows.size()) ? rows.get(p) : null;
    }

    // המספר שהשורה מייצגת (מספר שהוקש/רשומת יומן/מספר)
    String rowNumber(Row r) {
        if (r == null) return null;
        switch (r.type) {
            case Row.DIAL: return typed.toString();
            case Row.LOG: return !r.e.number.isEmpty() ? r.e.number : null;
            case Row.CONTACT: case Row.NUMBER: return r.number;
            default: return null;
        }
    }

    /**
     * The target line is shown only while typing; contact rows show the contact name, other rows
     * their number.
     */
    void updateTarget() {
        if (typed.length() == 0) { targetT.setText(""); return; }
        Row r = selectedRow();
        if (r == null) { targetT.setText(""); return; }
        String s;
        if (r.type == Row.DIAL) s = "חיוג למספר שהוקש";
        else if (r.type == Row.CONTACT) s = "חיוג ל: " + r.c.name;
        else s = "חיוג ל: " + r.number;
        targetT.setText(s);
    }

    // ── מקשים ──
    void appendTyped(char c) { typed.append(c); refresh(); }
    /**
     * Does nothing when nothing is typed.
     */
    void backspace() { if (typed.length() > 0) { typed.setLength(typed.length() - 1); refresh(); } }
    void clearTyped() { typed.setLength(0); refresh(); }

    /**
     * Maps KEYCODE_0..9, star and pound to dial characters (KEYCODE_5 gives '5'); the char 0 means
     * the key is not a dial key.
     */
    static char digitChar(int kc) {
        if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) return (char) ('0' + (kc - KeyEvent.KEYCODE_0));
        if (kc == KeyEvent.KEYCODE_STAR) return '*';
        if (kc == KeyEvent.KEYCODE_POUND) return '#';
        return 0;
    }

    /**
     * Down time of the first event seen for each dial keycode; a repeat whose down time is not
     * recorded here started its press before this screen got the key.
     */
    final SparseArray<Long> downSeen = new SparseArray<>();
    /**
     * Down time of the last such press already handled as a long press, so it runs only once.
     */
    long lastExternalLong = -1;

    @Override public boolean onKeyDown(int kc, KeyEvent e) {
        char d = digitChar(kc);
        if (d != 0) {
            // A first press appends the digit at once and starts tracking, so onKeyLongPress can
            // later replace it.
            if (e.getRepeatCount() == 0) {
                downSeen.put(kc, e.getDownTime());
                e.startTracking();
                appendTyped(d);
            } else if (!java.util.Objects.equals(downSeen.get(kc), e.getDownTime())
                    && lastExternalLong != e.getDownTime()
                    && e.getEventTime() - e.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                // לחיצה ארוכה שהגיעה בלי אירוע הלחיצה הראשון
                lastExternalLong = e.getDownTime();
                typed.setLength(0);
                longDigit(d);
            }
            // Dial keys are always consumed, including repeats that trigger nothing.
            return true;
        }
        switch (kc) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed while typing if the back_del preference is on (default true);
                // tracking lets onKeyUp tell a tap from a long press.
                if (typed.length() > 0 && Prefs.b(this, "back_del", true)) {
                    if (e.getRepeatCount() == 0) e.startTracking();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DEL: // מחיקת תו אחד בשחרור המקש
            case KeyEvent.KEYCODE_CALL: // כפתור חיוג ייעודי
                // DEL and CALL act only on key up or long press; down just starts tracking.
                if (e.getRepeatCount() == 0) e.startTracking();
                return true;
            case KeyEvent.KEYCODE_MENU:
                // The menu opens on the first down event only, not on auto-repeats.
                if (e.getRepeatCount() == 0) showMenu();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                showSearch();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // With nothing typed, left and right switch tabs and are consumed even on the
                // target tab; while typing they fall through to the default handling.
                if (typed.length() == 0) { if (tab == 0) setTab(1); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (typed.length() == 0) { if (tab == 1) setTab(0); return true; }
                break;
        }
        return super.onKeyDown(kc, e);
    }

    /**
     * Called for tracked keys held past the long-press timeout.
     */
    @Override public boolean onKeyLongPress(int kc, KeyEvent e) {
        char d = digitChar(kc);
        if (d != 0) {
            // מבטלים את הספרה שנוספה בלחיצה הקצרה
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
            longDigit(d);
            return true;
        }
        // לחיצה ארוכה על מחיקה (או חזרה בזמן הקשה) מנקה הכל
        if (kc == KeyEvent.KEYCODE_DEL || (kc == KeyEvent.KEYCODE_BACK && typed.length() > 0)) {
            clearTyped();
            return true;
        }
        // A long press on the call key calls with ask set to true, where a tap passes false.
        if (kc == KeyEvent.KEYCODE_CALL) { doCall(true); return true; }
        return super.onKeyLongPress(kc, e);
    }

    @Override public boolean onKeyUp(int kc, KeyEvent e) {
        // הקשה קצרה בלבד — לחיצה ארוכה מבטלת את האירוע
        boolean tap = e.isTracking() && !e.isCanceled();
        // Digits were already added on key down, so key up only consumes them.
        if (digitChar(kc) != 0) return true;
        if (kc == KeyEvent.KEYCODE_DEL) { if (tap) backspace(); return true; }
        if (kc == KeyEvent.KEYCODE_CALL) { if (tap) doCall(false); return true; }
        // The same conditions as in onKeyDown, so Back deletes one character only when it was
        // consumed on the way down.
        if (kc == KeyEvent.KEYCODE_BACK && typed.length() > 0 && Prefs.b(this, "back_del", true)) {
            if (tap) backspace(); return true;
        }
        return super.onKeyUp(kc, e);
    }

    /**
     * Long-press meaning: 0 types '+', '*' types ','; 1–9 with nothing typed run speed dial, and
     * all other cases type the digit.
     */
    void longDigit(char d) {
        if (d == '0') { appendTyped('+'); return; }
        if (d == '*') { appendTyped(','); return; }
        if (d >= '1' && d <= '9' && typed.length() == 0) {
            // Key 1 without a speed_1 preference dials voicemail; a missing number or an exception
            // from TelephonyManager shows a toast and types '1' instead.
            if (d == '1' && Prefs.s(this, "speed_1", null) == null) {
                String vm = null;
                try { vm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getVoiceMailNumber(); } catch (Exception ignored) {}
                if (vm != null && !vm.isEmpty()) { SimManager.dial(this, vm, false); }
                else { Ui.toast(this, "מספר תא קולי לא זמין"); appendTyped('1'); }
                return;
            }
            String sv = Prefs.s(this, "speed_" + d, null);
            // Speed-dial values are stored as "label|number": the label goes in the toast and the
            // text after the first '|' is dialled; other values fall through to typing the digit.
            if (sv != null && sv.contains("|")) {
                String num = sv.substring(sv.indexOf('|') + 1);
                Ui.toast(this, "מחייג: " + sv.substring(0, sv.indexOf('|')));
                SimManager.dial(this, num, false);
                return;
            }
        }
        appendTyped(d);
    }

    // מקש חיוג: לאיש הקשר/המספר המסומן, או למספר שהוקש
    void doCall(boolean ask) {
        Row r = selectedRow();
        // While typing, a contact row is dialled through rowNumber instead of callContact.
        if (r != null && r.type == Row.CONTACT && typed.length() == 0) {
            Actions.callContact(this, r.c, ask);
            return;
        }
        // חזרה לשיחה פעילה
        if (r != null && r.type == Row.RETURN) {
            startActivity(new Intent(this, CallActivity.class));
            return;
        }
        String num = rowNumber(r);
        if (num == null && typed.length() > 0) num = typed.toString();
        if (num == null && typed.length() == 0 && r == null) {
            // בלי הקלדה ובלי בחירה: חיוג חוזר לשיחה היוצאת האחרונה
            for (CallLogRepo.Entry e : log)
                if (e.type == CallLog.Calls.OUTGOING_TYPE && !e.number.isEmpty()) { num = e.number; break; }
            if (num != null) Ui.toast(this, "חיוג חוזר: " + num);
        }
        if (num == null) { Ui.toast(this, "אין מספר לחיוג"); return; }
        // ask is passed through unchanged, true from a long press on the call key.
        SimManager.dial(this, num, ask);
    }

    void callWithSim(int k) {
        Row r = selectedRow();
        String num = rowNumber(r);
        // With no row number the typed text is used; an empty result dials nothing.
        if (num == null) num = typed.toString();
        if (!num.isEmpty()) SimManager.dialWith(this, num, k);
    }

    void onRowClick(Row r) {
        switch (r.type) {
            // Tapping the typed-number row dials it without asking.
            case Row.DIAL: SimManager.dial(this, typed.toString(), false); break;
            case Row.LOG: showDetails(r); break;
            case Row.BANNER: if ("battery".equals(r.number)) Actions.requestBattery(this);
                    else Actions.requestRole(this); break;
            case Row.SEARCH: searchQ = ""; refresh(); break;
            case Row.RETURN: startActivity(new Intent(this, CallActivity.class)); break;
            default:
                // Contact and unsaved-number rows dial directly while typing and open details
                // otherwise.
                if (typed.length() > 0) SimManager.dial(this, r.number, false);
                else showDetails(r);
                break;
        }
    }

    /**
     * Handed to the log-entry sheet; marks the log dirty and reloads after the sheet changes it.
     */
    Runnable onChanged = () -> { CallLogRepo.dirty = true; loadAll(); };

    void showDetails(Row r) {
        // Sheets call this to put a number into the dial bar: it replaces the typed text with the
        // cleaned string and refreshes.
        Ui.Str editor = s -> { typed.setLength(0); typed.append(SimManager.clean(s)); refresh(); };
        if (r.type == Row.LOG) Actions.entrySheet(this, r.e, false, onChanged, editor);
        else if (r.type == Row.CONTACT) Actions.contactSheet(this, r.c, editor);
        else if (r.type == Row.NUMBER) Actions.numberSheet(this, r.number, editor);
        else if (r.type == Row.DIAL) SimManager.dial(this, typed.toString(), true);
    }

    void showSearch() {
        Ui.input(this, tab == 0 ? "חיפוש ביומן (שם או מספר)" : "חיפוש באנשי קשר (שם או מספר)",
                "הקלידו שם או מספר", searchQ, InputType.TYPE_CLASS_TEXT, false, s -> {
            // Setting a search clears typed digits, because the search only filters the non-typing
            // views.
            searchQ = s.trim();
            typed.setLength(0);
            refresh();
            list.setSelection(0);
        });
    }

    void showFilter() {
        Ui.sheet(this, "סינון יומן שיחות", null, FILTERS, i -> {
            filter = i;
            // Filters apply only to the log, so choosing one switches to the log tab; setTab also
            // refreshes.
            if (tab != 0) setTab(0); else refresh();
        });
    }

    void showMenu() {
        // Labels and actions are kept in parallel lists so the chosen index runs the right action
        // even when the optional details item shifts the rest down.
        ArrayList<String> ls = new ArrayList<>();
        ArrayList<Runnable> acts = new ArrayList<>();
        Row r = selectedRow();
        if (r != null && (r.type == Row.LOG || r.type == Row.CONTACT || r.type == Row.NUMBER)) {
            ls.add("פרטי הפריט הנבחר"); acts.add(() -> showDetails(r));
        }
        ls.add("חיפוש (שם או מספר)"); acts.add(this::showSearch);
        ls.add("סינון יומן שיחות"); acts.add(this::showFilter);
        ls.add(favOnly ? "הצג את כל אנשי הקשר" : "הצג מועדפים בלבד");
        // Toggling favourites also switches to the contacts tab, where the flag applies.
        acts.add(() -> { favOnly = !favOnly; setTab(1); });
        ls.add("איש קשר חדש");
        // The new contact is prefilled with the typed text, which may be empty.
        acts.add(() -> Actions.addContact(this, typed.toString()));
        ls.add("הגדרות"); acts.add(() -> startActivity(new Intent(this, SettingsActivity.class)));
        ls.add("נקה את יומן השיחות");
        acts.add(() -> Ui.confirm(this, "למחוק את כל יומן השיחות? לא ניתן לשחזר.", () -> {
            // After the confirmed delete, the log is marked dirty and reloaded so the list
            // empties.
            CallLogRepo.deleteAll(this); CallLogRepo.dirty = true; loadAll();
        }));
        Ui.sheet(this, "תפריט", null, ls.toArray(new String[0]), i -> acts.get(i).run());
    }
}
