/*
 * Drives RoutePhotoActivity2 over a recorded route that setUp builds: five position fixes, one
 * photo in the media store and one saved marker, with the route placed in
 * MyApplication.selectedRoute before the screen opens. The first test checks what the screen draws
 * and saves when it opens, and what the photo strip and share box do. The second walks the menu:
 * it opens the chart, deletes the shared copy from a local RouteServer, edits the time span and
 * deletes the route, and checks the database after each step.
 */
package com.obvarex.android.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.busroutes.bean.BusRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import server.RouteServer;

/** An own recorded route: track, stats, markers and photos on the map, and the menu. */
@RunWith(RobolectricTestRunner.class)
public class OwnRouteTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Route start in epoch milliseconds; every fix, photo and marker time below is an offset from
     * it.
     */
    final long start = 1730000000000L;
    long rid;

    @Before
    public void setUp() throws Exception {
        MediaStoreFake.install();
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tPosition"); // the database outlives a test
        // Five fixes a minute apart going north, climbing 10 m each, and a photo taken at 2:10.
        for (int i = 0; i < 5; i++) {
            Location fix = new Location("gps");
            // Latitudes run 31.200 to 31.220 in steps of 0.005, at times 0:00 to 4:00.
            fix.setLatitude(31.20 + i * 0.005);
            fix.setLongitude(121.40);
            fix.setAltitude(10 + 10 * i);
            fix.setSpeed(9f);
            fix.setTime(start + i * 60000L);
            BusRouteDatabase.savePosition(fix, fix);
        }
        MediaStoreFake.addPhoto(folder.getRoot(), start + 130000L);
        // The marker's make time, 1:30, lies inside the route's span; its title "Depot" is what
        // the first test looks for on the map.
        BusRouteDatabase.execSql("INSERT INTO tMarker(lat0, lng0, lat1, lng1, title, color, makeTime) VALUES (31.21, 121.41, 31.21, 121.41, 'Depot', 2, " + (start + 90000L) + ")");
        rid = BusRouteDatabase.saveRoute(new String[]{"Line 5", "", ""}, start);
        // Ends the route at 4:00 with a 240000 ms duration. Distance and speeds are passed as
        // zero, so any non-zero figures read back later were computed and saved by the screen.
        BusRouteDatabase.updateRouteStats(rid, start + 240000L, 240000L, 0f, 0f, 0f, 0, 0, 0);
        // The screen is started without extras, so the route it shows is the one set here.
        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(rid);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.release();
    }

    RoutePhotoActivity2 open() {
        // setup() runs the screen through create, start and resume; idling the main looper for one
        // simulated second then runs work that was posted with a delay.
        RoutePhotoActivity2 activity = Robolectric.buildActivity(RoutePhotoActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void trackStatsMarkersAndPhotos() {
        RoutePhotoActivity2 activity = open();
        GoogleMap map = ReflectionHelpers.getField(activity, "googleMap");
        assertEquals(5, map.getPolylinesForTest().get(0).getPoints().size());
        // Stats computed and saved: about 2.22 km in 4 minutes (33.3 km/h), the altitude line from the fixes.
        BusRouteBean saved = BusRouteDatabase.getRouteById(rid);
        // The track covers 0.02° of latitude near 31° N, about 2217 m; over 240 s that is 2.217 km
        // / (4/60 h) ≈ 33.3 km/h.
        assertEquals(2217f, saved.getDistance(), 5f);
        assertEquals(33.3f, saved.getAverageSpeed(), 0.2f);
        assertEquals(1, saved.getPhotoNumber());
        String altitude = ((TextView) activity.findViewById(R.id.tvRouteAltitude)).getText().toString();
        // Start and end come from the first and last fix (10 m and 50 m), which are also the
        // highest and lowest; the whole text is the assertion message, so a mismatch prints it.
        assertTrue(altitude, altitude.contains("start 10m, end 50m, highest 50m, lowest 10m"));
        int arrows = 0;
        boolean depot = false;
        for (Marker marker : map.getMarkersForTest()) {
            depot |= "Depot".equals(marker.getTitle());
            // Exactly one marker must have as its title the time of the fix at 1:00, formatted by
            // formatTimestamp with 19.
            arrows += AppUtils.formatTimestamp(start + 60000L, 19).equals(marker.getTitle()) ? 1 : 0;
        }
        assertTrue(depot);
        assertEquals(1, arrows);

        // The photo strip: a tap opens the pager and a marker at the position recorded nearest the photo (2:00).
        GridView strip = (GridView) activity.findViewById(R.id.gvPhoto);
        assertEquals(1, strip.getAdapter().getCount());
        // Markers added by the tap come after those already there, so the first new one sits at
        // index before.
        int before = map.getMarkersForTest().size();
        strip.performItemClick(null, 0, 0);
        Marker photoMarker = map.getMarkersForTest().get(before);
        // The photo at 2:10 is 10 s from the fix at 2:00 and 50 s from the one at 3:00, so it
        // takes latitude 31.21.
        assertEquals(31.21, photoMarker.getPosition().latitude, 1e-4);
        CheckBox share = (CheckBox) activity.findViewById(R.id.cbxShare);
        // The box is pressed before it is toggled, as a tap would leave it. The stored shared flag
        // for the photo's path must then follow the new check state, whichever way it went.
        share.setPressed(true);
        share.setChecked(!share.isChecked());
        assertEquals(share.isChecked(), BusRouteDatabase.isPhotoShared(
                AppUtils.queryPhotosByDate(activity.getContentResolver(), start, start + 240000L).get(0).getPath()));

        activity.findViewById(R.id.ibSatellite).performClick();
        assertEquals(2, map.getMapType());
    }

    @Test
    public void menuOpensTheChartDeletesOnlineEditsThenDeletes() throws Exception {
        // A new 16-digit hex id for each run, set as ANDROID_ID, so this run's upload is tied to
        // an id of its own.
        String aid = String.format("%016X", System.nanoTime());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, aid);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
        new RouteService(RuntimeEnvironment.getApplication()); // takes the server address
        // The route was shared: the server knows it by its srid.
        long srid = Long.parseLong(SharedRouteTest.call(new Request.Builder().url(RouteService.baseUrl + "uploadRouteToShare.jsp")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"aid\":\"" + aid + "\",\"rnm\":\"Line 5\"}")).build()));
        // With an upload id stored the route counts as shared; reading it again into selectedRoute
        // lets the screen see the srid.
        BusRouteDatabase.updateRouteUploadId(rid, srid);
        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(rid);
        RoutePhotoActivity2 activity = open();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.miSpeedChart);
        Intent chart = shadow.getNextStartedActivity();
        assertEquals(SpeedAltitudeChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chart receives the route's start time as the first element of a long array extra.
        assertEquals(start, chart.getLongArrayExtra("com.obvarex.android.busroutes.intentExtraName_routeTime")[0]);

        shadow.clickMenuItem(R.id.miDeleteFromInternet);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The online delete runs off the main thread, so the test waits until the route's srid is
        // reset to 0. Only then is the server asked, and its detail page for that srid answers "No
        // route".
        SharedRouteTest.await(() -> BusRouteDatabase.getRouteById(rid).getSrid() == 0);
        assertTrue(SharedRouteTest.call(new Request.Builder().url(RouteService.baseUrl + "getSharedRouteDetail.jsp?ri=" + srid).build()).contains("No route"));

        // Edited to its first two minutes: the photo at 2:10 drops out of the route.
        shadow.clickMenuItem(R.id.miEdit);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        // Returning code 4 with a new name and an end at 2:00 applies the edit, and the new name
        // shows at once.
        shadow.receiveResult(edit, 4, new Intent().putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", "Line 6")
                .putExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc", "")
                .putExtra("com.obvarex.android.busroutes.intentExtraName_routeBegin", start)
                .putExtra("com.obvarex.android.busroutes.intentExtraName_routeEnd", start + 120000L));
        assertEquals("Line 6", ((TextView) activity.findViewById(R.id.tvRouteName)).getText().toString());
        assertEquals(0, BusRouteDatabase.getRouteById(rid).getPhotoNumber());
        assertEquals(0, ((GridView) activity.findViewById(R.id.gvPhoto)).getAdapter().getCount());
        // Three fixes remain, covering 0.01° of latitude, about 1109 m, half of the full track.
        assertEquals(1109f, BusRouteDatabase.getRouteById(rid).getDistance(), 5f);

        // LongPressRouteListActivity answers 3: the route and its markers go.
        shadow.clickMenuItem(R.id.miDelete);
        Intent sheet = shadow.getNextStartedActivityForResult().intent;
        assertEquals("delete", sheet.getStringExtra("com.obvarex.android.busroutes.intentExtraName_action_type"));
        shadow.receiveResult(sheet, 3, null);
        assertEquals(null, BusRouteDatabase.getRouteById(rid));
        // After the delete the screen hands result 11 back to its caller and finishes.
        assertEquals(11, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }
}
