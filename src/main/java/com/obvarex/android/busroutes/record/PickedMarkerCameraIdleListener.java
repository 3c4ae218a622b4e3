/*
 * While a location is being picked, moves the picked marker to the camera's target each time the
 * camera stops moving, so the marker follows the user's panning.
 */
package com.obvarex.android.busroutes.record;

import com.google.android.gms.maps.GoogleMap;

final class PickedMarkerCameraIdleListener implements GoogleMap.OnCameraIdleListener {
    final MainActivity4 activity;
    
    PickedMarkerCameraIdleListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCameraIdle() {
        // Does nothing unless a location is being picked and a picked marker exists.
        if (this.activity.pickingLocation && this.activity.pickedMarker != null) {
            this.activity.pickedMarker.setPosition(this.activity.map.getCameraPosition().target);
        }
    }
}
