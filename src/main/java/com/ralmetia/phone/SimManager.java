/*
 * Turns the device's call-capable phone accounts into numbered SIM entries and places calls
 * through TelecomManager, optionally on a chosen account. Per-contact and per-prefix SIM rules are
 * kept as a JSON array in prefs. dial checks the cleaned number and permission, then skips any
 * choice for emergency numbers or a single SIM, and then tries a rule, then the saved default, and
 * finally asks the user on a sheet. The static cache is filled only by refresh; the name lookups
 * that read it return empty while it holds fewer than two SIMs.
 */
package com.ralmetia.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimManager {
    public static class Sim {
        public PhoneAccountHandle handle;
        public String name;
        public String key;
        /**
         * 99 is used until a subscription match sets a real slot, so unmatched accounts sort after
         * every matched one.
         */
        public int slot = 99;
    }

    public static class Rule {
        public String type;   // p=prefix, c=contact id
        public String value;
        public String sim;    // sim key
        public String label;
    }

    /**
     * Read by count, nameOfHandle and nameOfLog; nameByKey queries the accounts live while it is
     * empty.
     */
    private static List<Sim> cache = new ArrayList<>();

    public static String keyOf(PhoneAccountHandle h) {
        // Component name and account id joined with "|"; rules and the "sim_default" pref store
        // SIMs by this key.
        return h.getComponentName().flattenToString() + "|" + h.getId();
    }

    public static List<Sim> sims(Context c) {
        ArrayList<Sim> all = new ArrayList<>();
        ArrayList<Sim> flagged = new ArrayList<>();
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            // The carrier name starts as the account label. It is replaced by the subscription's
            // carrier name when the account id equals that subscription's ICC id or its
            // subscription id as text, and that match also sets the slot.
            List<PhoneAccountHandle> hs = tm.getCallCapablePhoneAccounts();
            List<android.telephony.SubscriptionInfo> subs = null;
            try {
                android.telephony.SubscriptionManager sm = (android.telephony.SubscriptionManager)
                        c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                subs = sm.getActiveSubscriptionInfoList();
            } catch (Exception ignored) {}
            for (PhoneAccountHandle h : hs) {
                Sim s = new Sim();
                s.handle = h;
                s.key = keyOf(h);
                String carrier = null;
                android.telecom.PhoneAccount pa = tm.getPhoneAccount(h);
                if (pa != null && pa.getLabel() != null) carrier = pa.getLabel().toString();
                if (subs != null) {
                    for (android.telephony.SubscriptionInfo si : subs) {
                        String icc = null;
                        try { icc = si.getIccId(); } catch (Exception ignored) {}
                        if (h.getId().equals(icc) || h.getId().equals(String.valueOf(si.getSubscriptionId()))) {
                            s.slot = si.getSimSlotIndex();
                            if (si.getCarrierName() != null) carrier = si.getCarrierName().toString();
                        }
                    }
                }
                s.name = carrier == null ? "" : carrier;
                all.add(s);
                if (pa != null && pa.hasCapabilities(
                        android.telecom.PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                    flagged.add(s);
                }
            }
        } catch (SecurityException ignored) {
        } catch (Exception ignored) {}
        // prefer SIM-subscription accounts; fall back to all call-capable accounts
        List<Sim> out = flagged.isEmpty() ? all : flagged;
        // Sorted by slot so that the numbering below follows physical slot order.
        java.util.Collections.sort(out, new java.util.Comparator<Sim>() {
            public int compare(Sim a, Sim b) { return a.slot - b.slot; }
        });
        int idx = 1;
        for (Sim s : out) {
            String carrier = s.name;
            // Carrier labels that are empty or only "sim" plus optional digits are dropped. The
            // second SIM labelled "SIM2" gets just the fixed prefix and "2", while one labelled
            // with a real carrier gets "2 · carrier".
            boolean generic = carrier.isEmpty() || carrier.toLowerCase().matches("sim\\s*\\d*");
            s.name = "סים " + idx + (generic ? "" : " · " + carrier);
            idx++;
        }
        return out;
    }

    /**
     * Must run before the cache-based lookups below can return names.
     */
    public static void refresh(Context c) { cache = sims(c); }
    public static int count() { return cache.size(); }

    public static Sim byKey(List<Sim> list, String key) {
        for (Sim s : list) if (s.key.equals(key)) return s;
        return null;
    }

    // queries the SIMs directly when the cache is still empty
    public static String nameByKey(Context c, String key) {
        Sim s = byKey(cache.isEmpty() ? sims(c) : cache, key);
        return s == null ? "סים לא נמצא" : s.name;
    }

    public static String nameOfHandle(PhoneAccountHandle h) {
        // With fewer than two SIMs nothing is labelled, so callers show no SIM name.
        if (h == null || cache.size() < 2) return "";
        Sim s = byKey(cache, keyOf(h));
        return s != null ? s.name : "";
    }

    // match by account id, preferring the same component; empty with fewer than two SIMs
    public static String nameOfLog(String comp, String id) {
        if (cache.size() < 2 || id == null) return "";
        // First pass requires both the id and the component to match, or just the id when comp is
        // null; the second pass below accepts an id match from any component.
        for (Sim s : cache)
            if (s.handle.getId().equals(id)
                    && (comp == null || s.handle.getComponentName().flattenToString().equals(comp)))
                return s.name;
        for (Sim s : cache) if (s.handle.getId().equals(id)) return s.name;
        return "";
    }

    /**
     * Each element needs "t", "v" and "s", while "n" is optional. A bad element stops the loop,
     * and only the rules parsed before it are returned.
     */
    public static List<Rule> rules(Context c) {
        ArrayList<Rule> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(Prefs.s(c, "sim_rules", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Rule r = new Rule();
                r.type = o.getString("t");
                r.value = o.getString("v");
                r.label = o.optString("n", "");
                r.sim = o.getString("s");
                out.add(r);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Replaces the whole stored list; a rule that fails to serialise leaves the array as built up
     * to that point.
     */
    public static void saveRules(Context c, List<Rule> rules) {
        JSONArray a = new JSONArray();
        try {
            for (Rule r : rules) {
                JSONObject o = new JSONObject();
                o.put("t", r.type); o.put("v", r.value); o.put("n", r.label); o.put("s", r.sim);
                a.put(o);
            }
        } catch (Exception ignored) {}
        Prefs.putS(c, "sim_rules", a.toString());
    }

    /**
     * Keeps digits and the dial characters + * # , ; so "(03) 555-1234" becomes "035551234".
     */
    public static String clean(String n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            char ch = n.charAt(i);
            if ((ch >= '0' && ch <= '9') || ch == '+' || ch == '*' || ch == '#' || ch == ',' || ch == ';')
                sb.append(ch);
        }
        return sb.toString();
    }

    // contact rule → longest prefix rule → null
    static Sim ruleFor(Context ctx, String number, List<Sim> sims) {
        List<Rule> rules = rules(ctx);
        // A contact rule applies only once contacts are loaded and the number maps to a contact
        // whose id equals the rule value.
        Contacts.C ct = Contacts.loaded ? Contacts.byKey.get(Contacts.key(number)) : null;
        if (ct != null) {
            for (Rule r : rules)
                if (r.type.equals("c") && r.value.equals(String.valueOf(ct.id))) {
                    Sim s = byKey(sims, r.sim);
                    if (s != null) return s;
                }
        }
        // also try the local form of +972 / 00972 numbers
        ArrayList<String> variants = new ArrayList<>();
        variants.add(number);
        // "+97231234567" also yields "031234567", so a local prefix rule can match an
        // international number.
        if (number.startsWith("+972")) variants.add("0" + number.substring(4));
        else if (number.startsWith("00972")) variants.add("0" + number.substring(5));
        ArrayList<Rule> pr = new ArrayList<>();
        for (Rule r : rules) if (r.type.equals("p")) pr.add(r);
        // Longest prefix first, so a "0521" rule wins over a "05" rule for the same number.
        java.util.Collections.sort(pr, new java.util.Comparator<Rule>() {
            public int compare(Rule a, Rule b) { return b.value.length() - a.value.length(); }
        });
        for (Rule r : pr)
            for (String v : variants)
                if (v.startsWith(r.value)) {
                    // A rule whose SIM is no longer present is skipped, and the next matching rule
                    // is tried.
                    Sim s = byKey(sims, r.sim);
                    if (s != null) return s;
                }
        return null;
    }

    static boolean isEmergency(String n) {
        // Exact matches on the cleaned number; these always dial with no account choice.
        return n.equals("100") || n.equals("101") || n.equals("102") || n.equals("112") || n.equals("911");
    }

    public static void dial(final Activity a, final String raw, final boolean forceAsk) {
        final String number = clean(raw);
        if (number.isEmpty()) return;
        // Without the call permission it asks for CALL_PHONE and READ_PHONE_STATE with request
        // code 11 and returns; the user has to dial again.
        if (a.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 11);
            Ui.toast(a, "יש לאשר הרשאת חיוג ולנסות שוב");
            return;
        }
        // Queried live rather than from the cache, so the choice reflects the accounts present
        // right now.
        List<Sim> sims = sims(a);
        if (isEmergency(number) || sims.size() < 2) {
            place(a, number, null);
            return;
        }
        if (!forceAsk) {
            Sim r = ruleFor(a, number, sims);
            if (r != null) { place(a, number, r.handle); return; }
            // The stored default is "ask", "system" or a SIM key; a key with no matching SIM falls
            // through to asking.
            String def = Prefs.s(a, "sim_default", "ask");
            if (def.equals("system")) { place(a, number, null); return; }
            if (!def.equals("ask")) {
                Sim s = byKey(sims, def);
                if (s != null) { place(a, number, s.handle); return; }
            }
        }
        // The sheet lists the SIMs in sorted order, so the chosen index maps straight back into
        // sims.
        String[] labels = new String[sims.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = sims.get(i).name;
        Ui.sheet(a, "חיוג ל-" + number + " — באיזה סים?", null, labels,
                which -> place(a, number, sims.get(which).handle));
    }

    public static void dialWith(Activity a, String raw, int simIndex) {
        String number = clean(raw);
        List<Sim> sims = sims(a);
        // An index past the end falls back to the usual dial flow with its rules and default.
        if (simIndex < sims.size()) place(a, number, sims.get(simIndex).handle);
        else dial(a, raw, false);
    }

    public static void place(Context c, String number, PhoneAccountHandle h) {
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            Uri uri = Uri.fromParts("tel", number, null);
            android.os.Bundle ex = new android.os.Bundle();
            // With no handle the extras stay empty, and the system picks the account.
            if (h != null) ex.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h);
            tm.placeCall(uri, ex);
        } catch (SecurityException e) {
            Ui.toast(c, "אין הרשאה לחיוג");
        } catch (Exception e) {
            Ui.toast(c, "החיוג נכשל");
        }
    }
}
