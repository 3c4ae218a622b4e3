/*
 * Drives MainActivity4's panels under Robolectric: the route and marker list tabs, the map
 * markers, the long-press action sheets, a followed route and the group tab. Shared helpers do the
 * common work. route() seeds a route with points and a marker, and launch() builds the screen.
 * row, click and overflow work list rows. sheet runs the LongPressRouteListActivity that the
 * screen opened for a result and feeds that result back. started and markerTitled find what the
 * screen produced. openDb and closeDb empty the static database and reset
 * MyApplication.recordMode, because that state outlives each test. The group test also starts a
 * RouteServer on a free port and seeds it over HTTP before the screen opens.
 */
package com.obvarex.android.busroutes.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.busroutes.AesEncryptor;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.LongPressRouteListActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteShareActivity;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.io.kml.KmlWriter;
import com.obvarex.android.busroutes.io.kml.KmlWriter2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import server.RouteServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

/** The main screen's list tabs, markers, action sheet and followed route, through MainActivity4. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPanelsTest {
    /**
     * Stays null when a test never launches, which closeDb checks before destroying the screen.
     */
    private ActivityController<MainActivity4> controller;

    @Before
    public void openDb() {
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        clear();
        // recordMode is static and followsTheLocalRouteWithItsMarkers sets it to LOCAL, so every
        // test resets it to NONE.
        MyApplication.recordMode = RouteScope.NONE;
    }

    @After
    public void closeDb() {
        if (controller != null) controller.pause().stop().destroy();
        clear();
        BusRouteDatabase.close();
    }

    /** Other tests share the database: each test starts and leaves it without routes, positions and markers. */
    static void clear() {
        for (String table : new String[]{"tPosition", "tBusRoute", "tMarker"}) BusRouteDatabase.execSql("DELETE FROM " + table);
    }

    MainActivity4 launch() {
        controller = Robolectric.buildActivity(MainActivity4.class).setup();
        // Idles after setup so the lists and map are filled before the test reads them.
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A route with three positions around now, and a marker made inside it. */
    static BusRouteBean route(String name) {
        // The route starts a minute ago and ends at t0 + 120000. Its points run north at 22.5,
        // 22.51 and 22.52, and the marker sits at the middle point, 22.51.
        long t0 = System.currentTimeMillis() - 60000;
        long rid = BusRouteDatabase.saveRoute(new String[]{name, "", ""}, t0);
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setLatitude(22.5 + i * 0.01);
            l.setLongitude(114.1);
            l.setTime(t0 + i * 60000);
            BusRouteDatabase.savePosition(l, l);
        }
        BusRouteDatabase.saveMarker(new double[]{22.51, 22.51}, new double[]{114.1, 114.1}, name + " stop", 1);
        // The 2200 passed here is what the list shows as the route's distance, for example 1.37 mi
        // in miles mode.
        BusRouteDatabase.updateRouteStats(rid, t0 + 120000, 120000, 2200f, 66f, 70f, 0, 0, 0);
        return BusRouteDatabase.getRouteById(rid);
    }

    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A list row holds either a route or a marker, so a row is matched by route name or by
            // marker title. A missing row throws an AssertionError, which fails the test.
            String name = item instanceof BusRouteBean ? ((BusRouteBean) item).getRouteName() : ((MarkerBean) item).getTitle();
            if (text.equals(name)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    static void click(ListView list, int row) {
        // Builds the row view through the adapter and passes the row index as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    static void overflow(ListView list, int row) {
        // Clicks the overflow icon on a freshly built row view, whose click handler opens the
        // action sheet.
        list.getAdapter().getView(row, null, list).findViewById(R.id.ivOverflow).performClick();
    }

    /** Works the action sheet the screen opened (with the request code given) and hands its result back. */
    static Intent sheet(MainActivity4 main, int requestCode, Consumer<LongPressRouteListActivity> work) {
        // Fails if the screen opened the sheet with a different request code than the test
        // expects.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Builds the sheet from the very intent the screen sent, so the sheet sees all its extras.
        LongPressRouteListActivity sheet = Robolectric.buildActivity(LongPressRouteListActivity.class, started.intent).setup().get();
        work.accept(sheet);
        // Returns the sheet's result code and intent to the screen, the way the system would, and
        // then idles so the screen applies them.
        shadowOf(main).receiveResult(started.intent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        idle();
        return started.intent;
    }

    static Consumer<LongPressRouteListActivity> clicks(int... ids) {
        return s -> {
            // Clicks the given views in order, for example an option, then a format, then
            // btnConfirm.
            for (int id : ids) s.findViewById(id).performClick();
        };
    }

    /** The next activity the screen started that matches (the action sheets it started come first). */
    static Intent started(MainActivity4 main, java.util.function.Predicate<Intent> match) {
        Intent i;
        while (!match.test(i = shadowOf(main).getNextStartedActivity())) ;
        return i;
    }

    static Marker markerTitled(MainActivity4 main, String title) {
        // Returns null when no marker on the map has that title, which the tests use to show a
        // marker is gone.
        for (Marker m : main.map.getMarkersForTest()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    @Test
    public void myRoutesTabTogglesTheRouteAndActsOnItsSheet() throws Exception {
        BusRouteBean r = route("Line 3");
        MainActivity4 main = launch();
        main.findViewById(R.id.tvMyRoutesList).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMyRoutesList).getVisibility());
        ListView list = main.findViewById(R.id.lvMyRoutes);
        ((CheckBox) main.findViewById(R.id.cbxGotoMap)).setChecked(true);
        click(list, row(list, "Line 3"));
        assertEquals(View.GONE, main.findViewById(R.id.llMyRoutesList).getVisibility());
        // Showing the route draws one polyline with its three points plus its marker. Clicking the
        // same row again removes both.
        assertEquals(1, main.map.getPolylinesForTest().size());
        assertEquals(3, main.map.getPolylinesForTest().get(0).getPoints().size());
        assertTrue(markerTitled(main, "Line 3 stop") != null);
        click(list, row(list, "Line 3"));
        assertTrue(main.map.getPolylinesForTest().isEmpty());
        assertNull(markerTitled(main, "Line 3 stop"));

        overflow(list, row(list, "Line 3"));
        sheet(main, 122, clicks(R.id.llShare));
        // The Share option must start RouteShareActivity with the route's srid.
        assertEquals(r.getSrid(), started(main, i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(RouteShareActivity.class.getName())).getLongExtra("com.obvarex.android.busroutes.routeSrid", -1));
        overflow(list, row(list, "Line 3"));
        sheet(main, 122, clicks(R.id.llOutput, R.id.rbKml, R.id.btnConfirm));
        // The exported file is named after the route plus its start time formatted as
        // _yyyyMMddHHmmss, and it lies under KmlWriter2.baseDir. The route's marker is written
        // into the file.
        File kml = new File(KmlWriter2.baseDir + "Line 3" + new SimpleDateFormat("_yyyyMMddHHmmss").format(r.getStartTime()) + ".kml");
        assertTrue(new String(Files.readAllBytes(kml.toPath()), "UTF-8").contains("<name>Line 3 stop</name>"));
        overflow(list, row(list, "Line 3"));
        sheet(main, 122, clicks(R.id.llDelete, R.id.btnConfirm));
        assertNull(BusRouteDatabase.getRouteById(r.getRid()));
        // Deleting removes the route from the database and from the panel's myRoutes list.
        assertEquals(0, main.recordPanel.myRoutes.stream().filter(b -> b.getRid() == r.getRid()).count());
    }

    @Test
    public void backFromSettingsTheReadoutsAndMyRoutesShowTheNewUnits() {
        route("Line 3");
        MainActivity4 main = launch();
        ListView list = main.findViewById(R.id.lvMyRoutes);
        AppUtils.setDefaultPrefString(main, "pref_distance_unit", "2");   // miles, as Settings leaves it
        // Pausing and resuming makes the screen pick up the changed unit, as it would on returning
        // from Settings.
        controller.pause().resume();
        Location at = new Location("gps");
        at.setSpeed(20);
        at.setAltitude(100);
        // The location goes in twice, under PlanningTest.POSITION and under POSITION + "_ao".
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.obvarex.android.busroutes.showLocation")
                .putExtra(PlanningTest.POSITION, at).putExtra(PlanningTest.POSITION + "_ao", at));
        idle();
        // 20 m/s is 72 km/h, and 72 / 1.609344 ≈ 44.7 mi/h. An altitude of 100 m is shown as about
        // 328 ft.
        assertEquals("44.7mi/h ~328", main.tvSpeed.getText() + " " + main.tvAltitude.getText());
        TextView distance = list.getAdapter().getView(row(list, "Line 3"), null, list).findViewById(R.id.tvDistance);
        // The route's 2200 m divided by 1609.344 gives ≈ 1.37 mi.
        assertEquals("1.37mi", distance.getText().toString());
    }

    @Test
    public void editFromTheActionSheetKeepsNameTimesAndType() {
        BusRouteBean r = route("Line 5");
        MainActivity4 main = launch();
        ListView list = main.findViewById(R.id.lvMyRoutes);
        overflow(list, row(list, "Line 5"));
        sheet(main, 122, s -> {
            s.findViewById(R.id.llEdit).performClick();
            ((EditText) s.findViewById(R.id.etRouteName)).setText("Line 5 express");
            ((Spinner) s.findViewById(R.id.spRouteType)).setSelection(2);
            // Idles so the spinner's selection is applied before confirming. Selection 2 is stored
            // as route type 12.
            idle();
            s.findViewById(R.id.btnConfirm).performClick();
        });
        BusRouteBean edited = BusRouteDatabase.getRouteById(r.getRid());
        assertEquals("Line 5 express", edited.getRouteName());
        // Editing keeps the start time, and the panel's list shows the new name.
        assertEquals(r.getStartTime(), edited.getStartTime());
        assertEquals(12, edited.getRouteType());
        assertEquals("Line 5 express", main.recordPanel.myRoutes.get(row(list, "Line 5 express")).getRouteName());
    }

    @Test
    public void markerSelectionIsKeptAndRestored() {
        // saveMarker returns the new marker's id, which is compared with the saved selection
        // below.
        long a = BusRouteDatabase.saveMarker(new double[]{22.6, 22.6}, new double[]{114.2, 114.2}, "Depot", 0);
        long b = BusRouteDatabase.saveMarker(new double[]{22.7, 22.7}, new double[]{114.3, 114.3}, "Terminus", 2);
        MainActivity4 main = launch();
        main.findViewById(R.id.tvMarkerList).performClick();
        ListView list = main.findViewById(R.id.lvMarkerList);
        click(list, row(list, "Depot"));
        click(list, row(list, "Terminus"));
        assertTrue(markerTitled(main, "Depot") != null && markerTitled(main, "Terminus") != null);
        controller.pause().stop().destroy();
        // The selection is saved on destroy as ids joined by ";". The most recent selection comes
        // first, so Terminus, then Depot.
        assertEquals(b + ";" + a, AppUtils.getPrefString(main, "pref_multi_selection_marker_id_string", ""));

        main = launch();
        // A new screen reads the saved selection back, shows both markers and marks their rows
        // selected.
        assertTrue(markerTitled(main, "Depot") != null && markerTitled(main, "Terminus") != null);
        list = main.findViewById(R.id.lvMarkerList);
        assertTrue(main.recordPanel.markers.get(row(list, "Depot")).getSelected());
        click(list, row(list, "Depot"));
        assertNull(markerTitled(main, "Depot"));
        overflow(list, row(list, "Terminus"));
        // Marker sheets use request code 118 from the list. Renaming here must also rename the
        // marker on the map.
        sheet(main, 118, s -> {
            s.findViewById(R.id.llEdit).performClick();
            ((EditText) s.findViewById(R.id.etName)).setText("Terminal");
            s.findViewById(R.id.btnConfirm).performClick();
        });
        assertTrue(markerTitled(main, "Terminal") != null);
    }

    @Test
    public void tapToMarkSavesTheNamedMarker() {
        MainActivity4 main = launch();
        main.map.clickMapForTest(new LatLng(22.55, 114.15));
        // Tapping the map opens a sheet with request code 106, which asks for the new marker's
        // name.
        Intent asked = sheet(main, 106, s -> {
            ((EditText) s.findViewById(R.id.etName)).setText("Bus stop");
            s.findViewById(R.id.btnConfirm).performClick();
        });
        assertEquals("action_new_markername", asked.getStringExtra("com.obvarex.android.busroutes.intentExtraName_action"));
        MarkerBean saved = main.recordPanel.markers.get(0);
        assertEquals("Bus stop", saved.getTitle());
        // The new marker is first in the panel's list and is already selected.
        assertTrue(saved.getSelected());
        assertEquals(22.55, BusRouteDatabase.getMarkers(0, Long.MAX_VALUE).stream().filter(m -> m.getMid() == saved.getMid()).findFirst().get().getLatitude(), 1e-6);
        // MarkerIdRegistry maps the map marker back to the database id of the saved marker.
        assertEquals(saved.getMid(), MarkerIdRegistry.getMarkerId(markerTitled(main, "Bus stop")));
    }

    @Test
    public void infoWindowRenamesNavigatesAndDeletes() {
        long mid = BusRouteDatabase.saveMarker(new double[]{22.6, 22.6}, new double[]{114.2, 114.2}, "Garage", 0);
        MainActivity4 main = launch();
        ListView list = main.findViewById(R.id.lvMarkerList);
        // Selecting the row puts the marker on the map, so its info window can be clicked.
        click(list, row(list, "Garage"));
        main.map.clickInfoWindowForTest(markerTitled(main, "Garage"));
        sheet(main, 105, s -> {
            s.findViewById(R.id.llEdit).performClick();
            ((EditText) s.findViewById(R.id.etName)).setText("Garage 2");
            s.findViewById(R.id.btnConfirm).performClick();
        });
        assertEquals("Garage 2", BusRouteDatabase.getMarkers(0, Long.MAX_VALUE).stream().filter(m -> m.getMid() == mid).findFirst().get().getTitle());
        Marker shown = markerTitled(main, "Garage 2");

        main.map.clickInfoWindowForTest(shown);
        // Navigate with walking must start an ACTION_VIEW whose URI ends with the marker's
        // latitude and longitude and travelmode=walking.
        sheet(main, 105, clicks(R.id.llNavigate, R.id.ivWalk, R.id.btnConfirm));
        Intent nav = started(main, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(nav.getDataString().endsWith("destination=22.6,114.2&travelmode=walking"));

        main.map.clickInfoWindowForTest(shown);
        // Delete removes the marker from the database and from the map.
        sheet(main, 105, clicks(R.id.llDelete, R.id.btnConfirm));
        assertFalse(BusRouteDatabase.getMarkers(0, Long.MAX_VALUE).stream().anyMatch(m -> m.getMid() == mid));
        assertNull(markerTitled(main, "Garage 2"));
    }

    @Test
    public void exportsTheSelectedMarkersToKml() throws Exception {
        BusRouteDatabase.saveMarker(new double[]{22.6, 22.6}, new double[]{114.2, 114.2}, "A&B", 0);
        BusRouteDatabase.saveMarker(new double[]{22.7, 22.7}, new double[]{114.3, 114.3}, "C", 3);
        MainActivity4 main = launch();
        ListView list = main.findViewById(R.id.lvMarkerList);
        click(list, row(list, "A&B"));
        click(list, row(list, "C"));
        main.findViewById(R.id.btnExportKml).performClick();
        // The toast starts with the number of markers exported. Its text from the first "/" onward
        // is the file's path.
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown.startsWith("2 markers"));
        String text = new String(Files.readAllBytes(new File(shown.substring(shown.indexOf('/'))).toPath()), "UTF-8");
        // Splitting with limit -1 keeps the trailing parts, so the number of parts minus one
        // equals the number of placemarks: 3 - 1 = 2.
        assertEquals(2, text.split("<Placemark>", -1).length - 1);
        // The "&" in the title must be escaped in the file, and coordinates are written longitude
        // first.
        assertTrue(text.contains("<name>A&amp;B</name>"));
        assertTrue(text.contains("<coordinates>114.3,22.7</coordinates>"));
        assertTrue(text.trim().endsWith("</kml>"));

        File dir = new File(KmlWriter.baseDir), moved = new File(dir.getPath() + "0");
        assertTrue(dir.renameTo(moved) && dir.createNewFile()); // a file in the folder's place: the export can't open its file
        main.findViewById(R.id.btnExportKml).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("0 markers"));
        // Restores the folder so later tests and exports find it in place.
        assertTrue(dir.delete() && moved.renameTo(dir));
    }

    @Test
    public void followsTheLocalRouteWithItsMarkers() {
        BusRouteBean r = route("Line 9");
        // Both values are static and set before launch, so the screen starts out following this
        // local route.
        MyApplication.selectedRoute = r;
        MyApplication.recordMode = RouteScope.LOCAL;
        MainActivity4 main = launch();
        // The followed route is drawn by routeOverlay with all three points, and the route's
        // marker is shown.
        assertEquals(3, main.routeOverlay.polyline.getPoints().size());
        assertTrue(markerTitled(main, "Line 9 stop") != null);
    }
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times, sleeping 10 ms and idling each time, which is about 4 seconds.
        // Callbacks from network work get to run on the main looper, and the test fails if the
        // condition never holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String post(String url, String body) throws Exception {
        // Posts the body as JSON and returns the message field of the reply parsed as a
        // ResponseBean. The try block closes the response.
        try (okhttp3.Response reply = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body)).build()).execute()) {
            return JSON.parseObject(reply.body().string(), ResponseBean.class).getMessage();
        }
    }

    @Test
    public void groupRoutesTabDownloadsTheGroupItsRoutesAndADrawnRoute() throws Exception {
        // Builds a 16-hex-digit ANDROID_ID from nanoTime, so the group, member and route name
        // differ on every run.
        String aid = String.format("%016X", System.nanoTime());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, aid);
        // start(0) lets the server pick a free port and returns it.
        String server = "http://127.0.0.1:" + RouteServer.start(0) + "/";
        // commit() writes the server URL synchronously, before the screen reads it on launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_server_url", server).commit();
        String pages = server + "routes.example/br/jspp/";
        GroupBean group = new GroupBean("Night buses", aid.substring(8), "4321", "Ann", aid, 0);
        group.setListMember(new ArrayList<>(Collections.singletonList(new MemberBean(aid, "Ann", ""))));
        // The group upload returns the new group's id, sgid, as its message. The route upload
        // below does the same for srid.
        long sgid = Long.parseLong(post(pages + "uploadGroupBuilding.jsp", JSON.toJSONString(group)));
        BusRouteBean r = route("N" + aid);
        JSONObject shared = new JSONObject();
        shared.put("aid", aid);
        shared.put("rnm", r.getRouteName());
        shared.put("bgt", r.getStartTime());
        shared.put("edt", r.getEndTime());
        shared.put("stl", new JSONArray());
        shared.put("mkl", new JSONArray());
        // Takes the route's points over its own start-to-end window.
        shared.put("pts", BusRouteDatabase.getRoutePointsJson(r.getStartTime(), r.getEndTime(), 0));
        long srid = Long.parseLong(post(pages + "uploadRouteToShare.jsp", shared.toJSONString()));
        // Shares the route with the group. The only parameter is "srid<:>sgid" encrypted with
        // AesEncryptor.
        post(pages + "shareRouteWithGroup.jsp?p=" + AesEncryptor.encrypt("BusRoutes", srid + "<:>" + sgid), "");

        MainActivity4 main = launch();
        main.findViewById(R.id.tvGroupRoutesList).performClick();
        ListView list = main.findViewById(R.id.lvGroupRoutes);
        // Waits until the downloaded group and its one route fill the list and the group spinner.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Night buses", ((Spinner) main.findViewById(R.id.spGroup)).getSelectedItem());
        click(list, 0);
        await(() -> main.map.getPolylinesForTest().size() == 1);
        assertEquals(3, main.map.getPolylinesForTest().get(0).getPoints().size());
        // Clicking the shared route draws it with three points and stores its data locally under
        // srid.
        assertTrue(BusRouteDatabase.hasSharedRouteData(srid));
        overflow(list, 0);
        // Group route sheets use request code 123. Delete empties the group list.
        sheet(main, 123, clicks(R.id.llDelete, R.id.btnConfirm));
        assertEquals(0, list.getAdapter().getCount());
    }
}
