/*
 * Runs SyncAndRestoreActivity end to end under Robolectric and checks what each backup or restore
 * leaves behind. saveRoute seeds routes into the static BusRouteDatabase, and run takes one fresh
 * screen through a full job and returns its final progress text. The tests then inspect the files
 * under the app's drive/busRoutes folder, the PREFS_BEGINTIME_LAST_ROUTE_SYNCED preference and the
 * rows read back. The steps inside each test must stay in their order, because every run starts
 * from the files, preference and rows the previous run left.
 */
package com.obvarex.android.busroutes.io.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MediaStoreFake;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncAndRestoreActivityTest {
    static final long T0 = 1551427200000L; // 2019-03-01 08:00 UTC

    /** Saves a route of three points a minute apart. */
    static long saveRoute(String name, long start) {
        long rid = BusRouteDatabase.saveRoute(new String[]{name, "", ""}, start);
        // The points fall at start, start + 60000 and start + 120000, and each is 0.001 further
        // north, so a restored route's third point reads 22.5 + 2 × 0.001 = 22.502.
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setLatitude(22.5 + i * 0.001);
            l.setLongitude(114.1);
            l.setTime(start + i * 60000);
            BusRouteDatabase.savePosition(l, l);
        }
        // Ends the route at start + 120000 with a duration of 120000, so the window from start to
        // end covers all three points just saved.
        BusRouteDatabase.updateRouteStats(rid, start + 120000, 120000, 222, 6.7f, 0, 0, 0, 0);
        return rid;
    }

    /** Runs a backup or restore in a new screen, signing in when asked, and returns its last message. */
    static String run(int mode, boolean photos) throws Exception {
        // setup() takes the screen through create, start and resume, so its views exist before any
        // click.
        ActivityController<SyncAndRestoreActivity> c = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup();
        SyncAndRestoreActivity activity = c.get();
        // A fresh screen always shows the Wi-Fi hint first, and the test passes it with
        // btnContinue before choosing the mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llWifiHint).getVisibility());
        activity.findViewById(R.id.btnContinue).performClick();
        activity.findViewById(mode).performClick();
        // performClick toggles the checkbox, so this relies on photos being unchecked in a new
        // screen.
        if (photos) activity.findViewById(R.id.cbxPhotoTogether).performClick();
        activity.findViewById(R.id.btnConfirm).performClick();
        // While a job runs, both mode buttons are disabled. The assert at the end of run checks
        // that they come back.
        assertFalse(activity.findViewById(R.id.rbSync).isEnabled() || activity.findViewById(R.id.rbRestore).isEnabled());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // If the screen asked for sign-in through startActivityForResult, the test answers
        // RESULT_OK and echoes the request's own extras as the result data.
        if (signIn != null) {
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtras(signIn.intent));
        }
        TextView progress = activity.findViewById(R.id.tvProgress1);
        // Polls at most 500 times, idling the main looper and sleeping 10 ms each time, which is
        // roughly 5 seconds. This gives background work time to post its completion, which
        // re-enables btnConfirm.
        for (int i = 0; i < 500 && !activity.findViewById(R.id.btnConfirm).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.findViewById(R.id.btnConfirm).isEnabled() && activity.findViewById(mode).isEnabled()); // every run ends ready for another
        String message = progress.getText().toString();
        // For a restore, the test appends "|" and the restoreCount extra. It appends -1 when there
        // is no result intent or the extra is missing. For example, one restored route gives
        // "...|1".
        if (mode == R.id.rbRestore) {
            Intent result = shadowOf(activity).getResultIntent();
            message += "|" + (result == null ? -1 : result.getIntExtra("com.obvarex.android.busroutes.restoreCount", -1));
        }
        // Destroys the screen so the next run starts from a new instance.
        c.pause().stop().destroy();
        return message;
    }

    /** The live threads of executors made with the default thread factory. */
    static long poolThreads() {
        // Executors' default thread factory names its threads "pool-N-thread-M", so this counts
        // only executor threads. The count is compared before and after a backup.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Before
    public void setUp() {
        // Opens the shared database against the Robolectric application before every test.
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        BusRouteDatabase.execSql("DELETE FROM tBusRoute"); // the database outlives a test
        BusRouteDatabase.execSql("DELETE FROM tPosition");
    }

    @After
    public void tearDown() {
        // Also empties tMarker, which setUp leaves alone.
        for (String table : new String[]{"tBusRoute", "tPosition", "tMarker"}) {
            BusRouteDatabase.execSql("DELETE FROM " + table); // leave no routes for other tests
        }
        BusRouteDatabase.close();
    }

    @Test
    public void backupUploadsTheNewRoutesOnce() throws Exception {
        saveRoute("Line 1", T0);
        saveRoute("Line 2", T0 + 3600000);
        // Opening the menu's action_sync entry must start SyncAndRestoreActivity for a result with
        // request code 114. Class name and code are compared as one string, so a mismatch shows
        // both.
        ActivityController<MainActivity4> mc = Robolectric.buildActivity(MainActivity4.class).setup();
        MainActivity4 main = mc.get();
        main.findViewById(R.id.tvMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sync, 0);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SyncAndRestoreActivity.class.getName() + "/114", opened.intent.getComponent().getClassName() + "/" + opened.requestCode);
        mc.pause().stop().destroy();
        // The screen is built but not set up. It serves only as a Context for strings and
        // preferences.
        SyncAndRestoreActivity a = Robolectric.buildActivity(SyncAndRestoreActivity.class).get();

        assertEquals(a.getString(R.string.sync_success, 2), run(R.id.rbSync, false));
        String[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/busRoutes").list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].startsWith("Line 1_") && files[0].endsWith(".kml"));
        // The database records the uploaded file as "DriveId:busRoutes/" plus its file name.
        assertTrue(BusRouteDatabase.routeExistsByDriveId("DriveId:busRoutes/" + files[0]));
        assertEquals(T0 + 3600000, AppUtils.getPrefLong(a, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0));
        assertEquals(a.getString(R.string.no_tracks_to_sync), run(R.id.rbSync, false));

        saveRoute("Line 5", T0 + 7200000); // two photos of the same name in two folders: the archive cannot hold both
        MediaStoreFake.install();
        for (String dir : new String[]{"a", "b"}) {
            File folder = new File(a.getFilesDir(), dir);
            folder.mkdir();
            MediaStoreFake.addPhoto(folder, T0 + 7260000);
        }
        assertEquals("Error creating the file!", run(R.id.rbSync, true));
        assertEquals(2, new File(a.getFilesDir(), "drive/busRoutes").list().length);
        assertEquals(T0 + 3600000, AppUtils.getPrefLong(a, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0));
        MediaStoreFake.install(); // a photo that the store lists but whose file is gone
        new File(MediaStoreFake.addPhoto(a.getFilesDir(), T0 + 7270000)).delete();
        // One photo whose file is gone fails the whole run, and the preference still does not
        // move.
        assertEquals("Error creating the file!", run(R.id.rbSync, true));
        assertEquals(T0 + 3600000, AppUtils.getPrefLong(a, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0));
        saveRoute("M1/M2", T0 + 10800000); // the stand-in Drive cannot make this file
        assertEquals("Error creating the file!", run(R.id.rbSync, false));
        assertEquals(T0 + 7200000, AppUtils.getPrefLong(a, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0));
    }

    @Test
    public void restoreReadsBackOnlyTheMissingRoutes() throws Exception {
        long rid = saveRoute("Line 3", T0 + 86400000);
        long rid4 = saveRoute("Line 4", T0 + 90000000);
        SyncAndRestoreActivity a = Robolectric.buildActivity(SyncAndRestoreActivity.class).get();
        // Baseline of executor threads that are already alive before this test's backup.
        long pools = poolThreads();
        assertEquals(a.getString(R.string.sync_success, 2), run(R.id.rbSync, true));
        // Waits up to about one second for the archive threads to end before comparing.
        for (int i = 0; i < 100 && poolThreads() > pools; i++) Thread.sleep(10);
        assertEquals(pools, poolThreads()); // no archive thread outlives its route
        BusRouteDatabase.deleteRoute(rid);
        BusRouteDatabase.execSql("delete from tPosition where positionTime<" + (T0 + 90000000));
        ActivityController<MainActivity4> mc = Robolectric.buildActivity(MainActivity4.class).setup();
        mc.get().findViewById(R.id.tvMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sync, 0);
        // Keeps the intent the main screen opened sync with, so the sync result can be delivered
        // back to it.
        Intent opened = shadowOf(mc.get()).getNextStartedActivityForResult().intent;

        assertEquals(a.getString(R.string.restore_success, 1) + "|1", run(R.id.rbRestore, false));
        shadowOf(mc.get()).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("com.obvarex.android.busroutes.restoreCount", 1));
        ListView myRoutes = mc.get().findViewById(R.id.lvMyRoutes);   // the main screen lists the route restored
        assertEquals(2, myRoutes.getAdapter().getCount());
        mc.pause().stop().destroy();
        List<LocationBean> points = BusRouteDatabase.getLocationBeans(T0 + 86400000, T0 + 86520000);
        assertEquals(3, points.size());
        assertEquals(22.502, points.get(2).getLatitude(), 1e-5);
        assertEquals("Line 3", BusRouteDatabase.getRoutesAfter(T0 + 86400000 - 1).get(1).getRouteName());

        File cut = new File(a.getFilesDir(), "drive/busRoutes").listFiles((d, n) -> n.startsWith("Line 4_"))[0];
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), 200)); // a file cut short
        BusRouteDatabase.deleteRoute(rid4);
        assertEquals("Unable to read contents|-1", run(R.id.rbRestore, false));
    }
}
