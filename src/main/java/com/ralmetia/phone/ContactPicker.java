/*
 * Shows a modal dialog with a search box above a list of contacts, and hands the chosen contact to
 * an Actions.ContactCb. The list is the Contacts.list snapshot taken at construction, and each
 * name is folded once into folded at the same index, so filter() can match substrings without
 * folding again. Every edit of the search box, including digits that the dialog's key listener
 * injects while the list has focus, reruns filter(). filter() rebuilds rows in place and notifies
 * the adapter, and a tap on a row dismisses the dialog and passes that row's contact to the
 * callback.
 */
package com.ralmetia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactPicker — an "address book" dialog: one search box on top and the
 * full contact list beneath it.
 */
public class ContactPicker {

    final Activity activity;
    final Actions.ContactCb callback;
    /**
     * A snapshot reference: if Contacts.load later publishes a new list, this picker keeps showing
     * the old one.
     */
    final List<Contacts.C> all;
    /**
     * folded[i] is the folded name of all.get(i), so the two arrays share length and order.
     */
    final String[] folded;

    EditText input;
    AlertDialog dialog;
    final RowAdapter adapter;
    /**
     * The same list object is handed to the adapter in filter(), so click positions index straight
     * into rows.
     */
    final ArrayList<Row> rows = new ArrayList<>();

    ContactPicker(Activity activity, Actions.ContactCb callback) {
        this.activity = activity;
        this.callback = callback;
        this.all = Contacts.list;
        this.folded = new String[all.size()];
        for (int i = 0; i < folded.length; i++) folded[i] = Contacts.fold(all.get(i).name);
        this.adapter = new RowAdapter(activity);
    }

    /** Searches names by both the language and by T9, and numbers by digits. */
    void filter(String q) {
        final String text = q.trim();
        final String f = Contacts.fold(text);
        final String dg = Contacts.digits(text);
        // Only a query made entirely of the digits 2 to 9 can spell letters; one containing 0, 1
        // or any other character uses only substring and number matching.
        final boolean ambiguous = text.matches("[2-9]+");
        rows.clear();
        for (int i = 0; i < all.size(); i++) {
            Contacts.C c = all.get(i);
            // An empty query matches everything, which is how filter("") lists every contact;
            // "5646" also matches a name whose T9 form is "5646 76484", because nameRank returns
            // 0.
            boolean hit = f.isEmpty() || folded[i].contains(f)
                    || (ambiguous && Contacts.nameRank(c, text) >= 0);
            // Number matching needs at least three digits in the query, so one or two digits alone
            // never match on a number.
            if (!hit && dg.length() >= 3) {
                for (String n : c.numbers) {
                    if (Contacts.digits(n).contains(dg)) { hit = true; break; }
                }
            }
            if (hit) rows.add(Row.contact(c, null));
        }
        adapter.rows = rows;
        adapter.notifyDataSetChanged();
    }

    void show() {
        final Ui.Pal p = Ui.pal(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        final int pd = Ui.dp(activity, 12);
        box.setPadding(pd, pd, pd, pd);

        box.addView(Ui.tv(activity, "בחירת איש קשר", 18, p.text, true));
        input = new EditText(activity);
        input.setHint("חיפוש שם או מספר");
        input.setHintTextColor(p.sub);
        input.setTextColor(p.text);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // Full width, natural height.
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final ListView lv = new ListView(activity);
        lv.setAdapter(adapter);
        lv.setDivider(new ColorDrawable(p.divider));
        lv.setDividerHeight(1);
        lv.setSelector(new ColorDrawable(p.focus));
        lv.setDrawSelectorOnTop(true);
        box.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 320)));
        // Filled before the dialog is shown, so the whole list is visible at once.
        filter("");

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                filter(s.toString());
                // Jumps back to the top row, where the first match now sits, after each change.
                lv.setSelection(0);
            }
        });

        dialog = Ui.builder(activity).setView(box).create();
        // Keep the keyboard hidden at first, and resize the dialog when it shows.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        lv.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // position indexes rows, the adapter's own list, so the contact passed on is the one
            // that was tapped.
            callback.on(rows.get(position).c);
        });
        // While the search box lacks focus, digit and delete keys still edit it.
        dialog.setOnKeyListener((d, code, ev) -> {
            // Only key-down events are handled, and only while the search box lacks focus, so keys
            // typed into the box are not entered twice.
            if (ev.getAction() != KeyEvent.ACTION_DOWN || input.hasFocus()) return false;
            char digit = 0;
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9)
                digit = (char) ('0' + code - KeyEvent.KEYCODE_0);
            // Appending fires the TextWatcher, so the list is refiltered exactly as if the digit
            // had been typed.
            if (digit != 0) { input.append(String.valueOf(digit)); return true; }
            if (code == KeyEvent.KEYCODE_DEL && input.length() > 0) {
                input.getText().delete(input.length() - 1, input.length());
                return true;
            }
            // Any other key, and DEL on an empty box, falls through to the dialog's default
            // handling.
            return false;
        });

        Ui.show(dialog);
        dialog.getWindow().setBackgroundDrawable(Ui.round(activity, p.surface, 16));
        lv.requestFocus(); // a focused row is what carries the keys
    }
}
