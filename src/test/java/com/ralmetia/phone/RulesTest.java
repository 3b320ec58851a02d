/*
 * Exercises the app's pure rules under Robolectric: merging of consecutive call-log entries, T9
 * name ranking and highlighting, custom keypad maps and number ranges, dial-string cleaning, SIM
 * choice by rule, and which call counts as primary. Each test starts from TestKit.app(), which
 * resets the static caches, and setUp also applies a null keypad map so that a map applied by an
 * earlier test does not carry over. The helpers e and rule build bare entries and rules holding
 * only the fields these assertions vary.
 */
package com.ralmetia.phone;

import static org.junit.Assert.*;

import android.app.Application;
import android.telecom.Call;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Application app;

    @Before public void setUp() { app = TestKit.app(); Contacts.applyMap(null); }

    /**
     * Sets only number and type, the two fields the grouping test varies.
     */
    static CallLogRepo.Entry e(String number, int type) {
        CallLogRepo.Entry x = new CallLogRepo.Entry();
        x.number = number; x.type = type;
        return x;
    }

    @Test public void groupingMergesOnlyAdjacentSameNumberAndType() {
        // Six entries give five groups: the local and +972 forms of the same number with type 3
        // merge into one group with count 2; the same number with type 1 starts a new group; "053"
        // is its own group; and the two empty numbers stay apart, giving 1+1+1+2 after the merged
        // pair.
        List<CallLogRepo.Entry> g = CallLogRepo.group(Arrays.asList(e("0521234567", 3), e("+972521234567", 3),
                e("0521234567", 1), e("053", 3), e("", 3), e("", 3)));
        assertEquals(5, g.size());
        assertEquals(2, g.get(0).count);
        assertEquals(1, g.get(1).count);
        assertEquals(1, g.get(4).count); // empty numbers never merge
    }

    @Test public void t9RanksAndHighlights() {
        Contacts.C c = new Contacts.C();
        c.name = "John Smith"; c.t9 = Contacts.toT9(c.name); c.t9flat = c.t9.replace(" ", "");
        assertEquals("5646 76484", c.t9);
        // The expected ranks are 0 for a prefix of the first word and 1 for a prefix of a later
        // word. The three-digit infix 648 gives 2, but the two-digit infix 64 gives -1, even
        // though 64 occurs inside both words.
        assertEquals(0, Contacts.nameRank(c, "56"));
        assertEquals(1, Contacts.nameRank(c, "76"));
        assertEquals(2, Contacts.nameRank(c, "648"));
        assertEquals(-1, Contacts.nameRank(c, "64"));
        // The range is start inclusive and end exclusive over the original name: "Sm" sits at
        // indices 5 and 6.
        assertArrayEquals(new int[]{5, 7}, Contacts.matchRange(c.name, "76"));
        assertEquals("4", Contacts.toT9("ם")); // the final letter folds to מ, on key 4
    }

    @Test public void customKeypadMapAndNumberRange() {
        // One line per key. Key 2 is redefined, key 9 is given no letters, and the line with a
        // non-digit key is included although nothing below reads it.
        Contacts.applyMap("2=אבג\n9=\nx=zz");
        assertEquals('2', Contacts.t9char('א'));
        assertEquals(0, Contacts.t9char('ד'));                       // ד no longer on 2
        assertEquals(0, Contacts.t9char('ס'));                       // key 9 emptied
        // The range indexes into the formatted string: "(212) " takes indices 0–5, so "555" spans
        // 6 to 9, with 9 exclusive.
        assertArrayEquals(new int[]{6, 9}, Contacts.numberRange("(212) 555-0123", "555"));
        // Of the eleven digits 12125550123, only the last nine are expected to remain.
        assertEquals("125550123", Contacts.key("+1 (212) 555-0123"));
    }

    @Test public void cleaningKeepsDialCharacters() {
        // Parentheses, spaces and hyphens are dropped. In the second case '+', ',' and '#' survive
        // while spaces and the letter x do not.
        assertEquals("035551234", SimManager.clean("(03) 555-1234"));
        assertEquals("+97235,1#", SimManager.clean("+972 3 5,1# x"));
    }

    @Test public void ruleChoiceContactThenLongestPrefixSkippingMissingSims() {
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        MainJobsTest.sim(tm, "1");
        MainJobsTest.sim(tm, "2");
        List<SimManager.Sim> sims = SimManager.sims(app);
        assertEquals("סים 1", sims.get(0).name);
        List<SimManager.Rule> rules = new ArrayList<>();
        rules.add(rule("p", "05", sims.get(0).key));
        rules.add(rule("p", "0521", sims.get(1).key));
        rules.add(rule("p", "0541", "gone|9"));
        rules.add(rule("c", "7", sims.get(1).key));
        SimManager.saveRules(app, rules);
        // 00972521… is expected to match as 0521…, and the longer prefix 0521 wins over 05.
        assertSame(sims.get(1), SimManager.ruleFor(app, "00972521000000", sims));
        // The 0541 rule points at a SIM key that no registered SIM has, so the next matching
        // prefix, 05, picks SIM 1.
        assertSame(sims.get(0), SimManager.ruleFor(app, "0541000000", sims));
        assertSame(sims.get(0), SimManager.ruleFor(app, "0539999999", sims));
        assertNull(SimManager.ruleFor(app, "0312345678", sims));
        TestKit.contact(7, "דנה", "0391111111", false);
        Contacts.load(app);
        // No prefix rule covers 039, so SIM 2 can only come from the contact rule for id 7 once
        // the +972 form is matched to the stored local number.
        assertSame(sims.get(1), SimManager.ruleFor(app, "+972 39-111-1111", sims));
        // Of these three stored objects, including one with no value and no SIM, rules() is
        // expected to return exactly one, without the whole list failing to load.
        Prefs.putS(app, "sim_rules", "[{\"t\":\"p\",\"v\":\"05\",\"s\":\"a\"},{\"t\":\"p\"},{\"t\":\"p\",\"v\":\"06\",\"s\":\"b\"}]");
        assertEquals(1, SimManager.rules(app).size());
    }

    static SimManager.Rule rule(String t, String v, String sim) {
        SimManager.Rule r = new SimManager.Rule();
        r.type = t; r.value = v; r.sim = sim; r.label = "";
        return r;
    }

    @Test public void primaryCallPrefersRingingThenActive() {
        Call held = TestKit.call("1", "01", Call.STATE_HOLDING), active = TestKit.call("2", "02", Call.STATE_ACTIVE);
        CallManager.calls.addAll(Arrays.asList(held, active));
        // An active call beats a held one, other() returns the remaining call, a newly added
        // ringing call beats both, and an empty list gives null.
        assertSame(active, CallManager.primary());
        assertSame(held, CallManager.other(active));
        Call ringing = TestKit.call("3", "03", Call.STATE_RINGING);
        CallManager.calls.add(ringing);
        assertSame(ringing, CallManager.primary());
        CallManager.calls.clear();
        assertNull(CallManager.primary());
    }
}
