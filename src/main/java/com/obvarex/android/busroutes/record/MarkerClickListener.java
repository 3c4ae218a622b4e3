/*
 * Records the tapped marker on the activity and logs its snippet, so that a later map click can
 * tell it came right after a marker tap.
 */
package com.obvarex.android.busroutes.record;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MainActivity4 activity;
    
    MarkerClickListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onMarkerClick(final Marker marker) {
        // While this is set, the map click handler clears it and returns without placing a marker.
        this.activity.clickedMarker = marker;
        final String markerText = marker.getSnippet();
        Log.d("BusRoutes", "show marker infoWindow:" + String.valueOf(markerText));
        if (markerText != null) {
            markerText.startsWith("phoToEs_");
        }
        // Returning false leaves the click unconsumed, so the map's default marker-click handling
        // still runs.
        return false;
    }
}
