/*
 * Turns a map tap into a new named marker, unless a location is being picked or the tap comes
 * right after a marker tap. It removes any earlier picked marker and stops following. It then
 * moves the camera to the tap at the current zoom, adds a marker there and asks for its name.
 */
package com.obvarex.android.busroutes.record;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarex.android.busroutes.AppUtils;

final class TapToMarkMapClickListener implements GoogleMap.OnMapClickListener {
    final MainActivity4 activity;
    
    TapToMarkMapClickListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onMapClick(final LatLng position) {
        Log.d("BusRoutes", "onMapClick()---");
        // Map clicks are ignored while picking a location.
        if (this.activity.pickingLocation) {
            return;
        }
        // The first map click after a marker tap only clears clickedMarker. The next click places
        // a marker.
        if (this.activity.clickedMarker != null) {
            this.activity.clickedMarker = null;
            return;
        }
        // The old picked marker is removed before pickedMarker is reassigned below, so it is not
        // left behind on the map.
        this.activity.removePickedMarker();
        this.activity.stopFollowing();
        // With no map yet, the old marker is still removed and following still stopped, but no
        // marker is added and no name is asked for.
        if (this.activity.map != null) {
            this.activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, this.activity.map.getCameraPosition().zoom));
            final MarkerOptions options = new MarkerOptions().position(position);
            options.icon(BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[0]));
            // pickedMarker now refers to the new marker at the clicked position, coloured with
            // markerHues[0].
            this.activity.pickedMarker = this.activity.map.addMarker(options);
            this.activity.askMarkerName();
        }
    }
}
