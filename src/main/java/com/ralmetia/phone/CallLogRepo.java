/*
 * Reads the device call log into Entry objects and names each one from loaded contacts or the
 * log's cached name. It also groups entries, deletes rows, marks missed calls read, and formats
 * labels, symbols, durations and timestamps. watch registers a single ContentObserver that sets
 * dirty on any log change, for code that reads cache. load and the delete and update helpers
 * swallow failures, so a query without READ_CALL_LOG returns an empty list. Numbers are compared
 * through Contacts.key, both for filtering and for grouping.
 */
package com.ralmetia.phone;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Call-log reader and small display helpers.
 */
public class CallLogRepo {

    /**
     * One call-log row, or after group a run of rows: count is the run length, pres is the
     * number-presentation value, and known is true when the number matched a loaded contact.
     */
    public static class Entry {
        public long id;
        public String number = "", name;
        public boolean known;
        public int type, count = 1, pres;
        public long date, duration;
        public String accId, accComp, geo;
        public boolean isNew;
    }

    // Cached entries; the call-log ContentObserver registered in watch()
    // sets dirty whenever the log changes.
    public static volatile java.util.List<Entry> cache = null;
    public static volatile boolean dirty = true;
    /**
     * Guards against registering the observer more than once.
     */
    private static boolean watching = false;
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    public static void watch(android.content.Context c) {
        // Without READ_CALL_LOG nothing is registered and watching stays false, so a later call
        // can try again.
        if (watching || c.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            c.getApplicationContext().getContentResolver()
                    .registerContentObserver(CallLog.Calls.CONTENT_URI, true,
                            new android.database.ContentObserver(
                                    new android.os.Handler(android.os.Looper.getMainLooper())) {
                                @Override public void onChange(boolean s) { dirty = true; }
                            });
            watching = true;
        } catch (Exception ignored) { }
    }

