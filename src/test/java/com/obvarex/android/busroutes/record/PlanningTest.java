/*
 * Drives route planning under Robolectric: planFromMenu builds the main screen with four saved
 * markers and an optional fix, then picks the menu item, and each test builds
 * RoutePlanningActivity2 from the intent the main screen asked for, chooses endpoints and presses
 * navigate. One test feeds the result back and checks the drawn steps and the tapped step's panel
 * and link; the other checks the quota offer and the request sent after a purchase is saved.
 */
package com.obvarex.android.busroutes.record;

import static com.obvarex.android.busroutes.record.MainScreenPanelsTest.await;
import static com.obvarex.android.busroutes.record.MainScreenPanelsTest.click;
import static com.obvarex.android.busroutes.record.MainScreenPanelsTest.row;
import static com.obvarex.android.busroutes.record.MainScreenPanelsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.PayActivity3;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePlanningActivity2;
import com.obvarex.android.busroutes.bean.MarkerBean;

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
import server.RouteServer;

import java.time.Duration;

/** Route planning from the main screen: the planning screen, the directions drawn step by step, and the quota. */
@RunWith(RobolectricTestRunner.class)
public class PlanningTest {
    /**
     * Kept so closeDb can take the activity built in planFromMenu through pause, stop and destroy;
     * null if a test never builds one.
     */
    private ActivityController<MainActivity4> controller;
    static final String POSITION = "com.obvarex.android.busroutes.intentExtraName_position";

    @Before
    public void openDb() {
        new BusRouteDatabase(RuntimeEnvironment.getApplication()).open();
        MainScreenPanelsTest.clear();
        // Drops every charge-permission row except the trial one, so a row left by another test
        // can't change the quota seen here; closeDb repeats this on the way out.
        BusRouteDatabase.execSql("DELETE FROM tGoogleChargePermission WHERE feature<>'trial_geocoding_planning'");
        // recordMode is static on MyApplication, so it is reset here or it would keep whatever an
        // earlier test set.
        MyApplication.recordMode = RouteScope.NONE;
    }

    @After
    public void closeDb() {
        if (controller != null) controller.pause().stop().destroy();
        MainScreenPanelsTest.clear();
        BusRouteDatabase.execSql("DELETE FROM tGoogleChargePermission WHERE feature<>'trial_geocoding_planning'");
        BusRouteDatabase.close();
    }

    /** The main screen (with a fix, if asked) with four markers A-D (going north) selected in the markers tab, then its menu's "Route planning". */
    MainActivity4 planFromMenu(boolean fix) {
        // Marker i sits at latitude 22.50 + 0.01·i, so A is at 22.50 and D at 22.53, all at
        // longitude 114.1; each gets two equal coordinates and its index as the last argument.
        for (int i = 0; i < 4; i++) BusRouteDatabase.saveMarker(new double[]{22.5 + i * 0.01, 22.5 + i * 0.01}, new double[]{114.1, 114.1}, "ABCD".substring(i, i + 1), i);
        controller = Robolectric.buildActivity(MainActivity4.class).setup();
        MainActivity4 main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (fix) {
            Location at = new Location("gps");
            at.setLatitude(22.45);
            at.setLongitude(114.1);
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.obvarex.android.busroutes.showLocation")
                    .putExtra(POSITION, at).putExtra(POSITION + "_ao", at));
            // LocalBroadcastManager delivers through a main-looper handler, so the looper is idled
            // for the receiver to run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = main.findViewById(R.id.lvMarkerList);
        for (String t : new String[]{"A", "B", "C", "D"}) click(list, row(list, t));
        main.findViewById(R.id.tvMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_route_planning, 0);
        return main;
    }

