/*
 * Builds a version-26 database by hand that holds one unnamed route and lets BusRouteDatabase open
 * it so its upgrade runs. It then reads the route back and checks that it now has a name made from
 * its start time.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** A database of an older version is upgraded when the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void fromVersion26AnUnnamedRouteIsNamedByItsStartTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = 1720000000000L;
        // Releases any database left open by an earlier test before the file is replaced.
        TestDatabase.release();
        new BusRouteDatabase(app);
        File file = app.getDatabasePath(ReflectionHelpers.<String>getStaticField(BusRouteDatabase.class, "dbPath"));
        // Deleting the file first means it holds only the two tables created below.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE tBusRoute (_id INTEGER PRIMARY KEY, routeName TEXT default'', startTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tInAppShareRoute (_id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO tBusRoute(routeName, startTime) VALUES ('', " + start + ")");
        // Marking the file as version 26 makes the open below run the upgrade from that version.
        old.setVersion(26);
        old.close();

        new BusRouteDatabase(app).open();
        // Released before the file is read directly, so the check sees what the upgrade wrote.
        TestDatabase.release();
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = upgraded.rawQuery("SELECT routeName FROM tBusRoute", null);
        c.moveToFirst();
        assertEquals(AppUtils.formatTimestamp(start, 19), c.getString(0));   // as a new route without a name is called
        c.close();
        upgraded.close();
        SQLiteDatabase.deleteDatabase(file);   // the next test opens a new one
    }
}
