/*
 * Keeps a process-wide, in-memory copy of the phone's contacts, along with the helpers that turn
 * names and numbers into searchable forms. load() reads every phone row, merges the rows by
 * contact id and sorts them with a Hebrew collator, then publishes list and byKey as new objects
 * so that readers holding the old references still see a consistent set. Letters are mapped to
 * keypad digits through the replaceable groups in heb and the fixed Latin groups; nameRank ranks
 * on that T9 form and matchRange finds the span to highlight. A ContentObserver registered once
 * only sets dirty, leaving any reload to callers.
 */
package com.ralmetia.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Contacts — the address book in memory, with T9 search (incl. Hebrew).
 * Numbers are matched on their last 9 digits.
 */
public class Contacts {

    // ----- The keypad map, as groups of Hebrew letters -----
    // The default map, as "digit=letters" lines.
    public static final String DEFAULT_MAP =
            "2=דהו\n3=אבג\n4=מנ\n5=יכל\n6=זחט\n7=רשת\n8=צק\n9=סעפ";

    // Hebrew letters grouped by keys 2-9.
    public static volatile String[] heb = {
            "", "", "דהו", "אבג", "מנ", "יכל", "זחט", "רשת", "צק", "סעפ"};
    // Latin letters grouped by keys 2-9 — all 26 letters, so English names
    // can be searched as well (John→5646).
    private static final String[] LAT = {
            "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    /** Maps a Hebrew final letter to its regular form. */
    public static char fin(char c) {
        switch (c) {
            case 'ך': return 'כ';
            case 'ם': return 'מ';
            case 'ן': return 'נ';
            case 'ף': return 'פ';
            case 'ץ': return 'צ';
            default:  return c;
        }
    }
    /** Lowercases and folds the finals, so matching is one rule the
     *  whole app goes by. */
    public static String fold(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Lowercasing runs before fin, so both case and final-letter forms fold to one spelling
        // and a search matches either.
        for (int i = 0; i < s.length(); i++) sb.append(fin(Character.toLowerCase(s.charAt(i))));
        return sb.toString();
    }

    /** Applies a grouping given as "digit=letters" lines, keeping the
     *  defaults for keys that are not given or are mis-specified. */
    public static void applyMap(String m) {
        // n starts as a fresh copy of the defaults, indexed by key digit with entries 0 and 1 left
        // empty; heb itself is never edited in place.
        String[] n = {"", "", "דהו", "אבג", "מנ", "יכל", "זחט", "רשת", "צק", "סעפ"};
        if (m != null && !m.trim().isEmpty()) {
            for (String line : m.split("\n")) {
                int eq = line.indexOf('=');
                // eq < 1 skips lines that have no '=' or nothing before it.
                if (eq < 1) continue;
                try {
                    // A key that is not a number throws NumberFormatException, and the catch just
                    // skips that line.
                    int d = Integer.parseInt(line.substring(0, eq).trim());
                    if (d < 2 || d > 9) continue;
                    // The letters are folded and stripped of whitespace and commas, so "4=a, b c"
                    // gives key 4 the group "abc"; a line such as "5=" leaves key 5 with no
                    // letters.
                    n[d] = fold(line.substring(eq + 1)).replaceAll("[\\s,]", "");
                } catch (Exception ignored) {}
            }
        }
        // Assigned only once the array is complete, so t9char, which copies the reference once per
        // call, never sees a half-built map.
        heb = n;
    }

    /** The key of a letter, or 0 if unknown. Digits stand for themselves, so
     *  a name can be searched along with the number. */
    public static char t9char(char raw) {
        char c = fin(Character.toLowerCase(raw));
        String[] h = heb;
        // Each key checks heb before LAT, keys 2 to 9 in order, so a letter listed under two keys
        // maps to the lower key.
        for (int i = 2; i <= 9; i++)
            if (h[i].indexOf(c) >= 0 || LAT[i].indexOf(c) >= 0) return (char) ('0' + i);
        // Digits map to themselves while other characters give 0; for example '7' stays '7', but
        // '+' gives 0.
        return (c >= '0' && c <= '9') ? c : 0;
    }
    /** A name as its T9 sequence, keeping the word order — the basis of both
     *  the raw and the flat (compressed) form. */
    public static String toT9(String name) {
        StringBuilder sb = new StringBuilder();
        // Starting true drops leading separators, and a run of separators becomes one space; for
        // example "John Smith" becomes "5646 76484".
        boolean lastSpace = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            char k = t9char(c);
            if (k != 0) { sb.append(k); lastSpace = false; }
            else if ((Character.isWhitespace(c) || c == '-' || c == '.'
                    || c == '"' || c == '\'' || c == '_') && !lastSpace) {
                sb.append(' ');
                lastSpace = true;
            }
        }
        // trim removes the single space left by a trailing separator.
        return sb.toString().trim();
    }

