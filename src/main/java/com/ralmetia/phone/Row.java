/*
 * Holds one list row whose type constant decides which fields are meaningful. The log and contact
 * factories fill the entry or contact and always set number.
 */
package com.ralmetia.phone;

/** One row of any list: log line, contact, number of a contact, banner. */
public class Row {
    public static final int DIAL = 0, LOG = 1, CONTACT = 2, NUMBER = 3, BANNER = 4, RETURN = 5,
            SEARCH = 6;

    public int type;
    public CallLogRepo.Entry e;
    public Contacts.C c;
    public String number;
    public String text1, text2;
    public int[] nameHl, numHl;
    public double last;
    public int rank;
    public double score;

    public Row(int t) {
        type = t;
    }

    public static Row log(CallLogRepo.Entry e) {
        Row r = new Row(LOG);
        r.e = e;
        r.number = e.number;
        return r;
    }

    public static Row contact(Contacts.C c, String num) {
        Row r = new Row(CONTACT);
        r.c = c;
        // A contact without numbers gets "" rather than null.
        r.number = num != null ? num : (c.numbers.isEmpty() ? "" : c.numbers.get(0));
        return r;
    }
}
