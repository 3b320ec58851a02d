/*
 * Static helpers shared by every screen. They start system intents for the default-dialer role,
 * battery exemption, SMS, contacts and number blocking, and they build action sheets. Each sheet
 * is built from a list of labels and a matching list of Runnables, and Ui.sheet runs the Runnable
 * at the chosen index. Contact picking first fills the static Contacts cache on a background
 * thread if needed, then opens the picker on the UI thread. For a contact with several numbers,
 * each per-number action goes through pickNumber, and most intent launches turn a failure into a
 * toast.
 */
package com.ralmetia.phone;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;

import java.util.ArrayList;

/** פעולות משותפות בין כל המסכים: חיוג/הודעה/יומן/חסימה/הוספה, גיליונות תפריט,
 *  ובחירת איש קשר. */
public class Actions {

    /**
     * Returns true only when the system's default dialer package equals this app's package; any
     * exception, such as a missing telecom service, counts as not default.
     */
    public static boolean isDefaultDialer(Context c) {
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            return c.getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (Exception e) { return false; }
    }

    public static void requestRole(Activity a) {
        try {
            // On API 29 and up the role is requested through RoleManager, and only when the role
            // exists and is not yet held, so nothing opens if the app is already default; older
            // versions use the legacy change-default-dialer intent, and both paths report back
            // with request code 2.
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager rm = (RoleManager) a.getSystemService(Context.ROLE_SERVICE);
                if (rm.isRoleAvailable(RoleManager.ROLE_DIALER) &&
                        !rm.isRoleHeld(RoleManager.ROLE_DIALER))
                    a.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER), 2);
            } else {
                Intent i = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                i.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, a.getPackageName());
                a.startActivityForResult(i, 2);
            }
        } catch (Exception e) {
            Ui.toast(a, "לא ניתן לפתוח את בחירת אפליקציית הטלפון. אפשר להגדיר בהגדרות המערכת ← אפליקציות ברירת מחדל");
        }
    }

    /**
     * Any failure is reported as true, the same answer as an already exempt app.
     */
    public static boolean isIgnoringBattery(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Exception e) { return true; }
    }

    public static void requestBattery(Activity a) {
        try {
            // Opens the per-app exemption dialog; if that intent cannot start, it falls back to
            // the general battery optimization list, and it shows a toast only when both fail.
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ex) { Ui.toast(a, "לא ניתן לפתוח את הגדרות הסוללה"); }
        }
    }

    public static void sms(Activity a, String number) {
        // An smsto URI with the number as its scheme-specific part opens a message addressed to
        // that number.
        try { a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))); }
        catch (Exception e) { Ui.toast(a, "אין אפליקציית הודעות"); }
    }

    public static void addContact(Activity a, String number) {
        try {
            // Opens a new-contact screen with the phone field already filled with the number.
            Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            a.startActivity(i);
        } catch (Exception e) { Ui.toast(a, "אין אפליקציית אנשי קשר"); }
    }

    public static void viewContact(Activity a, Contacts.C c) {
        try {
            // The contact is addressed by a lookup URI built from its id and lookup key, which the
            // contacts provider can resolve even if the id has changed.
            a.startActivity(new Intent(Intent.ACTION_VIEW,
                    ContactsContract.Contacts.getLookupUri(c.id, c.lookup)));
        } catch (Exception e) { Ui.toast(a, "אין אפליקציית אנשי קשר"); }
    }

    public static void block(Activity a, String number) {
        try {
            android.content.ContentValues v = new android.content.ContentValues();
            // Writes go straight to the system blocked-numbers provider, which rejects apps that
            // are not the default dialer, so that rejection lands in the catch and its toast.
            v.put(android.provider.BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
            a.getContentResolver().insert(
                    android.provider.BlockedNumberContract.BlockedNumbers.CONTENT_URI, v);
            Ui.toast(a, "המספר נחסם");
        } catch (Exception e) {
            Ui.toast(a, "החסימה זמינה רק כשהאפליקציה היא אפליקציית הטלפון הראשית");
        }
    }

    public static void copy(Context c, String s) {
        // Unlike the intent helpers there is no try here; the clip label is the fixed word "text".
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", s));
        Ui.toast(c, "הועתק");
    }

    public static void history(Activity a, String number, String name) {
        // HistoryActivity reads the "number" and "name" extras; name may be null, as numberSheet
        // passes.
        Intent i = new Intent(a, HistoryActivity.class);
        i.putExtra("number", number);
        i.putExtra("name", name);
        a.startActivity(i);
    }

    // ===== בחירת איש קשר =====
    public interface ContactCb { void on(Contacts.C c); }

    public static void pickContact(Activity a, ContactCb cb) {
        // When the cache is not loaded, it loads on a new thread using the application context,
        // then returns to the UI thread and opens the picker only if the activity is not
        // finishing.
        if (!Contacts.loaded) {
            Ui.toast(a, "טוען אנשי קשר…");
            new Thread(() -> {
                Contacts.load(a.getApplicationContext());
                a.runOnUiThread(() -> { if (!a.isFinishing()) openPicker(a, cb); });
            }).start();
        } else openPicker(a, cb);
    }

    private static void openPicker(Activity a, ContactCb cb) {
        // An empty list after loading ends with a toast instead of an empty picker; the message
        // points to the contacts permission as the usual cause.
        if (Contacts.list.isEmpty()) {
            Ui.toast(a, "אין אנשי קשר (בדקו שניתנה הרשאת אנשי קשר)");
            return;
        }
        new ContactPicker(a, cb).show();
    }

    // ===== פעולות משותפות =====
    /** בוחר מספר מאיש קשר (ישירות אם יחיד, אחרת גיליון). */
    public static void pickNumber(Activity a, Contacts.C c, Ui.Str cb) {
        // With exactly one number the callback fires at once with no sheet; otherwise c.labels is
        // read at the same index as c.numbers, so a number "123" with label "Work" shows as "123
        // (Work)", and a null or empty label shows just "123".
        if (c.numbers.size() == 1) { cb.on(c.numbers.get(0)); return; }
        ArrayList<String> nums = c.numbers;
        String[] labels = new String[nums.size()];
        for (int i = 0; i < labels.length; i++) {
            String lb = c.labels.get(i);
            labels[i] = nums.get(i) + (lb == null || lb.isEmpty() ? "" : " (" + lb + ")");
        }
        // The sheet index maps back into nums, so the callback gets the raw number without its
        // label.
        Ui.sheet(a, c.name, null, labels, idx -> cb.on(nums.get(idx)));
    }

    public static void callContact(Activity a, Contacts.C c, boolean ask) {
        // A contact with no numbers is ignored silently; otherwise the chosen number is dialed,
        // with ask deciding whether the SIM is chosen first.
        if (c.numbers.isEmpty()) return;
        pickNumber(a, c, number -> SimManager.dial(a, number, ask));
    }

    public static void entrySheet(Activity a, CallLogRepo.Entry e, boolean fromHistory, Runnable changed, Ui.Str editCb) {
        // The number line is left out when the number is empty, and the SIM and location lines
        // appear only when non-empty; trim removes the last newline.
        StringBuilder info = new StringBuilder();
        if (!e.number.isEmpty()) info.append("מספר: ").append(e.number).append("\n");
        info.append("סוג: ").append(CallLogRepo.typeLabel(e.type)).append("\n");
        info.append("תאריך ושעה: ").append(CallLogRepo.full(e.date)).append("\n");
        info.append("משך שיחה: ").append(CallLogRepo.dur(e.duration)).append("\n");
        String sim = SimManager.nameOfLog(e.accComp, e.accId);
        if (!sim.isEmpty()) info.append("סים: ").append(sim).append("\n");
        if (e.geo != null && !e.geo.isEmpty())
            info.append("מיקום: ").append(e.geo).append("\n");

        // labels and acts grow in lockstep, so every label added must be paired with exactly one
        // action or the chosen index will run the wrong one.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> acts = new ArrayList<>();
        boolean hasNum = !e.number.isEmpty();
        if (hasNum) {
            labels.add("חייג");
            acts.add(() -> SimManager.dial(a, e.number, false));
            labels.add("חייג עם בחירת סים");
            acts.add(() -> SimManager.dial(a, e.number, true));
            // The history action is hidden when the sheet is already opened from the history
            // screen.
            if (!fromHistory) {
                labels.add("היסטוריית שיחות עם איש קשר זה");
                acts.add(() -> history(a, e.number, e.name));
            }
            labels.add("שלח הודעה (SMS)");
            acts.add(() -> sms(a, e.number));
            // The cached contact is found by the normalized key of the number: a match offers to
            // open it, and no match offers to add it.
            Contacts.C ct = Contacts.byKey.get(Contacts.key(e.number));
            if (ct != null) {
                labels.add("פתח איש קשר");
                acts.add(() -> viewContact(a, ct));
            } else {
                labels.add("הוסף לאנשי קשר");
                acts.add(() -> addContact(a, e.number));
            }
            if (editCb != null) {
                labels.add("ערוך מספר לפני חיוג");
                acts.add(() -> editCb.on(e.number));
            }
            labels.add("חסום מספר");
            acts.add(() -> block(a, e.number));
            labels.add("העתק מספר");
            acts.add(() -> copy(a, e.number));
        }
        // Deleting a single entry is offered even without a number; changed runs afterwards so the
        // caller can reload its list.
        labels.add("מחק שיחה זו מהיומן");
        acts.add(() -> { CallLogRepo.delete(a, e.id); if (changed != null) changed.run(); });
        if (hasNum) {
            labels.add("מחק את כל השיחות עם מספר זה");
            // Deleting every call with the number first asks for confirmation, and changed runs
            // only after the user confirms.
            acts.add(() -> Ui.confirm(a, "למחוק את כל השיחות עם המספר?", () -> {
                CallLogRepo.deleteAllFor(a, e.number);
                if (changed != null) changed.run();
            }));
        }
        Ui.sheet(a, CallLogRepo.display(e), info.toString().trim(),
                labels.toArray(new String[0]), idx -> acts.get(idx).run());
    }

    public static void contactSheet(Activity a, Contacts.C c, Ui.Str editCb) {
        StringBuilder info = new StringBuilder();
        // The info text lists each of the contact's numbers with its label, one per line.
        for (int i = 0; i < c.numbers.size(); i++) {
            String lb = c.labels.get(i);
            info.append(c.numbers.get(i)).append(lb == null || lb.isEmpty() ? "" : " (" + lb + ")").append("\n");
        }
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> acts = new ArrayList<>();
        labels.add("חייג");
        acts.add(() -> callContact(a, c, false));
        labels.add("חייג עם בחירת סים");
        acts.add(() -> callContact(a, c, true));
        labels.add("היסטוריית שיחות");
        // Each per-number action goes through pickNumber, so a contact with several numbers first
        // gets a number-choice sheet.
        acts.add(() -> pickNumber(a, c, n -> history(a, n, c.name)));
        labels.add("שלח הודעה (SMS)");
        acts.add(() -> pickNumber(a, c, n -> sms(a, n)));
        labels.add("פתח איש קשר");
        acts.add(() -> viewContact(a, c));
        if (editCb != null) {
            labels.add("ערוך מספר לפני חיוג");
            acts.add(() -> pickNumber(a, c, editCb));
        }
        labels.add("העתק מספר");
        acts.add(() -> pickNumber(a, c, n -> copy(a, n)));
        Ui.sheet(a, c.name, info.toString().trim(),
                labels.toArray(new String[0]), idx -> acts.get(idx).run());
    }

    public static void numberSheet(Activity a, String number, Ui.Str editCb) {
        // Works on a bare number with no contact lookup, so it always offers add-to-contacts and
        // opens history with a null name.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> acts = new ArrayList<>();
        labels.add("חייג");
        acts.add(() -> SimManager.dial(a, number, false));
        labels.add("חייג עם בחירת סים");
        acts.add(() -> SimManager.dial(a, number, true));
        labels.add("היסטוריית שיחות");
        acts.add(() -> history(a, number, null));
        labels.add("שלח הודעה (SMS)");
        acts.add(() -> sms(a, number));
        labels.add("הוסף לאנשי קשר");
        acts.add(() -> addContact(a, number));
        if (editCb != null) {
            labels.add("ערוך מספר לפני חיוג");
            acts.add(() -> editCb.on(number));
        }
        labels.add("העתק מספר");
        acts.add(() -> copy(a, number));
        Ui.sheet(a, number, null, labels.toArray(new String[0]), idx -> acts.get(idx).run());
    }
}