    /**
     * Never edited; load() replaces list and byKey with new objects, and volatile makes the new
     * references visible to other threads.
     */
    public static volatile List<C> list = new ArrayList<>();
    public static volatile Map<String, C> byKey = new HashMap<>();
    public static volatile boolean loaded = false;
    /**
     * Starts true so the first check asks for a load; load clears it and the observer sets it
     * again.
     */
    public static volatile boolean dirty = true;
    /**
     * Read and set without a lock; the only call shown is from load, which holds the class lock.
     */
    private static boolean watching = false;

    public static class C {
        public long id;
        public String name = "";
        public ArrayList<String> numbers = new ArrayList<>();
        public ArrayList<String> labels = new ArrayList<>();
        public boolean starred;
        public String t9 = "";
        /** The T9 form without the spaces. */
        public String t9flat = "";
        /** The contact's lookup key. */
        public String lookup;
    }

    /** The digits only. */
    public static String digits(String n) {
        StringBuilder sb = new StringBuilder();
        if (n == null) return "";
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }
    /** The last 9 digits — the unit in which numbers are compared. */
    public static String key(String n) {
        String d = digits(n);
        // Example: "+1 (212) 555-0123" has the digits 12125550123, so its key is 125550123;
        // numbers of nine digits or fewer are kept whole.
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    /** Rebuilds the in-memory snapshot. Must be called off the UI thread. */
    public static synchronized void load(Context ctx) {
        // Without the permission it returns at once, leaving loaded, dirty and the previous
        // snapshot unchanged.
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return;
        applyMap(Prefs.s(ctx, "t9map", null));
        SparseArray<String> typeCache = new SparseArray<>();
        // Keyed by contact id so the several phone rows of one contact merge into a single C;
        // insertion order lasts only until the sort.
        LinkedHashMap<Long, C> map = new LinkedHashMap<>();
        Cursor cur = null;
        boolean failed = false;
        try {
            cur = ctx.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                            ContactsContract.Contacts.STARRED,
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
                    }, null, null, null);
            while (cur != null && cur.moveToNext()) {
                long id = cur.getLong(0);
                String num = cur.getString(2);
                // Rows without a number are skipped before any C is made, so a contact with no
                // numbers never enters the list.
                if (num == null || num.trim().isEmpty()) continue;
                C c = map.get(id);
                if (c == null) {
                    c = new C();
                    c.id = id;
                    String nm = cur.getString(1);
                    c.name = nm != null ? nm : "";
                    c.starred = cur.getInt(6) != 0;
                    c.lookup = cur.getString(7);
                    map.put(id, c);
                }
                // skip numbers already present; keep the primary number first
                String k = key(num);
                boolean dup = false;
                // Duplicates are compared by key, so two spellings that end in the same nine
                // digits count as one number and only the first row is kept.
                for (String e : c.numbers) if (key(e).equals(k)) { dup = true; break; }
                if (dup) continue;
                String lbl = "";
                // The localized label is cached per type.
                int ty = cur.getInt(3);
                try {
                    // The custom type takes its text from the row's LABEL column, so it is never
                    // cached; any other type reuses the first label built for it.
                    if (ty == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM || typeCache.get(ty) == null) {
                        lbl = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                ctx.getResources(), ty, cur.getString(4)).toString();
                        if (ty != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) typeCache.put(ty, lbl);
                    } else lbl = typeCache.get(ty);
                } catch (Exception ignored) {}
                // numbers and labels always change together at the same index, so they stay
                // parallel; a primary number goes to the front.
                if (cur.getInt(5) != 0) { c.numbers.add(0, num); c.labels.add(0, lbl); }
                else { c.numbers.add(num); c.labels.add(lbl); }
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            if (cur != null) cur.close();
        }

