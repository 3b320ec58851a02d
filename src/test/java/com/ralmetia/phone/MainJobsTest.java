package com.ralmetia.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    @Before public void setUp() { TestKit.app(); }

    MainActivity start(Intent i) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        return c.get();
    }

    @Test public void launchShowsLogWithDefaultDialerBanner() {
        TestKit.logCall("0521234567", 3, 60_000, 0);
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        TestKit.await(() -> a.log.size() == 1);
        assertEquals(Row.BANNER, a.rows.get(0).type);
        assertEquals(Row.LOG, a.rows.get(1).type);
        assertEquals("0521234567", a.rows.get(1).number);
        assertEquals(2, ((ListView) a.list).getAdapter().getCount());
    }

    @Test public void telIntentTypesTheNumber() {
        MainActivity a = start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:052-123 4567")));
        assertEquals("0521234567", a.typed.toString());
        assertEquals(Row.DIAL, a.rows.get(0).type);
    }
}
