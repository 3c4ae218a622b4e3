/*
 * release forces the open count to 1 so that a single close() really closes the database. It then
 * clears the nested helper's static instance, so the next test builds a new helper.
 */
package com.obvarex.android.busroutes;

import java.lang.reflect.Field;

/** Test helper: the screens a test leaves open keep the database open; this closes it and forgets it for the next test. */
public final class TestDatabase {
    public static void release() throws Exception {
        Field openCount = BusRouteDatabase.class.getDeclaredField("openCount");
        openCount.setAccessible(true);
        if ((int) openCount.get(null) > 0) {
            openCount.set(null, 1);
            BusRouteDatabase.close();
        }
        Field helper = Class.forName(BusRouteDatabase.class.getName() + "$BusRouteDbHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }
}
