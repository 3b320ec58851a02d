/*
 * Builds a scrollable settings screen entirely in code. onCreate puts a vertical box inside a
 * ScrollView, and build fills it with section headers and clickable rows through add, toggle and
 * choice. A row can register a Runnable in updaters that recomputes its summary from Prefs or from
 * system state. upd runs all of these Runnables, and it is called after each row click, after
 * dialogs change a value, in onResume and after activity results, so summaries follow changes made
 * here or on system screens. Backups go through Backup.export and Backup.restore, either by the
 * clipboard or by a document picked with request codes 101 and 102.
 */
package com.ralmetia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Produces a row's summary text on demand; it is called on every upd rather than once, so the
     * text always reflects current preferences.
     */
    interface TextSupplier {
        String get();
    }

    /**
     * Labels and stored values are parallel arrays: THEME_L[i] is shown for the stored value
     * THEME_V[i], so both arrays must keep the same length and order.
     */
    static final String[] THEME_L = {"לפי המערכת", "בהיר", "כהה"};
    static final String[] THEME_V = {"system", "light", "dark"};
    /**
     * Font scale strings stored under the "font" key, with the same index pairing as the theme
     * arrays, e.g. picking index 2 stores "1.15".
     */
    static final String[] FONT_L = {"קטן", "רגיל", "גדול", "גדול מאוד"};
    static final String[] FONT_V = {"0.9", "1.0", "1.15", "1.3"};

    /**
     * Vertical container that every section header and row is appended to, in the order build
     * creates them.
     */
    LinearLayout box;
    Ui.Pal palette;
    /**
     * One entry per row that has a summary, filled during build; a recreate builds a new activity
     * instance with a fresh list.
     */
    ArrayList<Runnable> updaters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setup(this);
        palette = Ui.pal(this);
        // Applies the stored custom T9 layout, or null when none is saved, before build, so the T9
        // row summary reads Contacts.heb with that layout in effect.
        Contacts.applyMap(Prefs.s(this, "t9map", null));
        ScrollView sv = new ScrollView(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pd = Ui.dp(this, 12);
        box.setPadding(pd, pd, pd, pd);
        // Full width and natural height let the box grow vertically inside the ScrollView.
        sv.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(sv);
        box.addView(Ui.tv(this, "הגדרות", 22, palette.text, true));
        build();
        // Rows are created with empty summaries, so this first pass fills them in.
        upd();
    }

    void upd() {
        for (Runnable r : updaters) r.run();
    }

    void section(String t) {
        TextView v = Ui.tv(this, t, 13, palette.accent, true);
        v.setPadding(Ui.dp(this, 8), Ui.dp(this, 16), 0, Ui.dp(this, 2));
        box.addView(v);
    }

    /**
     * Creates one focusable, clickable row with a title and an optional summary line. A null sum
     * hides the summary and registers no updater. The click listener runs the action and then upd,
     * so every summary is refreshed even when the action only opens a dialog; dialogs that change
     * a value later call upd again themselves.
     */
    void add(String title, TextSupplier sum, Runnable click) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
        r.setFocusable(true);
        r.setClickable(true);
        r.setBackground(Ui.rowBg(this));
        r.addView(Ui.tv(this, title, 16, palette.text, false));
        TextView s = Ui.tv(this, "", 12, palette.sub, false);
        r.addView(s);
        // The lambda keeps a reference to this row's summary view, so each updater writes only to
        // its own row.
        if (sum != null) updaters.add(() -> s.setText(sum.get()));
        else s.setVisibility(View.GONE);
        r.setOnClickListener(v -> {
            click.run();
            upd();
        });
        box.addView(r);
    }

    /**
     * Boolean row: the summary is on or off according to Prefs.b with default def, and a click
     * stores the inverse. With def true and nothing stored, the first click stores false.
     */
    void toggle(String title, String key, boolean def, String on, String off) {
        add(title, () -> Prefs.b(this, key, def) ? on : off,
                () -> Prefs.putB(this, key, !Prefs.b(this, key, def)));
    }

    /**
     * Linear search for v in vals; an unknown or null stored value falls back to index 0, so the
     * summary shows the first label instead of failing.
     */
    int idx(String[] vals, String v) {
        for (int i = 0; i < vals.length; i++) if (vals[i].equals(v)) return i;
        return 0;
    }

    /**
     * Single-choice row backed by a string preference. Picking item i stores vals[i]; with
     * recreate true the whole activity is rebuilt so the new theme or text size reaches every
     * view, otherwise only the summaries are refreshed.
     */
    void choice(String title, String key, String def, String[] labels, String[] vals, boolean recreate) {
        add(title, () -> labels[idx(vals, Prefs.s(this, key, def))], () -> Ui.sheet(
                this, title, null, labels, i -> {
                    Prefs.putS(this, key, vals[i]);
                    if (recreate) {
                        recreate();
                    } else {
                        upd();
                    }
                }));
    }

    void build() {
        // ── כללי ──
        section("כללי");
        // The click requests the dialer role only when the app does not already hold it; otherwise
        // it just triggers the refresh done by add.
        add("אפליקציית הטלפון הראשית",
                () -> Actions.isDefaultDialer(this) ? "האפליקציה הזו היא אפליקציית הטלפון ✓"
                        : "לא מוגדרת — לחצו להגדרה",
                () -> {
                    if (!Actions.isDefaultDialer(this)) {
                        Actions.requestRole(this);
                    }
                });
        choice("עיצוב", "theme", "system", THEME_L, THEME_V, true);
        // Lists keys 2 to 9 as digit=letters separated by two spaces; trim drops the trailing
        // spaces before the hint is appended.
        add("פריסת מקשי T9 בעברית", () -> {
            StringBuilder s = new StringBuilder();
            for (int d = 2; d <= 9; d++)
                s.append(d).append("=").append(Contacts.heb[d]).append("  ");
            return s.toString().trim() + " — לחצו לשינוי אם האותיות שעל המקשים שונות";
        }, this::t9Map);
        choice("גודל טקסט", "font", "1.0", FONT_L, FONT_V, true);
        toggle("איחוד שיחות רצופות", "group", true,
                "שיחות רצופות מאותו מספר מוצגות כשורה אחת עם מונה",
                "כל שיחה מוצגת בנפרד");
        toggle("מקש חזרה (C) מוחק ספרות", "back_del", true,
                "בזמן הקלדה, מקש חזרה מוחק ספרה (לחיצה ארוכה מוחקת הכול)",
                "מקש חזרה סוגר את המסך");
        add("ריצה ברקע ללא הגבלה",
                () -> Actions.isIgnoringBattery(this)
                        ? "מופעל ✓ — שיחות נכנסות יגיעו תמיד לאפליקציה הזו"
                        : "כבוי — חשוב להפעיל, אחרת שיחות נכנסות עלולות להגיע לאפליקציה אחרת",
                () -> Actions.requestBattery(this));

        // ── סים ──
        section("סים");
        add("סים ברירת מחדל", () -> {
            // The stored value is "ask", "system" or a SIM key; anything else is turned into a
            // display name by SimManager.nameByKey.
            String d = Prefs.s(this, "sim_default", "ask");
            if (d.equals("ask")) return "לשאול בכל חיוג";
            if (d.equals("system")) return "ברירת המחדל של המערכת";
            return SimManager.nameByKey(this, d);
        }, () -> {
            // The options are built at click time, so the list shows the SIMs present now. The two
            // fixed entries come first, then one per SIM; labels and vals stay index-aligned, so
            // with two SIMs index 3 stores the second SIM's key.
            List<SimManager.Sim> sims = SimManager.sims(this);
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> vals = new ArrayList<>();
            labels.add("לשאול בכל חיוג");
            vals.add("ask");
            labels.add("ברירת המחדל של המערכת");
            vals.add("system");
            for (SimManager.Sim s : sims) {
                labels.add("תמיד " + s.name);
                vals.add(s.key);
            }
            Ui.sheet(this, "סים ברירת מחדל", null, labels.toArray(new String[0]), i -> {
                Prefs.putS(this, "sim_default", vals.get(i));
                upd();
            });
        });
        add("כללי סים",
                () -> SimManager.rules(this).size() + " כללים — איש קשר מסוים או מספרים שמתחילים ב...",
                () -> startActivity(new Intent(this, SimRulesActivity.class)));

        // ── שיחה ──
        section("שיחה");
        toggle("כפתורי * ו-# על המסך בזמן שיחה", "incall_keys", false,
                "מוצגים (למכשירים שבהם המקשים הפיזיים משמשים לעוצמת קול)", "מוסתרים");
        toggle("מקשי התוכנה כ-* ו-# בשיחה", "softkeys", false,
                "המקש מעל לחצן החיוג = *  ,  המקש מעל לחצן הניתוק = #", "כבוי");
        add("כיול מקשי התוכנה",
                () -> "* = " + keyName(CallActivity.starKey(this)) + "  ,  # = "
                        + keyName(CallActivity.poundKey(this)) + " — לחצו כדי להגדיר אם המקשים לא עובדים במכשיר שלכם",
                this::calibrateKeys);
        toggle("השתקת צלצול בלחיצה על מקש", "key_silence", false,
                "לחיצה על כל מקש פיזי (חוץ ממקש החיוג) בזמן שיחה נכנסת משתיקה את הצלצול",
                "כבוי");
        add("בועה צפה בשיחה", () -> {
            if (!Prefs.b(this, "bubble", false)) return "כבוי";
            if (!CallBubble.canDraw(this)) return "דרושה הרשאה \"הצגה מעל אפליקציות אחרות\" — לחצו להפעלתה";
            return "פעיל ✓ — בשיחה פעילה, ביציאה למסך הבית תופיע בועה עם המתקשר ומונה. לחיצה עליה חוזרת לשיחה";
        }, () -> {
            // Turns the feature off only when it is on and the overlay permission is granted. In
            // every other case it stores true and, if the permission is missing, offers to open
            // the overlay permission screen for this package; a click while on but without
            // permission therefore keeps it on and prompts again.
            boolean on = Prefs.b(this, "bubble", false);
            if (on && CallBubble.canDraw(this)) {
                Prefs.putB(this, "bubble", false);
                return;
            }
            Prefs.putB(this, "bubble", true);
            if (!CallBubble.canDraw(this)) {
                Ui.confirm(this,
                        "כדי להציג בועה מעל מסך הבית, האפליקציה צריכה את ההרשאה \"הצגה מעל אפליקציות אחרות\". בלחיצה על אישור ייפתח מסך ההרשאה — הפעילו אותה עבור \"שיחות\".",
                        () -> {
                            try {
                                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName())));
                            } catch (Exception e) {
                                Ui.toast(this, "לא ניתן לפתוח את מסך ההרשאה");
                            }
                        });
            }
        });
        toggle("כיבוי מסך בקרבה לאוזן", "proximity", true, "פעיל", "כבוי");
        add("כיבוי מסך בשיחה", () -> LockAdmin.active(this)
                        ? "מופעל ✓ — כפתור \"כבה מסך\" במסך השיחה. לחצו כאן לביטול ההרשאה"
                        : "כבוי — לחצו להפעלת הרשאת מנהל מכשיר (נעילת מסך בלבד)",
                () -> {
                    // Removal needs a confirmation and refreshes on its own, because the confirm
                    // callback runs after add's immediate upd.
                    if (LockAdmin.active(this)) {
                        Ui.confirm(this, "לבטל את הרשאת מנהל המכשיר? (נדרש גם לפני הסרת האפליקציה)", () -> {
                            LockAdmin.remove(this);
                            upd();
                        });
                    } else {
                        LockAdmin.confirmEnable(this);
                    }
                });
        add("צלילי מקשים בשיחה", () -> Prefs.b(this, "dtmf_short", true) ? "קצרים (פחות רועשים)" : "רגילים", () -> Ui.sheet(
                this, "צלילי מקשים בשיחה",
                "העוצמה נקבעת על ידי המערכת, בדרך כלל לפי עוצמת הצלצול. צלילים קצרים מפחיתים את הרעש.",
                new String[]{"צלילים קצרים (מומלץ)", "צלילים רגילים", "הגדרות הצליל של המערכת (לכיבוי צלילי חיוג)"},
                i -> {
                    // Index 2 only opens the system sound settings and leaves dtmf_short
                    // unchanged; index 0 stores true and index 1 stores false.
                    if (i == 2) {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS));
                        } catch (Exception ignored) {
                        }
                    } else {
                        Prefs.putB(this, "dtmf_short", i == 0);
                    }
                    upd();
                }));
        add("חיוג מהיר", () -> "לחיצה ארוכה על ספרה (2-9) מחייגת איש קשר; 1 = תא קולי",
                this::speedDial);
        add("הודעות דחייה מהירה", () -> "ההודעות שנשלחות בדחיית שיחה עם הודעה",
                () -> {
                    // Default list used while quick_replies is unset, with one message per line;
                    // the edited text is stored whole in the same newline-separated form.
                    String def = "אני לא יכול/ה לדבר כרגע, אחזור אליך בהקדם.\nאני בפגישה, אחזור אליך.\nאפשר לשלוח הודעה במקום?";
                    Ui.input(this, "הודעות דחייה (כל שורה = הודעה)", "", Prefs.s(this, "quick_replies", def),
                            0, true, s -> Prefs.putS(this, "quick_replies", s));
                });
        add("מספרים חסומים", () -> "ניהול רשימת החסומים", () -> {
            // Any exception from getting the telecom service or launching its blocked-numbers
            // screen is shown as a toast instead of crashing.
            try {
                startActivity(((TelecomManager) getSystemService(TELECOM_SERVICE))
                        .createManageBlockedNumbersIntent());
            } catch (Exception e) {
                Ui.toast(this, "זמין רק כשהאפליקציה היא אפליקציית הטלפון הראשית");
            }
        });

        // ── גיבוי ושחזור ──
        section("גיבוי ושחזור");
        add("גיבוי הגדרות לקובץ", () -> "שמירת כל ההגדרות, הכללים והחיוג המהיר",
                () -> {
                    try {
                        // Only asks the user for a location; the backup is written in
                        // onActivityResult under request code 101.
                        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("application/json");
                        i.putExtra(Intent.EXTRA_TITLE, "ralmetia-backup.json");
                        startActivityForResult(i, 101);
                    } catch (Exception e) {
                        Ui.toast(this, "אין אפליקציית קבצים. השתמשו בגיבוי ללוח");
                    }
                });
        add("שחזור הגדרות מקובץ", () -> "בחירת קובץ גיבוי", () -> {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Accepts any MIME type because the chosen file is read as text and validated by
                // Backup.restore later, under request code 102.
                i.setType("*/*");
                startActivityForResult(i, 102);
            } catch (Exception e) {
                Ui.toast(this, "אין אפליקציית קבצים. השתמשו בשחזור מהלוח");
            }
        });
        add("גיבוי ללוח (העתקה)", () -> "מעתיק את הגיבוי כטקסט — אפשר להדביק בכל מקום",
                () -> Actions.copy(this, Backup.export(this)));
        add("שחזור מהלוח", () -> "משחזר מגיבוי שהועתק קודם",
                () -> {
                    try {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // An empty clipboard makes getPrimaryClip or getItemAt throw, which is
                        // caught and reported as no backup; a clip item without text becomes an
                        // empty string for doRestore.
                        CharSequence t = cm.getPrimaryClip().getItemAt(0).getText();
                        doRestore(t == null ? "" : t.toString());
                    } catch (Exception e) {
                        Ui.toast(this, "אין גיבוי בלוח");
                    }
                });

        // ── אודות ──
        section("אודות");
        add("שיחות 1.0", () -> "אפליקציית טלפון למכשירי מקשים", () -> {
        });
        add("פיתוח תוכנות בהתאמה אישית", null,
                () -> Ui.show(Ui.builder(this)
                        .setMessage("כלים חכמים שחוסכים זמן, מייעלים תהליכי עבודה והופכים משימות מורכבות לפשוטות.\n\nלפרטים וליצירת קשר\ncontact@mail.example")
                        .setPositiveButton("העתק", (dd, w) -> Actions.copy(this, "contact@mail.example"))
                        .setNegativeButton("סגור", null)
                        .create()));
    }

    /**
     * Strips the 8-character KEYCODE_ prefix from the platform name, e.g. KEYCODE_SOFT_LEFT
     * becomes SOFT_LEFT; names without that prefix are returned unchanged.
     */
    static String keyName(int code) {
        String n = KeyEvent.keyCodeToString(code);
        return n.startsWith("KEYCODE_") ? n.substring(8) : n;
    }

    /**
     * Options 0 and 1 capture a key into key_star or key_pound; option 2 removes both stored codes
     * and refreshes the calibration summary.
     */
    void calibrateKeys() {
        Ui.sheet(this, "כיול מקשי התוכנה",
                "ברירת המחדל: המקש השמאלי (מעל החיוג) = *, הימני (מעל הניתוק) = #",
                new String[]{"הגדרת המקש של *", "הגדרת המקש של #", "איפוס לברירת המחדל"},
                i -> {
                    if (i == 0) {
                        captureKey("לחצו עכשיו על המקש שישמש כ-*", "key_star");
                    } else if (i == 1) {
                        captureKey("לחצו עכשיו על המקש שישמש כ-#", "key_pound");
                    } else {
                        Prefs.remove(this, "key_star");
                        Prefs.remove(this, "key_pound");
                        upd();
                    }
                });
    }

    /**
     * Shows a dialog that records the code of the next key pressed down. Key-up events and the
     * end-call key return false and are passed through, so the end-call key keeps its normal role
     * and can never be stored. The dialog's Cancel button closes it without storing anything.
     */
    void captureKey(String msg, String key) {
        AlertDialog d = Ui.builder(this).setMessage(msg + "\n(לביטול — בחרו בכפתור \"ביטול\")")
                .setNegativeButton("ביטול", null).create();
        d.setOnKeyListener((dd, code, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_ENDCALL) return false;
            Prefs.putI(this, key, code);
            dd.dismiss();
            Ui.toast(this, "נקלט: " + keyName(code));
            upd();
            // Consumes the captured press so it does not also act on the dialog or the activity.
            return true;
        });
        Ui.show(d);
    }

    /**
     * On success the activity is recreated so every row, the theme and the text size are rebuilt
     * from the restored preferences; on failure nothing is rebuilt.
     */
    void doRestore(String json) {
        if (Backup.restore(this, json)) {
            Ui.toast(this, "ההגדרות שוחזרו");
            recreate();
        } else
            Ui.toast(this, "קובץ גיבוי לא תקין");
    }

    /**
     * Reset removes the stored map and applies null; editing stores the raw text and applies it at
     * once. Both paths then set Contacts.dirty and refresh the summary.
     */
    void t9Map() {
        Ui.sheet(this, "פריסת מקשי T9", "כך המקשים 2–9 מתורגמים לאותיות בחיפוש שמות",
                new String[]{"עריכת הפריסה", "איפוס לפריסת ברירת המחדל"}, i -> {
                    if (i == 1) {
                        Prefs.remove(this, "t9map");
                        Contacts.applyMap(null);
                        Contacts.dirty = true;
                        upd();
                    } else {
                        // The editor is prefilled with the stored map or, when none is stored, a
                        // default with one digit=letters line for each key from 2 to 9.
                        Ui.input(this, "שורה לכל מקש, למשל 2=אבג", "",
                                Prefs.s(this, "t9map", Contacts.DEFAULT_MAP),
                                0, true, s -> {
                                    Prefs.putS(this, "t9map", s);
                                    Contacts.applyMap(s);
                                    Contacts.dirty = true;
                                    upd();
                                });
                    }
                });
    }

    /**
     * Each entry is stored under speed_<digit> as name|number, and the label shows the part before
     * the pipe. Label index i stands for digit i+2, so the 8 labels cover digits 2 to 9. Choosing
     * a contact takes two picker steps, contact and then number, before saving.
     */
    void speedDial() {
        String[] labels = new String[8];
        for (int d = 2; d <= 9; d++) {
            String v = Prefs.s(this, "speed_" + d, null);
            labels[d - 2] = d + " ← " + (v == null ? "לא מוגדר" : v.substring(0, v.indexOf('|')));
        }
        Ui.sheet(this, "חיוג מהיר", "בחרו ספרה להגדרה", labels, i -> {
            int digit = i + 2;
            Ui.sheet(this, "ספרה " + digit, null, new String[]{"בחירת איש קשר", "הסרה"}, j -> {
                if (j == 1) {
                    Prefs.remove(this, "speed_" + digit);
                    upd();
                } else
                    Actions.pickContact(this, c -> Actions.pickNumber(this, c, n -> {
                        Prefs.putS(this, "speed_" + digit, c.name + "|" + n);
                        upd();
                    }));
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes summaries that depend on state changed outside this screen, such as the dialer
        // role, battery exemption or device admin after returning from system screens.
        upd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI only refreshes the summaries.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            upd();
            return;
        }
        Uri u = data.getData();
        try {
            if (requestCode == 101) {
                try (OutputStream os = getContentResolver().openOutputStream(u)) {
                    // Writes the exported backup as UTF-8 bytes to the chosen document.
                    os.write(Backup.export(this).getBytes("UTF-8"));
                }
                Ui.toast(this, "הגיבוי נשמר");
            } else if (requestCode == 102) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream is = getContentResolver().openInputStream(u)) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                }
                // Decodes with UTF-8, the same charset used when writing a file backup.
                doRestore(bo.toString("UTF-8"));
            }
        } catch (Exception e) {
            // Any failure while opening, reading or writing the document ends up here as a single
            // generic toast.
            Ui.toast(this, "הפעולה נכשלה");
        }
        upd();
    }
}
