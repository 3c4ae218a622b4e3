/*
 * Drives recording end to end under Robolectric: clicks on MainActivity4 queue service starts that
 * runServiceCommands hands to one GPL instance, fix pushes locations through the shadow
 * LocationManager, and answer builds, fills and answers the screens main starts for a result. The
 * tests then check the effects in BusRouteDatabase, the preferences, and the screen's track,
 * chart, notification and speech. Each test releases the test database before and after, and
 * tearDown destroys the activity and any service that was built.
 */
package com.obvarex.android.busroutes.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ZoomControls;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.GPL;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.TestDatabase;
import com.obvarex.android.busroutes.bean.BusRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** Recording from the main screen; GPL gets the start commands the screen sends and the fixes given to the GPS provider. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private ActivityController<MainActivity4> screen;
    private ServiceController<GPL> service;
    private MainActivity4 main;
    /**
     * Built from the first start command and then reused, so every later command reaches the same
     * running instance, as with a real started service.
     */
    private GPL gpl;
    private long t0;
    /**
     * Counts fixes so that each gets an elapsed-realtime 2 s after the previous one (2 s, 4 s, 6 s
     * and so on), whatever its seconds argument.
     */
    private int fixCount;

    @Before
    public void setUp() throws Exception {
        TestDatabase.release();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(MainActivity4.class).setup();
        main = screen.get();
        ShadowLooper.idleMainLooper();
        t0 = System.currentTimeMillis();
    }

    @After
    public void tearDown() throws Exception {  // both close the database they opened
        screen.pause().stop().destroy();
        if (service != null) service.destroy();
        TestDatabase.release();
    }

    /** Clicks a main-screen button and runs the start commands it sent to GPL. */
    private void click(int id) {
        main.findViewById(id).performClick();
        runServiceCommands();
    }

    private void runServiceCommands() {
        Intent command;
        // Loops until the queue is empty, since one click or result can start the service more
        // than once.
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (gpl == null) gpl = (service = Robolectric.buildService(GPL.class, command).create()).get();
            // onStartCommand is called by hand with flags 0 and start id 1, because Robolectric
            // only queues startService intents and doesn't run them.
            gpl.onStartCommand(command, 0, 1);
        }
    }

    /** A GPS fix `north` metres north of the first, `seconds` after the test began; spaced beyond the 1 s interval asked for. */
    private void fix(double north, int seconds, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111,200 m per degree of latitude, so north = 60 puts the fix at about 48.00054;
        // longitude stays 11.0, so the fixes line up due north.
        location.setLatitude(48.0 + north / 111200.0);
        location.setLongitude(11.0);
        location.setSpeed(speed);
        location.setAltitude(500);
        location.setTime(t0 + seconds * 1000L);
        location.setElapsedRealtimeNanos(++fixCount * 2000000000L);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the registered listeners; idling then runs the work
        // they posted to the main looper.
        shadowOf(manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private int savedFixes() {
        return BusRouteDatabase.getLocations(main.recordStartTime, 0L).size();
    }

    @Test
    public void startSavesFixesFarEnoughApartAndDrawsTheTrack() {
        click(R.id.btnRecord);
        assertTrue(AppUtils.getPrefLong(main, "ROUTE_BEGIN_TIME", 0L) > 0L);
        fix(0, 1, 5f);  // the first fix only starts the measuring
        fix(3, 2, 5f);  // under the default 5 m: dropped
        // 10 m/s × 3.6 gives the 36 km/h maximum checked below; the 5 m/s fixes alone would give
        // only 18.
        fix(60, 3, 10f);
        assertEquals(1, savedFixes());
        // The 0.5 m tolerance allows for the 111,200 m-per-degree approximation used in fix.
        assertEquals(60f, AppUtils.getPrefFloat(main, "ROUTE_DISTANCE", 0f), 0.5f);
        assertEquals(36f, AppUtils.getPrefFloat(main, "MAX_SPEED", 0f), 0.01f);
        assertEquals(2, main.currentRoute.polyline.getPoints().size());
    }

    @Test
    public void pauseAddsNoFixes() {
        click(R.id.btnRecord);
        fix(0, 1, 5f);
        fix(60, 2, 5f);
        click(R.id.btnPause);
        fix(120, 3, 5f);
        fix(180, 4, 5f);
        // The fixes at 120 m and 180 m came while paused, so the saved count, the distance and the
        // track are all unchanged.
        assertEquals(1, savedFixes());
        assertEquals(60f, AppUtils.getPrefFloat(main, "ROUTE_DISTANCE", 0f), 0.5f);
        assertEquals(2, main.currentRoute.polyline.getPoints().size());
        click(R.id.btnPause);  // resume: measuring starts again from the next fix
        fix(240, 5, 5f);
        fix(300, 6, 5f);
        assertEquals(2, savedFixes());
        // After the resume only the 240 to 300 m leg is added: 60 + 60 = 120, and the gap from 60
        // to 240 m is never counted.
        assertEquals(120f, AppUtils.getPrefFloat(main, "ROUTE_DISTANCE", 0f), 0.5f);
    }

    /** Runs the screen main started for a result, with `input` filling it, and hands its result back. */
    private Activity answer(Class<? extends Activity> screen, int button, String... input) {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        // input holds pairs of a view id (as a string) and its text; a trailing odd element is
        // ignored by the i + 1 < length test.
        for (int i = 0; i + 1 < input.length; i += 2) {
            ((EditText) activity.findViewById(Integer.parseInt(input[i]))).setText(input[i + 1]);
        }
        activity.findViewById(button).performClick();
        // The started screen's result code and data are handed back to main by hand, then the
        // service commands main sends in response are run.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        runServiceCommands();
        return activity;
    }

    @Test
    public void stopSavesTheRouteStatsAndTheNameOrDropsIt() {
        click(R.id.btnRecord);
        long begin = main.recordStartTime;
        fix(0, 1, 5f);
        fix(60, 2, 10f);
        click(R.id.btnRecord);
        // The -1 default shows that the key was written back as 0 on stop, not merely left absent.
        assertEquals(0L, AppUtils.getPrefLong(main, "ROUTE_BEGIN_TIME", -1L));
        BusRouteBean route = BusRouteDatabase.getRouteById(main.recordRouteId);
        assertEquals(begin, route.getStartTime());
        // Duration is end minus start, and the average speed is recomputed from the route's own
        // distance and duration, so the check holds however long the test's clock took.
        assertEquals(route.getEndTime() - begin, route.getDuration());
        assertEquals(60f, route.getDistance(), 0.5f);
        assertEquals(36f, route.getMaxSpeed(), 0.01f);
        assertEquals(3600f * route.getDistance() / route.getDuration(), route.getAverageSpeed(), 0.01f);
        answer(SaveRouteInfoActivity.class, R.id.btnSave, "" + R.id.etRouteName, "Line 5", "" + R.id.etRouteDesc, "Depot");
        route = BusRouteDatabase.getRouteById(main.recordRouteId);
        assertEquals("Line 5", route.getRouteName());
        assertEquals("Depot", route.getRouteDesc());
        assertTrue(route.getRouteType() >= 10);

        click(R.id.btnRecord);
        click(R.id.btnRecord);
        // A start and stop with no fixes, then Discard on the save screen, deletes the route row.
        answer(SaveRouteInfoActivity.class, R.id.btnDiscard);
        assertNull(BusRouteDatabase.getRouteById(main.recordRouteId));

        AppUtils.setDefaultPrefBoolean(main, "pref_auto_save_route_when_stopped", true);  // kept without asking
        click(R.id.btnRecord);
        click(R.id.btnRecord);
        // With the auto-save preference on, stop starts no save screen and the route becomes the
        // most recent one.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.recordRouteId, BusRouteDatabase.getRecentRoutes(1).get(0).getRid());
    }

    @Test
    public void stationsAreSavedWithTheRoute() {
        click(R.id.btnRecord);
        fix(0, 1, 5f);
        main.findViewById(R.id.btnStation).performClick();
        // The first station records 12 boarding, plus the route name, driver, licence and the
        // description read back later.
        answer(BusStationActivity.class, R.id.btnConfirm, "" + R.id.etUp, "12", "" + R.id.etRouteName, "Line 7",
                "" + R.id.etDriverName, "Ann", "" + R.id.etBusLicense, "B-123", "" + R.id.etDesc1, "Karlsplatz");
        fix(60, 2, 5f);
        fix(120, 3, 5f);
        BusRouteDatabase.computeRouteStats(main.recordRouteId);   // the route being recorded has no end time yet
        assertTrue(BusRouteDatabase.getRouteById(main.recordRouteId).getAverageSpeed() > 0);
        main.findViewById(R.id.btnStation).performClick();
        answer(BusStationActivity.class, R.id.btnConfirm, "" + R.id.etUp, "3", "" + R.id.etDown, "5");
        main.findViewById(R.id.btnRecord).performClick();  // stop asks for the terminal station first
        answer(BusStationActivity.class, R.id.btnConfirm, "" + R.id.etDown, "10");
        BusRouteBean route = BusRouteDatabase.getRouteById(main.recordRouteId);
        assertEquals("Line 7", route.getRouteName());
        // Up is 12 + 3 = 15 and down is 5 + 10 = 15, from the three stations: the start, the
        // middle one and the terminal one.
        assertEquals(15, route.getUp());
        assertEquals(15, route.getDown());
        assertEquals(3, route.getStationNumber());
        assertEquals("Karlsplatz", BusRouteDatabase.getStations(route.getStartTime(), route.getEndTime()).get(0).getDescription());
        answer(SaveRouteInfoActivity.class, R.id.btnBack);
        assertEquals("Line 7", BusRouteDatabase.getRouteById(main.recordRouteId).getRouteName());

        click(R.id.btnRecord);  // the driver is offered again at the next starting station
        main.findViewById(R.id.btnStation).performClick();
        Activity next = answer(BusStationActivity.class, R.id.btnCancel);
        assertEquals("Ann", ((EditText) next.findViewById(R.id.etDriverName)).getText().toString());
    }

    @Test
    public void aMainScreenMadeAgainGoesOnWithTheRouteBeingRecorded() {
        click(R.id.btnRecord);
        main.findViewById(R.id.btnStation).performClick();
        answer(BusStationActivity.class, R.id.btnConfirm, "" + R.id.etRouteName, "Line 7", "" + R.id.etDriverName, "Ann");
        long rid = main.recordRouteId;
        // GPL is not destroyed here, so it keeps running while a new activity is built.
        screen.pause().stop().destroy();   // Back, then the app is opened again while GPL records
        screen = Robolectric.buildActivity(MainActivity4.class).setup();
        main = screen.get();
        main.findViewById(R.id.btnRecord).performClick();   // stop asks for the terminal station of the same route
        answer(BusStationActivity.class, R.id.btnConfirm, "" + R.id.etDown, "4");
        // The new screen picks up the route id GPL is recording, and the stop gives that route an
        // end time.
        assertEquals(rid, main.recordRouteId);
        assertTrue(BusRouteDatabase.getRouteById(rid).getEndTime() > 0);
    }

    private String notificationText() {
        // Reads GPL's last foreground notification, so it needs a click that has already built the
        // service.
        return shadowOf(gpl).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationShowsTheState() {
        click(R.id.btnRecord);
        assertEquals(main.getString(R.string.notification_content_recording), notificationText());
        click(R.id.btnPause);
        assertEquals(main.getString(R.string.notification_content_locating), notificationText());
        AppUtils.setPrefLong(main, "pref_live_broadcast_begin_time", t0);
        click(R.id.btnPause);
        assertEquals(main.getString(R.string.notification_content_recording_live), notificationText());
    }

    @Test
    public void voiceSpeaksAtTheChosenFrequency() {
        AppUtils.setDefaultPrefString(main, "pref_voice_frequency", "1");  // every minute
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        click(R.id.btnRecord);
        fix(0, 1, 5f);
        // At 30 s less than the chosen minute has passed, so nothing has been spoken; the fix at
        // 70 s crosses it.
        fix(150.5, 30, 5f);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        fix(300.5, 70, 5f);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is invoked by hand with SUCCESS before the spoken text is read; the assertion
        // message is that text, so a failure shows what was said.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().contains("Distance 300m"));
    }

    @Test
    public void chartShowsTheTripWithZoom() {
        View chart = main.findViewById(R.id.llChart);
        assertEquals(View.GONE, chart.getVisibility());
        click(R.id.btnRecord);
        fix(0, 1, 5f);
        // Two fixes give two chart points; the chart is hidden before recording and hidden again
        // after stop.
        fix(60, 3, 10f);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(2, main.tripChart.chartView.chartData.size());
        ZoomControls zoom = (ZoomControls) main.findViewById(R.id.chart_zoom_controls);
        zoom.getChildAt(1).performClick();  // zoom in
        assertEquals(2, main.tripChart.chartView.zoomLevel);
        click(R.id.btnRecord);
        assertEquals(View.GONE, chart.getVisibility());
    }
}
