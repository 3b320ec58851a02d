/*
 * Lists the SIM rules that SimManager.dial applies (a number prefix or a contact, each tied to a
 * SIM) and lets the user add, edit and delete them. Every change saves the whole list through
 * SimManager.saveRules and rebuilds the screen from SimManager.rules.
 */
package com.ralmetia.phone;

import android.text.InputType;

import java.util.ArrayList;
import java.util.List;

/** Reuses SettingsActivity's screen and rows; build shows the rules instead of the settings. */
public class SimRulesActivity extends SettingsActivity {

    /** The stored rules, read again on every build. */
    List<SimManager.Rule> rules = new ArrayList<>();

    @Override
    void build() {
        box.removeAllViews();
        updaters.clear();
        box.addView(Ui.tv(this, "כללי סים", 22, palette.text, true));
        rules = SimManager.rules(this);
        add("הוספת כלל", () -> "מספרים שמתחילים ב... או איש קשר מסוים", this::addRule);
        for (SimManager.Rule r : rules)
            add(describe(r), () -> SimManager.nameByKey(this, r.sim), () -> edit(r));
        if (rules.isEmpty()) box.addView(Ui.tv(this, "אין כללים — החיוג לפי סים ברירת המחדל", 13, palette.sub, false));
    }

    static String describe(SimManager.Rule r) {
        return r.type.equals("c") ? "איש קשר: " + r.label : "מספרים שמתחילים ב-" + r.value;
    }

    void addRule() {
        Ui.sheet(this, "כלל חדש", null, new String[]{"לפי קידומת מספר", "לפי איש קשר"}, i -> {
            if (i == 0) askPrefix(null, "");
            else Actions.pickContact(this, c -> pickSim(null, "c", String.valueOf(c.id), c.name));
        });
    }

    void askPrefix(SimManager.Rule old, String initial) {
        Ui.input(this, "קידומת המספר, למשל 052", "", initial, InputType.TYPE_CLASS_PHONE, false, s -> {
            String v = SimManager.clean(s);
            if (v.isEmpty()) { Ui.toast(this, "לא הוקלדה קידומת"); return; }
            if (old == null) pickSim(null, "p", v, "");
            else { old.value = v; save(); }
        });
    }

    /** Chooses the SIM of a new rule (old null) or of an existing one. */
    void pickSim(SimManager.Rule old, String type, String value, String label) {
        List<SimManager.Sim> sims = SimManager.sims(this);
        if (sims.isEmpty()) { Ui.toast(this, "לא נמצאו כרטיסי סים"); return; }
        String[] labels = new String[sims.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = sims.get(i).name;
        Ui.sheet(this, "באיזה סים לחייג?", null, labels, i -> {
            SimManager.Rule r = old;
            if (r == null) {
                r = new SimManager.Rule();
                r.type = type; r.value = value; r.label = label;
                rules.add(r);
            }
            r.sim = sims.get(i).key;
            save();
        });
    }

    void edit(SimManager.Rule r) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> acts = new ArrayList<>();
        labels.add("שינוי הסים");
        acts.add(() -> pickSim(r, r.type, r.value, r.label));
        if (r.type.equals("p")) {
            labels.add("עריכת הקידומת");
            acts.add(() -> askPrefix(r, r.value));
        }
        labels.add("מחיקת הכלל");
        acts.add(() -> Ui.confirm(this, "למחוק את הכלל?", () -> { rules.remove(r); save(); }));
        Ui.sheet(this, describe(r), SimManager.nameByKey(this, r.sim), labels.toArray(new String[0]),
                i -> acts.get(i).run());
    }

    void save() {
        SimManager.saveRules(this, rules);
        build();
        upd();
    }
}
