/*
 * Saves all of the app's preferences as one JSON document and restores them from it. The document
 * carries an app marker and a format version. Each preference is an object with a type code "t"
 * and a value "v", and restore uses the type code to pick the matching typed putter.
 */
package com.ralmetia.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** גיבוי/שחזור הגדרות האפליקציה ל-JSON. */
public class Backup {

    public static String export(Context c) {
        try {
            JSONObject root = new JSONObject();
            root.put("app", "ralmetia");
            root.put("v", 1);
            JSONObject prefs = new JSONObject();
            for (Map.Entry<String, ?> e : Prefs.sp(c).getAll().entrySet()) {
                JSONObject o = new JSONObject();
                Object v = e.getValue();
                if (v instanceof Boolean) { o.put("t", "b"); o.put("v", v); }
                else if (v instanceof Integer) { o.put("t", "i"); o.put("v", v); }
                else if (v instanceof Long) { o.put("t", "l"); o.put("v", v); }
                else if (v instanceof Float) { o.put("t", "f"); o.put("v", ((Float) v).doubleValue()); }
                else { o.put("t", "s"); o.put("v", String.valueOf(v)); }
                prefs.put(e.getKey(), o);
            }
            root.put("prefs", prefs);
            // The result is indented by two spaces; any failure returns an empty string.
            return root.toString(2);
        } catch (Exception e) { return ""; }
    }

    public static boolean restore(Context c, String json) {
        try {
            JSONObject root = new JSONObject(json.trim());
            // A document without the matching app marker is rejected; the version field is not
            // read.
            if (!"ralmetia".equals(root.optString("app"))) return false;
            JSONObject prefs = root.getJSONObject("prefs");
            SharedPreferences.Editor ed = Prefs.sp(c).edit();
            // Clearing before the puts removes keys that are not in the backup; since nothing is
            // applied until the end, an exception midway leaves the stored preferences unchanged
            // and returns false.
            ed.clear();
            for (Iterator<String> it = prefs.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject o = prefs.getJSONObject(k);
                switch (o.getString("t")) {
                    case "b": ed.putBoolean(k, o.getBoolean("v")); break;
                    case "i": ed.putInt(k, o.getInt("v")); break;
                    case "l": ed.putLong(k, o.getLong("v")); break;
                    case "f": ed.putFloat(k, (float) o.getDouble("v")); break;
                    default: ed.putString(k, o.getString("v"));
                }
            }
            ed.apply();
            return true;
        } catch (Exception e) { return false; }
    }
}
