/*
 * Stores one route with three track points a minute apart and one marker, opens
 * RoutePhotoActivity2 on it and exports through the menu. pick answers the action sheet with a
 * file type and a destination, and await polls the progress bar and message until the export
 * reports. Files exported to the phone are read back as text or as a zip, then imported again
 * through ImportActivityTest.importFile to compare their points. Drive exports are checked in the
 * app's files directory and in the database. Route data is wiped before and after each test, since
 * the database outlives a test.
 */
package com.obvarex.android.busroutes.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MediaStoreFake;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.bean.LocationBean;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;

/** Exports from the route detail screen, to the phone and to Google Drive, and reads the files back. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * 300000 ms (five minutes) before now; every point, marker and stats time below is an offset
     * from it.
     */
    private final long start = System.currentTimeMillis() - 300000;
    private ActivityController<RoutePhotoActivity2> controller;
    private RoutePhotoActivity2 screen;
    private long rid;

    @Before
    public void setUp() {
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tPosition"); // the database outlives a test
        BusRouteDatabase.execSql("DELETE FROM tMarker");
        rid = BusRouteDatabase.saveRoute(new String[]{"Line 9", "", ""}, start);
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            // Points fall at start, +1 min and +2 min. Latitude rises by 0.001 each time and
            // altitude goes 30, 31, 32, so re-imported values can be compared one by one.
            l.setLatitude(22.512345 + i * 0.001);
            l.setLongitude(114.054321);
            l.setAltitude(30 + i);
            l.setTime(start + i * 60000);
            BusRouteDatabase.savePosition(l, l);
        }
        BusRouteDatabase.saveMarker(new double[]{22.5, 22.5}, new double[]{114.1, 114.1}, "Depot", 2);
        // The route ends 360000 ms (six minutes) after start, which covers all three points.
        BusRouteDatabase.updateRouteStats(rid, start + 360000, 360000, 222, 2.2f, 0, 0, 0, 0);
        // Set before the screen is built, so the route is in place when the activity starts.
        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(rid);
        controller = Robolectric.buildActivity(RoutePhotoActivity2.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The screen is shut down before the tables are emptied and the database is closed.
        controller.pause().stop().destroy();
        for (String table : new String[]{"tBusRoute", "tPosition", "tMarker"}) {
            BusRouteDatabase.execSql("DELETE FROM " + table); // leave no routes for other tests
        }
        BusRouteDatabase.close();
    }

    /** Picks export in the menu and answers the action sheet. */
    private void pick(String type, String to) {
        shadowOf(screen).clickMenuItem(R.id.miExport);
        ShadowActivity.IntentForResult sheet = shadowOf(screen).getNextStartedActivityForResult();
        // The sheet's result carries the result code 8 and two extras: a type such as "GPX" and a
        // destination such as "PHONE".
        shadowOf(screen).receiveResult(sheet.intent, 8, new Intent()
                .putExtra("com.obvarex.android.busroutes.exportType", type)
                .putExtra("com.obvarex.android.busroutes.exportTo", to));
    }

    /** Exports and waits until the progress is complete. */
    private String export(String type, String to) throws Exception {
        pick(type, to);
        return await(type);
    }

    private String await(String type) throws Exception {
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        TextView text = screen.findViewById(R.id.tvProgressMessage);
        // The loop ends once the bar is determinate and the message ends in a dot and the
        // lowercased type, optionally followed by "\nFinished---", "\n Finished---" or "\nDone.".
        // (?s) lets .* cross newlines. After 500 rounds the loop stops anyway and the assertions
        // decide.
        for (int i = 0; i < 500 && (bar.isIndeterminate()
                || !text.getText().toString().matches("(?s).*\\." + type.toLowerCase() + "(\n ?Finished---|\nDone\\.)?")); i++) {
            // idleFor moves the main looper's clock 100 ms forward so delayed posts run; the short
            // real sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(100, bar.getProgress());
        String message = text.getText().toString();
        screen.findViewById(R.id.flProgress).performClick(); // a tap on the finished progress closes it
        // For phone exports the message's first line is the exported file's path, which callers
        // split off.
        return message;
    }

    private static File file(String dir, String ext) {
        // Exactly one file must start with the route name and an underscore and end with the
        // extension.
        File[] files = new File(dir).listFiles((d, n) -> n.startsWith("Line 9_") && n.endsWith(ext));
        assertEquals(1, files.length);
        return files[0];
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void exportsToThePhoneAndImportsBackTheSamePoints() throws Exception {
        List<LocationBean> before = BusRouteDatabase.getLocationBeans(start, start + 360000);
        File gpxFile = new File(export("GPX", "PHONE").split("\n")[0]);
        String gpx = text(gpxFile);
        // Splitting on the tag yields one more piece than there are tags, so length - 1 counts the
        // track points.
        assertEquals(3, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<wpt lat=\"22.5\" lon=\"114.1\">") && gpx.contains("<name>Depot</name>"));

        File kmlFile = new File(export("KML", "PHONE").split("\n")[0]);
        String kml = text(kmlFile);
        assertEquals(3, kml.split("<gx:coord>").length - 1);
        assertTrue(kml.contains("<name>Depot</name>"));

        try (ZipFile kmz = new ZipFile(export("KMZ", "PHONE").split("\n")[0])) {
            assertTrue(new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), "UTF-8").contains("<name>Depot</name>"));
        }

        for (File file : new File[]{gpxFile, kmlFile}) {
            // Stored points are removed so that the import is their only source before the
            // comparison.
            BusRouteDatabase.execSql("DELETE FROM tPosition");
            ActivityController<ImportActivity> c = Robolectric.buildActivity(ImportActivity.class);
            // c is passed unbuilt because importFile runs setup itself; this loop destroys it.
            ImportActivityTest.importFile(c, file);
            c.destroy();
            List<LocationBean> after = BusRouteDatabase.getLocationBeans(start, start + 360000);
            assertEquals(file.getName(), before.size(), after.size());
            for (int i = 0; i < before.size(); i++) {
                assertEquals(before.get(i).getLocationTime(), after.get(i).getLocationTime());
                // Times must match exactly, coordinates to within 1e-5 degrees and altitude to
                // within 0.1.
                assertEquals(before.get(i).getLatitude(), after.get(i).getLatitude(), 1e-5);
                assertEquals(before.get(i).getLongitude(), after.get(i).getLongitude(), 1e-5);
                assertEquals(before.get(i).getAltitude(), after.get(i).getAltitude(), 0.1);
            }
        }

        assertTrue(kmlFile.delete() && kmlFile.mkdir()); // a folder in the file's place: the export can't open its file
        // The failed export still brings the progress to completion, ending with "Finished---",
        // and shows the can_not_build_gpx toast.
        assertTrue(export("KML", "PHONE").endsWith("Finished---"));
        assertEquals(screen.getString(R.string.can_not_build_gpx), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsToGoogleDriveAfterSigningIn() throws Exception {
        pick("KMZ", "GOOGLEDRIVE");
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        if (signIn != null) { // not signed in yet (the account outlives a test): sign in, then export again
            assertEquals(191, signIn.requestCode);
            // The sign-in screen is run on its own intent before export is picked once more.
            Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup();
            pick("KMZ", "GOOGLEDRIVE");
        }
        await("kmz");
        // The upload lands under drive/busRoutes in the app's files directory, where exactly one
        // kmz is expected.
        File uploaded = file(RuntimeEnvironment.getApplication().getFilesDir() + "/drive/busRoutes", ".kmz");
        // The route is recorded with a Drive id built from the folder and the uploaded file's
        // name.
        assertTrue(BusRouteDatabase.routeExistsByDriveId("DriveId:busRoutes/" + uploaded.getName()));

        MediaStoreFake.install(); // two photos of the same name in two folders: the archive cannot hold both
        for (String dir : new String[]{"a", "b"}) {
            File folder = new File(screen.getFilesDir(), dir);
            folder.mkdir();
            // Both photos are dated one minute after start, inside the route's time span.
            MediaStoreFake.addPhoto(folder, start + 60000);
        }
        pick("KMZ", "GOOGLEDRIVE");
        // Both failing cases end with the same fixed message.
        assertEquals("Error while trying to create the file on Google Drive/mytracks/---", await("kmz"));
        MediaStoreFake.install(); // a photo that the store lists but whose file is gone
        new File(MediaStoreFake.addPhoto(screen.getFilesDir(), start + 60000)).delete();
        pick("KMZ", "GOOGLEDRIVE");
        assertEquals("Error while trying to create the file on Google Drive/mytracks/---", await("kmz"));
    }
}