    @Test
    public void plansThroughTheWaypointsInOrderAndShowsATappedStep() throws Exception {
        // The number RouteServer.start(0) returns goes into the URL as the port, so the app's
        // planning requests reach that local server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + RouteServer.start(0) + "/").commit();
        MainActivity4 main = planFromMenu(true);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RoutePlanningActivity2.class.getName(), asked.intent.getComponent().getClassName());
        // the position first, then the markers; from the third marker to the first: the other markers are waypoints, in order
        RoutePlanningActivity2 plan = Robolectric.buildActivity(RoutePlanningActivity2.class, asked.intent).setup().get();
        MarkerBean[] m = MyApplication.markers.subList(1, 5).toArray(new MarkerBean[0]);
        assertEquals(22.45, MyApplication.markers.get(0).getLatitude(), 1e-9);
        ((Spinner) plan.findViewById(R.id.spFrom)).setSelection(3);
        ((Spinner) plan.findViewById(R.id.spTo)).setSelection(1);
        plan.findViewById(R.id.ivWalking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        plan.findViewById(R.id.btnNavigate).performClick();
        assertEquals(10, shadowOf(plan).getResultCode());
        // Robolectric doesn't pass results between separately built activities, so the planning
        // screen's result code and data are handed to the main screen by hand.
        shadowOf(main).receiveResult(asked.intent, 10, shadowOf(plan).getResultIntent());
        // Four points make three steps; the directions arrive asynchronously, so the test polls
        // until all three polylines are drawn.
        await(() -> main.map.getPolylinesForTest().size() == 3);

        // Spinner index 3 is C (the position is 0) and index 1 is A; the other markers, B and D,
        // are waypoints in list order, giving C, B, D, A. A polyline tagged s runs from order[s]
        // to order[s+1], so tag 1 goes from B at 22.51 to D at 22.53.
        MarkerBean[] order = {m[2], m[1], m[3], m[0]};
        for (Polyline line : main.map.getPolylinesForTest()) {
            int step = (Integer) line.getTag();
            assertEquals(order[step].getLatitude(), line.getPoints().get(0).latitude, 1e-5);
            assertEquals(order[step + 1].getLatitude(), line.getPoints().get(1).latitude, 1e-5);
        }
        assertEquals(19, BusRouteDatabase.getTotalFeatureNumber());

        // The second polyline is step 1, B to D: 0.02° of latitude is about 2.2 km, which is how
        // its info text begins.
        main.map.clickPolylineForTest(main.map.getPolylinesForTest().get(1));
        TextView info = main.findViewById(R.id.tvStepInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().startsWith("Step-1: 2.2"));
        info.performClick();
        Intent link = started(main, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=" + main.coordinateFormat.format(m[1].getLatitude()) + ",114.10000&destination="
                + main.coordinateFormat.format(m[3].getLatitude()) + ",114.10000&travelmode=walking", link.getDataString());
        // Advancing the main looper's clock by 10 s runs the delayed work that hides the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void withNoUsesLeftThePackIsOfferedUntilOneIsBought() {
        for (int i = 0; i < 20; i++) BusRouteDatabase.saveFeatureUsage("planning", "use " + i);
        MainActivity4 main = planFromMenu(false);
        shadowOf(Looper.getMainLooper()).idle();
        // No planning screen is started; the offer is a snackbar whose action, found through the
        // decor view, opens PayActivity3.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(PayActivity3.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        BusRouteDatabase.saveFeatureUsage("purchase_geocoding_planning", "detail_purchase_geocoding_planning");
        main.findViewById(R.id.tvMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_route_planning, 0);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity4.REQUEST_PLANNING, asked.requestCode);

        // with no fix there is no "current position": from the second marker to the third passes by the first and the last
        RoutePlanningActivity2 plan = Robolectric.buildActivity(RoutePlanningActivity2.class, asked.intent).setup().get();
        ((Spinner) plan.findViewById(R.id.spFrom)).setSelection(1);
        ((Spinner) plan.findViewById(R.id.spTo)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        plan.findViewById(R.id.btnNavigate).performClick();
        String[] params = shadowOf(plan).getResultIntent().getStringArrayExtra("com.obvarex.android.busroutes.navigationParams");
        // params[3] lists waypoints as six-decimal lat,lng pairs joined by '|': from B (index 1)
        // to C (index 2) they are D at 22.53, then A at 22.50.
        assertEquals("22.530000,114.100000|22.500000,114.100000", params[3]);
    }
}
