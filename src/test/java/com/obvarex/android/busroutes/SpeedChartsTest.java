/*
 * Checks how the two chart screens turn stored GPS fixes of a route's time span into plotted
 * values. setUp empties tPosition and stores three fixes one minute apart. intent() gives both
 * screens the same route name, speed and time span, and that span covers all three fixes. Each
 * screen reads the database when it is set up, so a test that rewrites rows with SQL builds a new
 * screen afterwards. tearDown hands the database to TestDatabase so the next test opens its own.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The speed chart and the speed/altitude chart of a route's time span. */
@RunWith(RobolectricTestRunner.class)
public class SpeedChartsTest {
    /**
     * This is the time of the first fix. intent() ends the span 180000 ms later, so the fixes at
     * 0, 60 and 120 s all fall inside it.
     */
    final long start = 1700000000000L;

    @Before
    public void setUp() {
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tPosition"); // the database outlives a test
        // One fix a minute: 5, 10 and 15 m/s at 100, 120 and 110 m.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(31.2 + i * 0.01);
            fix.setLongitude(121.4);
            fix.setSpeed(5f * (i + 1));
            // The ternary puts the middle fix highest (100, 120, 110 m), so the altitude line
            // rises and then falls.
            fix.setAltitude(i == 1 ? 120 : 100 + i * 5);
            fix.setTime(start + i * 60000L);
            BusRouteDatabase.savePosition(fix, fix);
        }
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.release();
    }

    /**
     * The time extra is a two-element array of start and end in ms.
     */
    Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", "Line 5")
                .putExtra("com.obvarex.android.busroutes.intentExtraName_routeSpeed", 36f)
                .putExtra("com.obvarex.android.busroutes.intentExtraName_routeTime", new long[]{start, start + 180000L});
    }

    @Test
    public void speedChartPlotsKmPerHour() {
        SpeedChartActivity activity = Robolectric.buildActivity(SpeedChartActivity.class, intent(SpeedChartActivity.class)).setup().get();
        List<Float> speeds = ReflectionHelpers.getField(activity, "speeds");
        // Stored speeds are m/s and the chart holds km/h: 5, 10 and 15 m/s times 3.6 give 18, 36
        // and 54.
        assertEquals(Arrays.asList(18f, 36f, 54f), speeds);

        // Speeds a few thousandths of a km/h apart: the y labels still run from 18 to 19 in ten steps.
        BusRouteDatabase.execSql("UPDATE tPosition SET speed = 5 + speed / 10000");
        // The screen is rebuilt because the old one read the rows before the update. The speeds
        // are now 5.0005, 5.001 and 5.0015 m/s, or about 18.002 to 18.005 km/h.
        activity = Robolectric.buildActivity(SpeedChartActivity.class, intent(SpeedChartActivity.class)).setup().get();
        List<String> labels = ReflectionHelpers.getField(activity, "yAxisLabels");
        // Ten steps give eleven labels, both ends included. Index 10 is the top one.
        assertEquals(11, labels.size());
        assertEquals("19.0", labels.get(10));
    }

    @Test
    public void speedAltitudeChartResamplesBothLines() {
        SpeedAltitudeChartActivity activity = Robolectric.buildActivity(SpeedAltitudeChartActivity.class, intent(SpeedAltitudeChartActivity.class)).setup().get();
        LineData data = ((LineChart) activity.findViewById(R.id.mChart)).getData();
        assertEquals(2, data.getDataSetCount());
        // A 180 s span over 3 fixes gives a 60 s grid, so each fix lands on a slot.
        assertEquals(3, data.getXVals().size());
        // Data set 0 is speed and data set 1 is altitude. Slot 2 is the third fix: 15 m/s is 54
        // km/h.
        assertEquals(54f, data.getDataSetByIndex(0).getEntryForIndex(2).getVal(), 0.01f);
        // Slot 1 is the middle fix, the one stored at 120 m.
        assertEquals(120f, data.getDataSetByIndex(1).getEntryForIndex(1).getVal(), 0.01f);
        // The left axis top is 1.9 times the highest speed: 54 * 1.9 = 102.6.
        assertEquals(54f * 1.9f, ((LineChart) activity.findViewById(R.id.mChart)).getAxisLeft().getAxisMaxValue(), 0.01f);

        // Pace, with a stop at zero speed: the axis top follows the slowest pace, 60 / 18 km/h.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_speed_unit", "2").commit();
        // This makes the third fix a stop. Its pace would be infinite, so it must not set the axis
        // top. The slowest remaining pace, 60 / 18 ≈ 3.33, times 1.9 gives about 6.33.
        BusRouteDatabase.execSql("UPDATE tPosition SET speed = 0 WHERE speed = 15");
        activity = Robolectric.buildActivity(SpeedAltitudeChartActivity.class, intent(SpeedAltitudeChartActivity.class)).setup().get();
        assertEquals(60f / 18f * 1.9f, ((LineChart) activity.findViewById(R.id.mChart)).getAxisLeft().getAxisMaxValue(), 0.01f);
    }
}
