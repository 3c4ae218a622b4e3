/*
 * Checks MainActivity4 under Robolectric in three areas: the map-type and traffic settings and
 * their persistence, the prompt when GPS is off, and GPS fixes passed through the GPL service into
 * the readouts and camera. Each test builds the screen and then idles the main looper, so work
 * posted during startup has run before the asserts. setUp grants fine location permission before
 * any screen starts.
 */
package com.obvarex.android.busroutes.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.GPL;
import com.obvarex.android.busroutes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Idles the main looper after setup, so dialogs and posts made during startup are already done
     * when the test looks.
     */
    private static MainActivity4 start() {
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void mapSettingIsAppliedAndKeptOnTheNextStart() {
        MainActivity4 first = start();
        first.findViewById(R.id.btnSettings).performClick();
        // Clicking btnSettings sets settingsPanelShown, and btnCloseSettings clears it again.
        assertTrue(first.settingsPanelShown);
        ((RadioButton) first.findViewById(R.id.rbMapTypeSatellite)).performClick();
        first.findViewById(R.id.cbxTraffic).performClick();
        first.findViewById(R.id.btnCloseSettings).performClick();
        assertFalse(first.settingsPanelShown);
        // Choosing satellite puts the map into MAP_TYPE_HYBRID, not MAP_TYPE_SATELLITE.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, first.map.getMapType());
        assertTrue(first.map.isTrafficEnabled());
        assertTrue(AppUtils.getPrefBoolean(first, "pref_is_satellite", false));

        // A second, separate screen must read the saved choice back, check the radio button and
        // turn traffic on.
        MainActivity4 next = start();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, next.map.getMapType());
        assertTrue(next.map.isTrafficEnabled() && next.satelliteMode);
        assertTrue(((RadioButton) next.findViewById(R.id.rbMapTypeSatellite)).isChecked());
    }

    @Test
    public void locationOffPromptOpensLocationSettings() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off before start, so the prompt appears during startup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity4 activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_off_hint), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void twoGpsFixesShowInTheReadoutsOneAfterTheOther() {
        ActivityController<MainActivity4> controller = Robolectric.buildActivity(MainActivity4.class).setup();
        MainActivity4 activity = controller.get();
        ShadowLooper.idleMainLooper();
        // Startup must have started GPL with a locationInterval extra of 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(1, service.getIntExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", 0));
        // Creates GPL from that same intent and delivers it with startId 1.
        ServiceController<GPL> gpl = Robolectric.buildService(GPL.class, service).create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // A speed of 10 m/s shows as 10 × 3.6 = 36.0 km/h. The altitude of 35 shows as "~35", and
        // the coordinates keep five decimals.
        shadowOf(locationManager).simulateLocation(fix(48.85837, 2.29448, 10f, 35));
        ShadowLooper.idleMainLooper();
        assertEquals("48.85837 2.29448 36.0km/h ~35", readouts(activity));
        // The first fix moves the camera to zoom 16 and gives the map a my-location point.
        assertEquals(16f, activity.map.getCameraPosition().zoom, 0f);
        assertEquals(2.29448, activity.map.getMyLocation().getLongitude(), 1e-9);

        // Advances the main looper's clock five seconds between the two fixes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        shadowOf(locationManager).simulateLocation(fix(48.86000, 2.30000, 5f, 40));
        ShadowLooper.idleMainLooper();
        // A speed of 5 m/s gives 18.0 km/h, and the camera follows the new fix to latitude 48.86.
        assertEquals("48.86000 2.30000 18.0km/h ~40", readouts(activity));
        assertEquals(48.86, activity.map.getCameraPosition().target.latitude, 1e-9);

        // leaving the screen while not recording stops GPL (-1)
        controller.pause();
        // Pausing starts GPL again with a new intent. Delivering that intent with startId 2 must
        // make GPL stop itself.
        gpl.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(gpl.get()).isStoppedBySelf());
    }

    private static Location fix(double lat, double lng, float speed, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAltitude(altitude);
        // Both the wall-clock time and elapsed realtime are set from the current clocks, so the
        // fix carries a current time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String readouts(MainActivity4 activity) {
        // Joins the four readouts with spaces, so one assert checks their text and order together.
        return activity.tvLatitude.getText() + " " + activity.tvLongitude.getText() + " " + activity.tvSpeed.getText() + " " + activity.tvAltitude.getText();
    }
}
