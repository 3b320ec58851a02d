/*
 * Supplies shared test infrastructure: one in-memory SQLite ContentProvider that serves both
 * call-log and contacts URIs, a reset of the app's static state, direct row writers and counters,
 * a looper-pumping wait, and real Telecom Call objects built through reflection. app() must run
 * first in each test, because it creates the provider that logCall, contact and count write to
 * through the static provider field, and it clears the caches in Contacts, CallLogRepo and
 * CallManager. Calls built by call() send their requests to a proxy that appends them to the
 * shared telecom list.
 */
package com.ralmetia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;

import com.android.internal.telecom.IInCallAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helpers: a call log and contacts provider on SQLite, Telecom calls, waiting on threads. */
class TestKit {

    /** Serves the call log and the contacts' phone rows from an in-memory database. */
    public static class Provider extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // Passing null gives an in-memory database. Each app() call sets up a new provider, so
            // every test starts with empty tables.
            db = SQLiteDatabase.create(null);
            // Columns follow the call-log column names. new defaults to 1, is_read to 0 and
            // presentation to 1, so rows inserted without them read as unread.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER,"
                    + " duration INTEGER, name TEXT, subscription_id TEXT, subscription_component_name TEXT,"
                    + " presentation INTEGER DEFAULT 1, geocoded_location TEXT, new INTEGER DEFAULT 1,"
                    + " is_read INTEGER DEFAULT 0)");
            // data1 holds the number, and data2 defaults to 2. Rows from contact() set only id,
            // name, number, starred and lookup.
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT,"
                    + " data2 INTEGER DEFAULT 2, data3 TEXT, is_primary INTEGER DEFAULT 0,"
                    + " starred INTEGER DEFAULT 0, lookup TEXT)");
            return true;
        }
        /**
         * Any authority other than the call log maps to phones, so every contacts URI reads the
         * same table.
         */
        String table(Uri u) { return CallLog.AUTHORITY.equals(u.getAuthority()) ? "calls" : "phones"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Any path containing "filter" returns a null cursor instead of querying. Other
            // queries pass projection, selection, arguments and order through with no grouping.
            if (u.getPath().contains("filter")) return null;
            return db.query(table(u), p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            // The new row id, or -1 if the insert fails, is appended to the given URI.
            return Uri.withAppendedPath(u, String.valueOf(db.insert(table(u), null, v)));
        }
        @Override public int delete(Uri u, String s, String[] a) { return db.delete(table(u), s, a); }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return db.update(table(u), v, s, a); }
        @Override public String getType(Uri u) { return null; }
    }

    static Provider provider;

    /** Grants the app's permissions, registers the provider and clears the static caches. */
    static Application app() {
        Application a = RuntimeEnvironment.getApplication();
        // Grants the permissions the app's screens and jobs check, so code paths guarded by them
        // run instead of being skipped.
        shadowOf(a).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.POST_NOTIFICATIONS);
        provider = Robolectric.setupContentProvider(Provider.class, CallLog.AUTHORITY);
        // The same provider instance answers the contacts authority, which is why table() must
        // tell the two apart by authority.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        // Static fields persist between tests in the same class loader, so the cached lists and
        // the loaded and dirty flags are reset to force a fresh load from the empty provider.
        Contacts.list = new ArrayList<>(); Contacts.byKey = new java.util.HashMap<>();
        Contacts.loaded = false; Contacts.dirty = true;
        CallLogRepo.cache = null; CallLogRepo.dirty = true;
        CallManager.calls.clear(); CallManager.service = null; CallManager.audio = null;
        return a;
    }

    /**
     * Dates are relative to now: agoMs 60000 stores a call one minute old. The row is written
     * straight to SQLite, so no content-change notification is sent.
     */
    static void logCall(String number, int type, long agoMs, long duration) {
        ContentValues v = new ContentValues();
        v.put("number", number); v.put("type", type); v.put("duration", duration);
        v.put("date", System.currentTimeMillis() - agoMs);
        provider.db.insert("calls", null, v);
    }

    static void contact(long id, String name, String number, boolean starred) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id); v.put("display_name", name); v.put("data1", number);
        // The lookup key is "k" followed by the id, for example "k7" for contact 7.
        v.put("starred", starred ? 1 : 0); v.put("lookup", "k" + id);
        provider.db.insert("phones", null, v);
    }

    static int count(String where) {
        // where is raw SQL appended after WHERE, for example "type = 3".
        try (Cursor c = provider.db.rawQuery("SELECT count(*) FROM calls WHERE " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void await(BooleanSupplier done) {
        // The wait polls for up to five seconds, idling the main looper before each check and
        // sleeping 20 ms between checks. An interrupt ends the wait silently, whether or not the
        // condition holds.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    /** What the calls asked of Telecom, as "method:argument" lines. */
    static final List<String> telecom = new ArrayList<>();

    static Call call(String id, String number, int state) {
        IInCallAdapter binder = (IInCallAdapter) Proxy.newProxyInstance(TestKit.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (p, m, args) -> {
                    if (!m.getName().equals("asBinder"))
                        telecom.add(m.getName() + (args != null && args.length > 1 ? ":" + args[1] : ""));
                    return null;
                });
        // The constructor is called through reflection, with no Phone and an InCallAdapter
        // wrapping the proxy.
        Call c = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(Phone.class, null),
                ClassParameter.from(String.class, id), ClassParameter.from(InCallAdapter.class, new InCallAdapter(binder)),
                ClassParameter.from(String.class, "com.ralmetia.phone"), ClassParameter.from(int.class, 34));
        shadowOf(c).setState(state);
        // The details are built from a ParcelableCall with the same id, number and state, so
        // getDetails() reports a tel: handle for the given number.
        shadowOf(c).setDetails(Call.Details.createFromParcelableCall(parcel(id, number, state).createParcelableCall()));
        return c;
    }

    static ParcelableCall.ParcelableCallBuilder parcel(String id, String number, int state) {
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null)).setCannedSmsResponses(new ArrayList<>())
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>());
    }
}