        ArrayList<C> out = new ArrayList<>(map.values());
        // Sort names with a Hebrew collator.
        final Collator col = Collator.getInstance(new Locale("he", "IL"));
        Collections.sort(out, new Comparator<C>() {
            @Override public int compare(C a, C b) { return col.compare(a.name, b.name); }
        });
        HashMap<String, C> bk = new HashMap<>();
        for (C c : out) {
            c.t9 = Contacts.toT9(c.name);
            c.t9flat = c.t9.replace(" ", "");
            for (String n : c.numbers) {
                String k = key(n);
                // Numbers with no digits are not indexed, and when two contacts share a key, the
                // one earlier in sorted order owns it.
                if (!k.isEmpty() && !bk.containsKey(k)) bk.put(k, c);
            }
        }
        // The data is published before the flags change, so a thread that sees loaded as true also
        // finds the new list and byKey. A failed read stays dirty, so the next refresh loads again.
        list = out;
        byKey = bk;
        loaded = true;
        dirty = failed;
        watch(ctx);
    }

    /** Registers once, process-wide, an observer that marks the contacts dirty on any change. */
    public static void watch(Context ctx) {
        if (watching) return;
        try {
            ctx.getApplicationContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        // Only marks the snapshot stale; nothing is reloaded here.
                        @Override public void onChange(boolean selfChange) { dirty = true; }
                    });
            watching = true;
        } catch (Exception ignored) {}
    }

    /**
     * How well the contact matches the search, as 0 (from the start), 1 (from
     * a word) or 2 (anywhere), or -1 (no match).
     */
    public static int nameRank(C c, String q) {
        // With t9 "5646 76484": "56" returns 0, "76" returns 1 as the start of a word, and "648"
        // returns 2 because it lies inside the flat "564676484".
        if (c.t9.startsWith(q) || c.t9flat.startsWith(q)) return 0;
        if ((" " + c.t9).contains(" " + q)) return 1;
        // Queries of one or two digits match only at the start of a word, never in the middle.
        if (q.length() >= 3 && c.t9flat.contains(q)) return 2;
        return -1;
    }

    /**
     * Where the query lands within the displayed name, in character offsets
     * (start inclusive, end exclusive), or null if it does not match.
     */
    public static int[] matchRange(String name, String q) {
        ArrayList<Integer> idx = new ArrayList<>();
        ArrayList<Boolean> ws = new ArrayList<>();
        StringBuilder flat = new StringBuilder();
        boolean newWord = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            char k = t9char(c);
            // idx maps each T9 digit back to its character index in the name, and ws records
            // whether that digit begins a word.
            if (k != 0) { idx.add(i); flat.append(k); ws.add(newWord); newWord = false; }
            else if (Character.isWhitespace(c) || c == '-' || c == '.'
                    || c == '"' || c == '\'' || c == '_') newWord = true;
        }
        String f = flat.toString();
        int pos = -1;
        // prefer a match at the start, then at a word start, then anywhere
        if (f.startsWith(q)) pos = 0;
        // Scans only positions where the query fits and that start a word, taking the first one
        // found.
        if (pos < 0) for (int k = 0; k + q.length() <= f.length(); k++)
            if (ws.get(k) && f.startsWith(q, k)) { pos = k; break; }
        if (pos < 0) pos = f.indexOf(q);
        // An empty query would have matched at position 0, so it is turned away here.
        if (pos < 0 || q.isEmpty()) return null;
        // Example: in "John Smith", "76" begins at flat position 4, which is the 'S' at index 5,
        // and ends after index 6, giving [5, 7).
        return new int[]{ idx.get(pos), idx.get(pos + q.length() - 1) + 1 };
    }

    /** Like matchRange, but on a number in digits. */
    public static int[] numberRange(String number, String dg) {
        if (dg.isEmpty()) return null;
        ArrayList<Integer> idx = new ArrayList<>();
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') { idx.add(i); d.append(c); }
        }
        // Example: "(212) 555-0123" with "555" finds the digits at position 3, which are
        // characters 6 to 8, giving [6, 9).
        int pos = d.indexOf(dg);
        if (pos < 0) return null;
        return new int[]{ idx.get(pos), idx.get(pos + dg.length() - 1) + 1 };
    }
}
