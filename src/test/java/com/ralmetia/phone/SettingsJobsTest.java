/*
 * Drives SettingsActivity and SimRulesActivity under Robolectric by clicking rows in their box
 * layout and answering dialogs through the MainJobsTest helpers (pick, ok, edit, dialog, sim,
 * dialed), then checks Prefs, toasts and started intents. The tests cover toggles and choices
 * surviving a recreate, backup to a file and restore from a file or the clipboard, refusal of bad
 * backups, speed dial through a contact picker, and adding and removing a SIM rule that dialing
 * then follows. Rows are found by their exact Hebrew title, so changing a title string breaks
 * these lookups.
 */
package com.ralmetia.phone;

import static com.ralmetia.phone.MainJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before public void setUp() { app = TestKit.app(); }

    /** The row of box whose title is the given text. */
    static ViewGroup row(ViewGroup box, String title) {
        // Scans only the direct children of box. A row must be a ViewGroup whose first child is a
        // TextView title; other views are skipped, and a ViewGroup row whose first child is not a
        // TextView fails the cast.
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof ViewGroup && ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString().equals(title))
                return (ViewGroup) v;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * The summary is the row's second child.
     */
    static String summary(ViewGroup row) { return ((TextView) row.getChildAt(1)).getText().toString(); }

    @Test public void togglesAndChoicesPersistAcrossRecreate() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The group preference defaults to true, so a single click must store false.
        row(c.get().box, "איחוד שיחות רצופות").performClick();
        assertFalse(Prefs.b(app, "group", true));
        // The signature is taken before the theme changes so the test can show that choosing dark
        // changes it.
        String before = Ui.sig(app);
        row(c.get().box, "עיצוב").performClick();
        pick(2);
        assertEquals("dark", Prefs.s(app, "theme", null));
        assertNotEquals(before, Ui.sig(app));
        // After recreation, the summaries must come from the stored preferences, not from state
        // left in the old views.
        c.recreate();
        assertEquals("כל שיחה מוצגת בנפרד", summary(row(c.get().box, "איחוד שיחות רצופות")));
        assertEquals("כהה", summary(row(c.get().box, "עיצוב")));
        row(c.get().box, "צלילי מקשים בשיחה").performClick();
        pick(1);
        assertEquals("רגילים", summary(row(c.get().box, "צלילי מקשים בשיחה")));
        // The SIM rules row opens another screen instead of a dialog, which is checked through the
        // next started activity.
        row(c.get().box, "כללי סים").performClick();
        assertEquals(SimRulesActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void backupToFileAndRestore() throws Exception {
        Prefs.putB(app, "group", false);
        Prefs.putS(app, "speed_2", "דנה|0501112222");
        Prefs.putI(app, "key_star", 7);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(s.box, "גיבוי הגדרות לקובץ").performClick();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(s).getNextStartedActivityForResult().intent.getAction());
        File f = tmp.newFile("b.json");
        // Request code 101 writes the backup to the chosen document and 102 reads it back. The
        // results are fed in directly with a file URI in the temporary folder.
        s.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("\"app\": \"ralmetia\""));
        assertEquals("הגיבוי נשמר", ShadowToast.getTextOfLatestToast());
        // These three changes after the backup check that restoring replaces the whole store:
        // group goes back to false, the removed speed_2 reappears and the new key extra
        // disappears.
        Prefs.putB(app, "group", true);
        Prefs.remove(app, "speed_2");
        Prefs.putS(app, "extra", "x");
        s.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertFalse(Prefs.b(app, "group", true));
        assertEquals("דנה|0501112222", Prefs.s(app, "speed_2", null));
        assertEquals(7, Prefs.i(app, "key_star", 0));
        assertNull(Prefs.s(app, "extra", null));
    }

    @Test public void malformedOrForeignBackupIsRefused() {
        Prefs.putB(app, "group", false);
        String good = Backup.export(app);
        // Plain text, a backup whose app marker is changed, and one whose type tag no longer
        // matches its value must all be refused. The final check shows that none of them partly
        // applied a value.
        assertFalse(Backup.restore(app, "not json"));
        assertFalse(Backup.restore(app, good.replace("ralmetia", "other")));
        assertFalse(Backup.restore(app, good.replace("\"t\": \"b\"", "\"t\": \"i\"")));
        assertFalse(Prefs.b(app, "group", true));
        // pasted text goes through the same restore
        Actions.copy(app, good.replace("false", "true"));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(s.box, "שחזור מהלוח").performClick();
        assertTrue(Prefs.b(app, "group", false));
    }

    @Test public void speedDialThroughContactPicker() {
        TestKit.contact(1, "דנה לוי", "0501112222", false);
        TestKit.contact(2, "John Smith", "0532222222", false);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(s.box, "חיוג מהיר").performClick();
        // The first pick chooses digit 2 and the second chooses to pick a contact. The contact
        // list then arrives asynchronously in a dialog that has its own view, not a built-in list.
        pick(0);   // digit 2
        pick(0);   // choose a contact
        TestKit.await(() -> dialog() != null && dialog().getListView() == null);
        android.widget.ListView lv = find(dialog().getWindow().getDecorView(), android.widget.ListView.class);
        assertEquals(2, lv.getAdapter().getCount());
        // The entries are sorted with the Latin name first, so index 1 is the Hebrew contact,
        // stored as name|number under speed_2.
        shadowOf(lv).performItemClick(1); // sorted: John Smith, דנה לוי
        assertEquals("דנה לוי|0501112222", Prefs.s(app, "speed_2", null));
    }

    @Test public void simRulesScreenAddsRuleThatDialingFollows() {
        SimRulesActivity a = Robolectric.buildActivity(SimRulesActivity.class).setup().get();
        TelecomManager tm = a.getSystemService(TelecomManager.class);
        // The SIMs are registered after the activity is set up, so the rule dialog must read the
        // accounts when it opens.
        sim(tm, "1");
        android.telecom.PhoneAccountHandle s2 = sim(tm, "2");
        row(a.box, "הוספת כלל").performClick();
        // The choices are the first rule kind, prefix 054 and the second SIM. The new rule's row
        // is the box's third child, as the label check shows.
        pick(0);
        edit(dialog()).setText("054");
        ok();
        pick(1);
        assertEquals(1, SimManager.rules(a).size());
        assertEquals("מספרים שמתחילים ב-054", ((TextView) ((ViewGroup) a.box.getChildAt(2)).getChildAt(0)).getText());
        // Dialing a number that matches the rule must carry the second SIM's account handle in the
        // call extras.
        SimManager.dial(a, "0541234567", false);
        assertEquals(s2, dialed().get(0).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        ((ViewGroup) a.box.getChildAt(2)).performClick();
        // Opening the rule's row and taking its third option, then confirming, must leave no
        // rules.
        pick(2);
        ok();
        assertTrue(SimManager.rules(a).isEmpty());
    }
}
