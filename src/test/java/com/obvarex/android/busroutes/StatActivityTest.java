/*
 * Tests the statistics screen, opened as a user would from MainActivity4's menu. setUp empties
 * tBusRoute and stores two routes of today plus one 400 days old. The test checks today's totals,
 * then widens the span through the date picker to take in the old route, and exports a CSV whose
 * rows and total it reads back. Last, it exports again from a new screen under a German locale.
 * route() saves a route and fills in its statistics; text() reads a TextView of the screen.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.obvarex.android.busroutes.record.MainActivity4;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Statistics: the totals of today and of a picked span, and the CSV export. */
@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {
    // local midnight: the routes of today fall within today whatever the hour the test runs
    final long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Before
    public void setUp() {
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tBusRoute"); // the database outlives a test
        // Morning: one hour after midnight, 30 min, 10000 m, top speed 40, up 3, down 2, stations
        // 5.
        route("Morning", today + 3600000L, 1800000L, 10000f, 40f, 3, 2, 5);
        route("Evening", today + 7200000L, 600000L, 2500f, 30f, 1, 1, 2);
        // 400 days back lies outside today but inside the two-year span picked later.
        route("Last year", today - 400L * 86400000L, 3600000L, 50000f, 90f, 9, 9, 9);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.release();
    }

    /**
     * Returns the new route id.
     */
    static long route(String name, long start, long duration, float distance, float maxSpeed, int up, int down, int stations) {
        long rid = BusRouteDatabase.saveRoute(new String[]{name, "", ""}, start);
        // The end is start plus duration. The average is distance * 3600 / duration, which turns m
        // per ms into km/h: 10000 * 3600 / 1800000 = 20.
        BusRouteDatabase.updateRouteStats(rid, start + duration, duration, distance, distance * 3600 / duration, maxSpeed, up, down, stations);
        return rid;
    }

    static String text(StatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void todayTotalsThenPickedSpanAndCsvExport() throws Exception {
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        main.findViewById(R.id.tvMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_stat, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The screen is built from the intent the menu action started, so it gets the same extras.
        StatActivity activity = Robolectric.buildActivity(StatActivity.class, opened).setup().get();
        // Today: the two routes of today only; 12500 m in 40 min is 18.8 km/h.
        assertEquals("12.5", text(activity, R.id.tvDistance));
        assertEquals("km", text(activity, R.id.tvDistanceUnit));
        assertEquals("18.8", text(activity, R.id.tvAvgSpeed));
        assertEquals("40.0", text(activity, R.id.tvMaxSpeed));
        // Up is 3 + 1 = 4 and down is 2 + 1 = 3.
        assertEquals("4 / 3", text(activity, R.id.tvInOutNumber));
        // Stations are 5 + 2 = 7.
        assertEquals("7", text(activity, R.id.tvStationNumber));

        // A picked span from two years back to tomorrow takes in last year's route too.
        activity.findViewById(R.id.tvAllOthers).performClick();
        activity.findViewById(R.id.etStartTime).performClick();
        // The date picker opens through a posted task, so the looper is idled before the dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.YEAR, -2);
        // Calendar months are zero-based, like DatePickerDialog's, so they pass straight through.
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnStat).performClick();
        // 10000 + 2500 + 50000 = 62500 m is 62.5 km. Up is 3 + 1 + 9 = 13 and down is 2 + 1 + 9 =
        // 12.
        assertEquals("62.5", text(activity, R.id.tvDistance));
        assertEquals("90.0", text(activity, R.id.tvMaxSpeed));
        assertEquals("13 / 12", text(activity, R.id.tvInOutNumber));

        activity.findViewById(R.id.btnExport).performClick();
        List<String> lines = Files.readAllLines(new File(text(activity, R.id.tvExportFile)).toPath());
        // Five lines: a header, the three routes and a total row.
        assertEquals(5, lines.size());
        // Row 1 is the oldest route: 50000 m in one hour is 50.00 km at 50.0 km/h.
        assertTrue(lines.get(1), lines.get(1).startsWith("1,") && lines.get(1).contains(",50.00,km,50.0km/h,90.0km/h,9,9,9"));
        // Durations add to 30 + 10 + 60 = 100 min, shown as 01:40:00. 62.5 km in 100 min is 37.5
        // km/h, and stations are 5 + 2 + 9 = 16.
        assertTrue(lines.get(4), lines.get(4).startsWith("Total,,,,") && lines.get(4).endsWith(",01:40:00,62.50,km,37.5km/h,90.0km/h,13,12,16"));
        assertTrue(text(activity, R.id.tvExportFile).startsWith(Environment.getExternalStorageDirectory() + "/busRoutes/"));

        // A device language with a decimal comma keeps the CSV columns in line with the header.
        Locale shown = Locale.getDefault();
        // German formatting writes decimals with a comma, which would add extra columns to a CSV
        // row.
        Locale.setDefault(Locale.GERMANY);
        try {
            StatActivity de = Robolectric.buildActivity(StatActivity.class, opened).setup().get();
            de.findViewById(R.id.btnExport).performClick();
            lines = Files.readAllLines(new File(text(de, R.id.tvExportFile)).toPath());
            assertTrue(lines.get(3), lines.get(3).endsWith(",00:40:00,12.50,km,18.8km/h,40.0km/h,4,3,7"));
        } finally {
            // The locale is restored so that later tests in the same JVM format as before.
            Locale.setDefault(shown);
        }
    }
}
