/*
 * Builds the rows of a list: each row has a round avatar, showing either a letter or a white icon,
 * beside three single-line texts. getView builds the view tree in code only when no recycled view
 * is given, and keeps the child views in a holder stored in the row's tag. bind then fills that
 * holder according to the Row's type: a typed number, a call-log entry, a contact, an unsaved
 * number from the log, a warning, a search row, or a fallback. Search matches are drawn from
 * [start, end) index pairs carried on the row.
 */
package com.ralmetia.phone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RowAdapter extends BaseAdapter {
    /**
     * Avatar background colours picked by hashing the display name, so the same name always gets
     * the same colour.
     */
    private static final int[] AVATAR_COLORS = {
            0xFF5C6BC0, 0xFF26A69A, 0xFFEF6C00, 0xFF8E24AA,
            0xFF3949AB, 0xFF00897B, 0xFFC2185B, 0xFF6D4C41
    };

    /**
     * Read directly by getCount, getItem and getView, with no copy, so whatever list the caller
     * puts here is what the adapter shows.
     */
    public List<Row> rows = new ArrayList<>();
    private final Context ctx;
    private final Ui.Pal palette;

    /**
     * Holds one row's child views and lives in the row's tag, so a recycled row is rebound without
     * searching its children again.
     */
    static class VH {
        FrameLayout avatar;
        TextView avatarText;
        ImageView avatarIcon;
        TextView primaryText;
        TextView secondaryText;
        TextView detailText;
    }

    public RowAdapter(Context c) {
        ctx = c;
        palette = Ui.pal(c);
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int i) { return rows.get(i); }
    /**
     * The id is just the position, so it does not stay with a Row when the list changes.
     */
    @Override public long getItemId(int i) { return i; }

    @Override public View getView(int pos, View cv, ViewGroup parent) {
        VH v;
        if (cv == null) {
            // The row is built only when the list has no view to recycle; the else branch reuses
            // the holder saved in the tag.
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Ui.dp(ctx, 14);
            int pv = Ui.dp(ctx, 9);
            row.setPadding(pad, pv, pad, pv);

            v = new VH();
            v.avatar = new FrameLayout(ctx);
            v.avatarText = Ui.tv(ctx, "", 18, Color.WHITE, true);
            v.avatarText.setGravity(Gravity.CENTER);
            v.avatar.addView(v.avatarText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            v.avatarIcon = new ImageView(ctx);
            int isz = Ui.dp(ctx, 22);
            // The icon is fixed at 22dp and centred over the text view, which fills the 46dp
            // avatar; setAv shows only one of the two.
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(isz, isz, Gravity.CENTER);
            v.avatar.addView(v.avatarIcon, ip);
            int sz = Ui.dp(ctx, 46);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(sz, sz);
            ap.setMarginEnd(Ui.dp(ctx, 14));
            row.addView(v.avatar, ap);

            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(LinearLayout.VERTICAL);
            v.primaryText = Ui.tv(ctx, "", 17, palette.text, true);
            v.secondaryText = Ui.tv(ctx, "", 13, palette.sub, false);
            v.detailText = Ui.tv(ctx, "", 12, palette.sub, false);
            v.primaryText.setSingleLine(true);
            v.secondaryText.setSingleLine(true);
            v.detailText.setSingleLine(true);
            // Gap between the call-type icon that line2Icon places before the second line and its
            // text.
            v.secondaryText.setCompoundDrawablePadding(Ui.dp(ctx, 5));
            col.addView(v.primaryText);
            col.addView(v.secondaryText);
            col.addView(v.detailText);
            // Width 0 with weight 1 lets the text column take all the width left after the avatar
            // and its 14dp margin.
            row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.setTag(v);
            cv = row;
        } else {
            v = (VH) cv.getTag();
        }
        // Runs for new and recycled views alike, which is why bind first resets what the previous
        // row may have changed.
        bind(v, rows.get(pos));
        return cv;
    }

    /**
     * Null counts as empty, and the index is |hashCode| mod 8. For example, a hash of -13 gives 13
     * % 8 = 5, which is 0xFF00897B.
     */
    private int colorFor(String s) {
        if (s == null) s = "";
        return AVATAR_COLORS[Math.abs(s.hashCode()) % AVATAR_COLORS.length];
    }

    /**
     * Reads the first code point rather than the first char, so a letter made of a surrogate pair
     * stays whole. A leading digit or symbol gives "#", and null or empty gives "?".
     */
    private String initial(String name) {
        if (name == null || name.isEmpty()) return "?";
        int cp = name.codePointAt(0);
        if (Character.isLetter(cp)) return new String(Character.toChars(cp)).toUpperCase();
        return "#";
    }

    /**
     * Maps CallLog.Calls type constants to drawables; any other type gets the plain call icon.
     */
    private int typeIcon(int t) {
        switch (t) {
            case android.provider.CallLog.Calls.INCOMING_TYPE: return R.drawable.ic_call_in;
            case android.provider.CallLog.Calls.OUTGOING_TYPE: return R.drawable.ic_call_out;
            case android.provider.CallLog.Calls.MISSED_TYPE: return R.drawable.ic_call_missed;
            case android.provider.CallLog.Calls.REJECTED_TYPE: return R.drawable.ic_close;
            case android.provider.CallLog.Calls.BLOCKED_TYPE: return R.drawable.ic_block;
            default: return R.drawable.ic_call;
        }
    }

    /**
     * r is a [start, end) range into s. A null range, a range past either end, or an empty or
     * reversed range returns s unstyled. For example, s "abcd" with r {1,3} styles "bc". The
     * background keeps the accent's RGB but sets alpha to 0x44, about 27% opacity, under
     * accent-coloured bold text.
     */
    private CharSequence hl(String s, int[] r) {
        if (r == null || r[0] < 0 || r[1] > s.length() || r[0] >= r[1]) return s;
        SpannableString sp = new SpannableString(s);
        sp.setSpan(new BackgroundColorSpan((palette.accent & 0x00FFFFFF) | 0x44000000),
                r[0], r[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(palette.accent), r[0], r[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new StyleSpan(Typeface.BOLD), r[0], r[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * A non-zero icon shows the icon and hides the letter; 0 shows the text instead. Both
     * visibilities are set on every call because a recycled holder may be in either state.
     */
    private void setAv(VH v, String text, int icon, int color) {
        v.avatar.setBackground(Ui.oval(color));
        if (icon != 0) {
            v.avatarIcon.setImageDrawable(Ui.icon(ctx, icon, Color.WHITE));
            v.avatarIcon.setVisibility(View.VISIBLE);
            v.avatarText.setVisibility(View.GONE);
        } else {
            v.avatarText.setText(text);
            v.avatarText.setVisibility(View.VISIBLE);
            v.avatarIcon.setVisibility(View.GONE);
        }
    }

    private void line2Icon(VH v, int res, int color) {
        // res 0 clears the leading drawable left by a previous row.
        if (res == 0) v.secondaryText.setCompoundDrawablesRelative(null, null, null, null);
        else {
            Drawable d = Ui.icon(ctx, res, color);
            int s = Ui.dp(ctx, 14);
            // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's
            // current bounds rather than its intrinsic size.
            d.setBounds(0, 0, s, s);
            v.secondaryText.setCompoundDrawablesRelative(d, null, null, null);
        }
    }

    private void bind(VH v, Row r) {
        // Resets the detail line, the colour, the text direction and the line-2 icon, which only
        // some cases below change.
        v.detailText.setVisibility(View.GONE);
        v.primaryText.setTextColor(palette.text);
        v.primaryText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        line2Icon(v, 0, 0);

        switch (r.type) {
            case Row.DIAL: {
                v.primaryText.setText(r.number);
                // Forced left-to-right so a number keeps its digit order inside a right-to-left
                // layout.
                v.primaryText.setTextDirection(View.TEXT_DIRECTION_LTR);
                v.secondaryText.setText("חיוג למספר שהוקש");
                setAv(v, "", R.drawable.ic_call, palette.green);
                break;
            }
            case Row.LOG: {
                CallLogRepo.Entry e = r.e;
                boolean bad = CallLogRepo.isBad(e.type);
                String disp = CallLogRepo.display(e);
                v.primaryText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                // Repeated calls are grouped: a count of 3 shows "name (3)", while a count of 1
                // adds nothing.
                v.primaryText.setText(disp + (e.count > 1 ? " (" + e.count + ")" : ""));
                if (bad) v.primaryText.setTextColor(palette.red);
                String l2 = CallLogRepo.typeLabel(e.type);
                // The number is appended only when the entry has a name, so the number is not
                // shown twice; otherwise the geocoded location is appended, if there is one.
                if (e.name != null && !e.number.isEmpty()) l2 += " · " + e.number;
                else if (e.geo != null && !e.geo.isEmpty()) l2 += " · " + e.geo;
                v.secondaryText.setText(l2);
                line2Icon(v, typeIcon(e.type), bad ? palette.red : palette.sub);
                String l3 = CallLogRepo.when(e.date);
                if (e.duration > 0) l3 += " · משך " + CallLogRepo.dur(e.duration);
                // Empty unless at least two SIMs are cached, so single-SIM devices get no SIM
                // suffix.
                String sim = SimManager.nameOfLog(e.accComp, e.accId);
                if (!sim.isEmpty()) l3 += " · " + sim;
                v.detailText.setText(l3);
                v.detailText.setVisibility(View.VISIBLE);
                // Named entries get a letter avatar coloured by their display text, unnamed ones a
                // grey person icon, and any bad call type turns the avatar red.
                if (e.name != null)
                    setAv(v, initial(e.name), 0, bad ? palette.red : colorFor(disp));
                else
                    setAv(v, "", R.drawable.ic_person, bad ? palette.red : 0xFF78909C);
                break;
            }
            case Row.CONTACT: {
                Contacts.C c = r.c;
                v.primaryText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                // A contact with an empty name shows its number and gets no name highlight.
                v.primaryText.setText(c.name.isEmpty() ? r.number : hl(c.name, r.nameHl));
                String l2 = r.number;
                // numLen marks where the plain suffix of label and extra count starts, so a
                // highlighted number can be joined back to that suffix.
                int numLen = l2.length();
                // A number's label sits at the same index in labels as the number does in numbers;
                // a missing or empty label is skipped.
                int idx = c.numbers.indexOf(r.number);
                if (idx >= 0 && idx < c.labels.size() && !c.labels.get(idx).isEmpty())
                    l2 += " · " + c.labels.get(idx);
                // Counts the contact's other numbers: three numbers add "(+2)".
                if (c.numbers.size() > 1) l2 += "  (+" + (c.numbers.size() - 1) + ")";
                v.secondaryText.setText(r.numHl != null ? TextHl.join(hl(r.number, r.numHl), l2.substring(numLen)) : l2);
                setAv(v, initial(c.name), 0, colorFor(c.name));
                break;
            }
            case Row.NUMBER: {
                v.primaryText.setText(hl(r.number, r.numHl));
                v.primaryText.setTextDirection(View.TEXT_DIRECTION_LTR);
                v.secondaryText.setText("מספר לא שמור — מהיומן");
                setAv(v, "", R.drawable.ic_person, 0xFF78909C);
                break;
            }
            // Warning row: amber title and an amber "!" letter avatar.
            case Row.BANNER:
                v.primaryText.setText(r.text1);
                v.secondaryText.setText(r.text2);
                v.primaryText.setTextColor(palette.amber);
                setAv(v, "!", 0, palette.amber);
                break;
            case Row.SEARCH:
                v.primaryText.setText(r.text1);
                v.primaryText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                v.secondaryText.setText(r.text2);
                setAv(v, "", R.drawable.ic_search, palette.accent);
                break;
            // Any type not handled above, including RETURN, is shown as plain text with a green
            // call icon.
            default:
                v.primaryText.setText(r.text1);
                v.secondaryText.setText(r.text2);
                setAv(v, "", R.drawable.ic_call, palette.green);
        }
    }
}
