/*
 * Keeps MainActivity4's live position state in step with the showLocation broadcasts. Each intent
 * fills the activity's shared fields and writes its text views. While recording, it also appends
 * both fixes to currentRoute and feeds locationTracker and the position marker. It then passes one
 * fix to the map's my-location listener and moves or rotates the camera through the activity's
 * helpers. The activity registers it in onResume and unregisters it in onPause, so updates arrive
 * only while the screen is in front, on the main thread where the views may be touched.
 */
package com.obvarex.android.busroutes.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.RouteMapDrawer;

/**
 * Handles the showLocation broadcast. It stores both fixes and refreshes the readouts, extends the
 * current route while recording, and moves or rotates the camera.
 */
final class LocationReceiver extends BroadcastReceiver {
    final MainActivity4 activity;
    
    LocationReceiver(final MainActivity4 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Other actions are ignored, though the activity registers the receiver for this action
        // only.
        if ("com.obvarex.android.busroutes.showLocation".equals(action)) {
            // Counted first so the first fix (count 1) can trigger the initial zoom below.
            ++this.activity.locationUpdateCount;
            // Index 0 comes from the position extra and index 1 from the _ao extra. Both are
            // dereferenced below, so both must be present.
            this.activity.locations[0] = intent.getParcelableExtra("com.obvarex.android.busroutes.intentExtraName_position");
            this.activity.locations[1] = intent.getParcelableExtra("com.obvarex.android.busroutes.intentExtraName_position_ao");
            // The time and all readouts come from the raw fix at index 0.
            this.activity.locationTime = this.activity.locations[0].getTime();
            this.activity.latitudes[0] = this.activity.locations[0].getLatitude();
            this.activity.longitudes[0] = this.activity.locations[0].getLongitude();
            this.activity.latitudes[1] = this.activity.locations[1].getLatitude();
            this.activity.longitudes[1] = this.activity.locations[1].getLongitude();
            // Location speed is in metres per second, and 3.6 converts it to km/h. For example, 10
            // m/s gives 36 km/h.
            this.activity.speedKmh = this.activity.locations[0].getSpeed() * 3.6f;
            this.activity.bearing = this.activity.locations[0].getBearing();
            this.activity.accuracy = this.activity.locations[0].getAccuracy();
            this.activity.altitude = (float)this.activity.locations[0].getAltitude();
            // Distance and top speed are read from preferences, not derived from this fix.
            this.activity.routeDistance = AppUtils.getPrefFloat(context, "ROUTE_DISTANCE", 0.0f);
            this.activity.maxSpeed = AppUtils.getPrefFloat(context, "MAX_SPEED", 0.0f);
            this.activity.tvTime.setText(AppUtils.formatTimeLabel(this.activity.locationTime, 19, true, this.activity.timeFormatStyle));
            this.activity.tvLatitude.setText(this.activity.coordinateFormat.format(this.activity.latitudes[0]));
            this.activity.tvLongitude.setText(this.activity.coordinateFormat.format(this.activity.longitudes[0]));
            // tvLongitude2 gets the same raw longitude as tvLongitude.
            this.activity.tvLongitude2.setText(this.activity.coordinateFormat.format(this.activity.longitudes[0]));
            // Without a speed the readout shows a dash and keeps the colour it last had.
            if (this.activity.locations[0].hasSpeed()) {
                this.activity.tvSpeed.setText(this.activity.formatSpeed(this.activity.speedKmh));
                // -65536 is opaque red (0xFFFF0000) and -16777216 is opaque black (0xFF000000).
                // Red is used at or above speedLimit.
                this.activity.tvSpeed.setTextColor((this.activity.speedKmh >= this.activity.speedLimit) ? -65536 : -16777216);
            }
            else {
                this.activity.tvSpeed.setText("-");
            }
            if (this.activity.locations[0].hasAltitude()) {
                // The offset is added before scaling and the result is truncated. For example,
                // (100 + 5) × 3.28 shows "~344".
                this.activity.tvAltitude.setText("~" + String.valueOf((int)((this.activity.altitude + this.activity.altitudeOffset) * this.activity.altitudeUnitFactor)));
            }
            else {
                this.activity.tvAltitude.setText("-");
            }
            // Recording counts as active only between a positive start time and a stop time still
            // at 0.
            if (this.activity.recordStartTime > 0L && this.activity.recordStopTime == 0L) {
                // A null route is only logged; the tracker and the position marker below still get
                // the fix.
                if (this.activity.currentRoute == null) {
                    Log.e("BusRoutes", "MainActivity4.onReceive() curentRoute==null!?");
                    this.activity.logEvent("MainActivity4_NullCurrentRoute");
                }
                else {
                    final RouteMapDrawer route = this.activity.currentRoute;
                    final Location location = this.activity.locations[0];
                    final Location location2 = this.activity.locations[1];
                    // Both point lists always grow together. The drawn one is the list opposite
                    // satelliteIndex: list 1 with satelliteMode off, list 0 with it on.
                    final int satelliteIndex = this.activity.satelliteMode ? 1 : 0;
                    // List 0 takes the raw fix and list 1 the adjusted one, matching the two
                    // indexes of locations.
                    route.routePoints.get(0).add(new LatLng(location.getLatitude(), location.getLongitude()));
                    route.routePoints.get(1).add(new LatLng(location2.getLatitude(), location2.getLongitude()));
                    if (route.polyline != null) {
                        route.polyline.setPoints(route.routePoints.get(satelliteIndex ^ 1));
                    }
                }
                // This is the tracker set in initRecording, which passes the fix to the trip
                // chart.
                if (this.activity.locationTracker != null) {
                    this.activity.locationTracker.onLocationChanged(this.activity.locations[0]);
                }
                if (this.activity.positionMarker != null) {
                    // The marker follows the adjusted fix at index 1 whatever the map mode, and
                    // keeps its icon when positionMarkerStyle is null.
                    this.activity.movePositionMarker(new LatLng(this.activity.latitudes[1], this.activity.longitudes[1]), this.activity.positionMarkerStyle);
                }
            }
            if (this.activity.locationChangedListener != null) {
                // Uses the same mapping as the polyline: fix 1 when satelliteMode is off, fix 0
                // when it is on.
                this.activity.locationChangedListener.onLocationChanged(this.activity.locations[!this.activity.satelliteMode ? 1 : 0]);
            }
            // The first fix calls centerCamera with 16 unless a camera was restored. Later fixes
            // call it with -1 only while followLocation is set.
            if (this.activity.locationUpdateCount == 1 && !this.activity.cameraRestored) {
                this.activity.centerCamera(16.0f);
            }
            else if (this.activity.followLocation) {
                this.activity.centerCamera(-1.0f);
            }
            // Rotates only when the fix carries a bearing.
            if (this.activity.rotateWithBearing && this.activity.locations[0].hasBearing()) {
                // rotateCamera keeps the target, zoom and tilt, changes only the bearing, and
                // moves the camera without animation.
                this.activity.rotateCamera(this.activity.bearing);
            }
        }
    }
}
