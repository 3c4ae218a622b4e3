/*
 * Writes GPX, KML and KMZ content to external storage or registers it behind content URIs, then
 * runs ImportActivity through importFile. importFile answers the screen's file picker with the URI
 * and polls the status text until the import reports. Results are checked in the status text, in
 * the routes, points and markers read back from BusRouteDatabase, and in extracted photo files.
 * ExportTest also uses importFile; the caller owns the controller, passing it unbuilt and
 * destroying it afterwards (here in tearDown).
 */
package com.obvarex.android.busroutes.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.busroutes.util.TimeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /**
     * T1 lies one day (86400000 ms) after T0, so tests that use one or the other read separate
     * time ranges.
     */
    static final long T0 = TimeFormat.parseTime("2017-06-01T08:00:00.000Z"), T1 = T0 + 86400000;
    private ActivityController<ImportActivity> controller;

    static ImportActivity importFile(ActivityController<ImportActivity> controller, File file) throws Exception {
        // Wraps the file in a file URI, so files on disk and content URIs take the same path.
        return importFile(controller, Uri.fromFile(file));
    }

    /** Picks the file in the import screen and waits until the import has reported. */
    static ImportActivity importFile(ActivityController<ImportActivity> controller, Uri uri) throws Exception {
        // setup starts the activity, which launches the picker at once; the controller must not
        // already be built.
        ImportActivity activity = controller.setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        TextView status = activity.findViewById(R.id.tvImportStatus);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Polls up to 500 rounds, each an idle plus a 10 ms sleep, until the status starts with
        // "Import" or "The file". The caller then asserts on the text.
        for (int i = 0; i < 500 && !status.getText().toString().matches("(Import|The file).*"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    static File write(String name, String text) throws Exception {
        // Files go to the external storage root; FileWriter uses the platform's default charset.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    static BusRouteBean route(String name) {
        // Scans the routes from getRoutesAfter(0) by name; a missing name fails the test with an
        // AssertionError.
        for (BusRouteBean r : BusRouteDatabase.getRoutesAfter(0)) {
            if (r.getRouteName().equals(name)) return r;
        }
        throw new AssertionError("no route " + name);
    }

    @After
    public void tearDown() {
        // The database is opened for the cleanup and closed afterwards, then the controller the
        // test set is destroyed. Every test must assign controller, or this throws.
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        for (String table : new String[]{"tBusRoute", "tPosition", "tMarker"}) {
            BusRouteDatabase.execSql("DELETE FROM " + table); // leave no routes for other tests
        }
        BusRouteDatabase.close();
        controller.destroy();
    }

    @Test
    public void importsGpxWithItsTimesAndWaypoints() throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Line 7</name><trkseg>");
        for (int i = 0; i < 3; i++) {
            // Appending i after "22.5" gives latitudes 22.50, 22.51 and 22.52, one minute apart
            // from T0.
            gpx.append("<trkpt lat=\"22.5").append(i).append("\" lon=\"114.1\"><ele>12</ele><time>")
                    .append(TimeFormat.formatTimestamp(T0 + i * 60000)).append("</time></trkpt>");
        }
        // The waypoint carries both a name and a description.
        gpx.append("</trkseg></trk><wpt lat=\"22.51\" lon=\"114.1\"><time>").append(TimeFormat.formatTimestamp(T0 + 60000))
                .append("</time><name>Stop A</name><desc>shelter</desc></wpt></gpx>");
        ActivityController<MainActivity4> mc = Robolectric.buildActivity(MainActivity4.class).setup();
        mc.get().findViewById(R.id.tvMenu).performClick();
        // Import is reached through the main screen's menu, and the intent that menu starts is the
        // one used to build ImportActivity.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_import, 0);
        controller = Robolectric.buildActivity(ImportActivity.class, shadowOf(mc.get()).getNextStartedActivity());
        // The main screen is paused and stopped as if the import screen covered it; restart and
        // resume below bring it back.
        mc.pause().stop();
        ImportActivity activity = importFile(controller, write("line7.gpx", gpx.toString()));
        mc.restart().resume();   // back on the main screen, its My routes tab has the route
        ListView myRoutes = mc.get().findViewById(R.id.lvMyRoutes);
        boolean listed = false;
        for (int i = 0; i < myRoutes.getAdapter().getCount(); i++) listed |= "Line 7".equals(((BusRouteBean) myRoutes.getAdapter().getItem(i)).getRouteName());
        assertTrue(listed);
        mc.pause().stop().destroy();

        assertTrue(((TextView) activity.findViewById(R.id.tvImportStatus)).getText().toString().endsWith("with 3 points"));
        BusRouteBean route = route("Line 7");
        // The route starts at the time of its first track point.
        assertEquals(T0, route.getStartTime());
        List<LocationBean> points = BusRouteDatabase.getLocationBeans(T0, T0 + 120000);
        assertEquals(3, points.size());
        // The third point is two minutes after T0, taken from the track times.
        assertEquals(T0 + 120000, points.get(2).getLocationTime());
        List<MarkerBean> markers = BusRouteDatabase.getMarkers(T0, T0 + 120000);
        assertEquals(1, markers.size());
        // The marker title joins name and description as "name(description)".
        assertEquals("Stop A(shelter)", markers.get(0).getTitle());
        assertTrue(MyApplication.myRoutesNeedRefresh);
    }

    @Test
    public void importsKmzWithItsMarkersAndPhotos() throws Exception {
        String when = TimeFormat.formatTimestamp(T1), when2 = TimeFormat.formatTimestamp(T1 + 60000);
        // The document name is escaped as "&amp;" and must be read back as "Ferry & bus".
        // Coordinates are written longitude first, and the second track point has altitude
        // -9999.0.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\" "
                + "xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document><name>Ferry &amp; bus</name>"
                + "<Folder><name>Markers</name><Placemark><name>Pier</name><TimeStamp><when>" + when2 + "</when></TimeStamp>"
                + "<styleUrl>#waypoint</styleUrl><ExtendedData><Data name=\"color\"><value>3</value></Data></ExtendedData>"
                + "<Point><coordinates>114.2,22.3</coordinates></Point></Placemark></Folder>"
                + "<Folder><name>Tracks</name><Placemark id=\"tour\"><name>Ferry</name><gx:MultiTrack><gx:Track>"
                + "<when>" + when + "</when><when>" + when2 + "</when>"
                + "<gx:coord>114.2 22.3 5.0</gx:coord><gx:coord>114.21 22.31 -9999.0</gx:coord>"
                + "</gx:Track></gx:MultiTrack></Placemark></Folder></Document></kml>";
        File kmz = new File(Environment.getExternalStorageDirectory(), "ferry.kmz");
        // The archive holds doc.kml and one three-byte image under images/.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("images/IMG_1.jpg"));
            zip.write(new byte[]{1, 2, 3});
        }
        controller = Robolectric.buildActivity(ImportActivity.class);
        ImportActivity activity = importFile(controller, kmz);

        // The file holds two track points and one marker, the numbers the expected hint is
        // formatted with.
        assertEquals(activity.getString(R.string.kmz_import_hint, "Ferry & bus", 2, 1),
                ((TextView) activity.findViewById(R.id.tvImportStatus)).getText().toString());
        BusRouteBean route = route("Ferry & bus");
        assertEquals(T1 + 60000, route.getEndTime());
        List<LocationBean> points = BusRouteDatabase.getLocationBeans(T1, T1 + 60000);
        assertEquals(22.31, points.get(1).getLatitude(), 1e-5);
        // The -9999 altitude is stored unchanged.
        assertEquals(-9999, points.get(1).getAltitude(), 0);
        // The upper bound is one millisecond past the marker's time, so the marker falls inside
        // whether the bound is inclusive or exclusive.
        List<MarkerBean> markers = BusRouteDatabase.getMarkers(T1, T1 + 60001);
        assertEquals("Pier", markers.get(0).getTitle());
        assertEquals(3, markers.get(0).getColor());
        // The image entry must be extracted under busroutes/images in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "busroutes/images/IMG_1.jpg").exists());
    }

    @Test
    public void importsAFileOfAnotherAppThroughItsContentUri() throws Exception {
        String when = TimeFormat.formatTimestamp(T1), when2 = TimeFormat.formatTimestamp(T1 + 60000);
        Uri gpx = Uri.parse("content://com.example.files/docs/line8.gpx"), kml = Uri.parse("content://com.example.files/docs/line9.kml");
        // Robolectric's content resolver returns these streams when the URIs are opened, so no
        // files are involved. The GPX has no XML header or namespace, and the KML declares only
        // the gx namespace.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(gpx, new ByteArrayInputStream(("<gpx><trk>"
                + "<name>Line 8</name><trkseg><trkpt lat=\"22.5\" lon=\"114.1\"><time>" + when + "</time></trkpt></trkseg></trk></gpx>").getBytes("UTF-8")));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(kml, new ByteArrayInputStream(("<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<Document><name>Line 9</name><Placemark><gx:Track><when>" + when2 + "</when><gx:coord>114.1 22.6 5.0</gx:coord></gx:Track></Placemark></Document></kml>").getBytes("UTF-8")));
        controller = Robolectric.buildActivity(ImportActivity.class);
        ImportActivity activity = importFile(controller, gpx);
        assertEquals(activity.getString(R.string.gpx_import_hint, "Line 8", 1), ((TextView) activity.findViewById(R.id.tvImportStatus)).getText().toString());
        // The first controller is destroyed here, since tearDown only destroys the last one
        // assigned.
        controller.destroy();
        controller = Robolectric.buildActivity(ImportActivity.class);
        activity = importFile(controller, kml);
        // The KML import reports with the same gpx_import_hint string.
        assertEquals(activity.getString(R.string.gpx_import_hint, "Line 9", 1), ((TextView) activity.findViewById(R.id.tvImportStatus)).getText().toString());
    }

    @Test
    public void badGpxReportsTheError() throws Exception {
        controller = Robolectric.buildActivity(ImportActivity.class);
        // The text ends inside an attribute with a non-numeric latitude, so the import must fail.
        ImportActivity activity = importFile(controller, write("bad.gpx", "<gpx><trk><trkpt lat=\"x\""));
        assertTrue(((TextView) activity.findViewById(R.id.tvImportStatus)).getText().toString()
                .startsWith(activity.getString(R.string.gpx_import_error)));
    }
}