    /**
     * Returns up to max entries, newest first. With onlyKey set, only rows whose number key equals
     * it are kept.
     */
    public static java.util.List<Entry> load(android.content.Context c, String onlyKey, int max) {
        java.util.List<Entry> out = new ArrayList<>();
        if (c.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return out;
        Cursor cur = null;
        try {
            // When reading all numbers, the limit parameter lets the provider stop early. For a
            // single number the filtering happens here after reading, so every row is scanned and
            // max only caps the kept matches.
            android.net.Uri u = onlyKey == null
                    ? CallLog.Calls.CONTENT_URI.buildUpon()
                            .appendQueryParameter("limit", String.valueOf(max)).build()
                    : CallLog.Calls.CONTENT_URI;
            cur = c.getContentResolver().query(u, new String[] {
                    CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION,
                    CallLog.Calls.CACHED_NAME, CallLog.Calls.PHONE_ACCOUNT_ID,
                    CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
                    CallLog.Calls.NUMBER_PRESENTATION,
                    CallLog.Calls.GEOCODED_LOCATION, CallLog.Calls.NEW
            }, null, null, CallLog.Calls.DATE + " DESC");
            // The loop ends at max kept entries or at the end of the cursor.
            while (cur != null && cur.moveToNext() && out.size() < max) {
                Entry e = new Entry();
                e.id = cur.getLong(0);
                e.number = cur.getString(1) != null ? cur.getString(1) : "";
                e.type = cur.getInt(2);
                e.date = cur.getLong(3);
                e.duration = cur.getLong(4);
                String cachedName = cur.getString(5);
                e.accId = cur.getString(6);
                e.accComp = cur.getString(7);
                e.pres = cur.getInt(8);
                e.geo = cur.getString(9);
                e.isNew = cur.getInt(10) != 0;

                String k = Contacts.key(e.number);
                // Rows whose number has an empty key never match a filter.
                if (onlyKey != null && (k.isEmpty() || !k.equals(onlyKey))) continue; // tel-match
                // A loaded contact's name takes priority and marks the entry known; otherwise the
                // log's cached name is used, and name stays null if neither exists.
                Contacts.C ct = Contacts.loaded && !k.isEmpty() ? Contacts.byKey.get(k) : null;
                if (ct != null) { e.name = ct.name; e.known = true; }
                else if (cachedName != null && !cachedName.isEmpty()) { e.name = cachedName; }
                out.add(e);
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        return out;
    }

    /** Group consecutive calls with the same number+type into one entry with a
     *  count. Input must be date-DESC. */
    public static java.util.List<Entry> group(java.util.List<Entry> in) {
        // Each output entry is a fresh copy, so count++ never changes the input entries. Only
        // adjacent rows merge. For example, A-missed, A-missed, B-incoming, A-missed gives
        // A-missed x2, B-incoming, A-missed.
        java.util.List<Entry> out = new ArrayList<>();
        Entry last = null;
        String lastKey = null;
        for (Entry e : in) {
            String k = Contacts.key(e.number);
            // Rows with an empty key never merge. The kept copy holds the first row of the run,
            // which is the newest because input is newest first.
            if (last != null && !k.isEmpty() && k.equals(lastKey)
                    && last.type == e.type) {
                last.count++;
                continue;
            }
            Entry copy = new Entry();
            copy.id = e.id; copy.number = e.number; copy.name = e.name;
            copy.known = e.known; copy.type = e.type; copy.date = e.date;
            copy.duration = e.duration;
            copy.accId = e.accId; copy.accComp = e.accComp;
            copy.geo = e.geo;
            copy.pres = e.pres; copy.isNew = e.isNew;
            out.add(copy);
            last = copy; lastKey = k;
        }
        return out;
    }

    public static void delete(android.content.Context c, long id) {
        try { c.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?",
                new String[]{String.valueOf(id)}); } catch (Exception ignored) { }
    }

    /** Delete every log row belonging to one number (tel-match). */
    public static void deleteAllFor(android.content.Context c, String number) {
        String k = Contacts.key(number);
        // An empty key would match nothing in load, so the method returns early.
        if (k.isEmpty()) return;
        // Reads up to 5000 matching rows and deletes each one by id; rows past that cap stay.
        for (Entry e : load(c, k, 5000)) delete(c, e.id);
    }

    /** Wipe the whole call log. */
    public static void deleteAll(android.content.Context c) {
        // Null selection matches every row, so the whole log is deleted.
        try { c.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null); }
        catch (Exception ignored) { }
    }

    /** Mark every new missed call as seen (new=0, is_read=1). */
    public static void markMissedRead(android.content.Context c) {
        try {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(CallLog.Calls.NEW, 0);
            v.put(CallLog.Calls.IS_READ, 1);
            // Only missed rows still flagged new are updated.
            c.getContentResolver().update(CallLog.Calls.CONTENT_URI, v,
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE
                            + " AND " + CallLog.Calls.NEW + "=1", null);
        } catch (Exception ignored) { }
    }

    public static String display(Entry e) {
        // Name first, then the raw number, then a fixed label chosen by presentation: restricted
        // gets one label and every other presentation gets another.
        if (e.name != null && !e.name.isEmpty()) return e.name;
        if (!e.number.isEmpty()) return e.number;
        return e.pres == CallLog.Calls.PRESENTATION_RESTRICTED
                ? "מספר חסוי" : "מספר לא ידוע";
    }

    public static String typeLabel(int t) {
        switch (t) {
            case CallLog.Calls.INCOMING_TYPE: return "נכנסת";
            case CallLog.Calls.OUTGOING_TYPE: return "יוצאת";
            case CallLog.Calls.MISSED_TYPE: return "לא נענתה";
            case CallLog.Calls.REJECTED_TYPE: return "נדחתה";
            case CallLog.Calls.BLOCKED_TYPE: return "נחסמה";
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE: return "נענתה במכשיר אחר";
            case CallLog.Calls.VOICEMAIL_TYPE: return "הודעה קולית";
            default: return "שיחה";
        }
    }

    /**
     * One glyph per type; missed and incoming share the same arrow.
     */
    public static String sym(int t) {
        switch (t) {
            case CallLog.Calls.MISSED_TYPE: return "\u2199";
            case CallLog.Calls.REJECTED_TYPE: return "\u2715";
            case CallLog.Calls.BLOCKED_TYPE: return "\u2298";
            case CallLog.Calls.OUTGOING_TYPE: return "\u2197";
            case CallLog.Calls.INCOMING_TYPE: return "\u2199";
            default: return "\u2022";
        }
    }

    /**
     * True for missed, rejected and blocked types only.
     */
    public static boolean isBad(int t) {
        return t == CallLog.Calls.MISSED_TYPE
                || t == CallLog.Calls.REJECTED_TYPE
                || t == CallLog.Calls.BLOCKED_TYPE;
    }

    /**
     * Formats seconds as m:ss, or as h:mm:ss from one hour up; negatives clamp to 0. For example,
     * 65 gives 1:05 and 3725 gives 1:02:05.
     */
    public static String dur(long s) {
        if (s < 0) s = 0;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    private static final SimpleDateFormat FULL =
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    /** Full date and time, to the second. */
    public static String full(long ts) {
        return FULL.format(new java.util.Date(ts));
    }

    // day boundaries are recomputed at most once a minute
    private static long dayStart = 0, yStart = 0, dayStamp = 0;

    public static String when(long ts) {
        long now = System.currentTimeMillis();
        // Recomputes midnight for today and yesterday when more than a minute has passed, so
        // labels catch up within a minute of midnight; dayStart == 0 forces the first computation.
        if (now - dayStamp > 60_000 || dayStart == 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            dayStart = cal.getTimeInMillis();
            // Stepping DAY_OF_YEAR back also rolls over month and year, so on January 1 this gives
            // December 31.
            cal.add(Calendar.DAY_OF_YEAR, -1);
            yStart = cal.getTimeInMillis();
            dayStamp = now;
        }
        java.util.Date d = new java.util.Date(ts);
        // Today and yesterday get their own prefix plus HH:mm; older times get the full dd/MM/yyyy
        // HH:mm.
        if (ts >= dayStart) return "היום " + timeFormat.format(d);
        if (ts >= yStart) return "אתמול " + timeFormat.format(d);
        return dateTimeFormat.format(d);
    }
}
