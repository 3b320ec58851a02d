/*
 * Typed reads and writes on the app's default SharedPreferences, the same file that Backup exports
 * and restores. Every read takes the default returned when the key is unset.
 */
package com.ralmetia.phone;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings store. */
public class Prefs {

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean b(Context c, String k, boolean def) { return sp(c).getBoolean(k, def); }
    public static void putB(Context c, String k, boolean v) { sp(c).edit().putBoolean(k, v).apply(); }
    public static String s(Context c, String k, String def) { return sp(c).getString(k, def); }
    public static void putS(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }
    public static int i(Context c, String k, int def) { return sp(c).getInt(k, def); }
    public static void putI(Context c, String k, int v) { sp(c).edit().putInt(k, v).apply(); }
    public static void remove(Context c, String k) { sp(c).edit().remove(k).apply(); }
}
