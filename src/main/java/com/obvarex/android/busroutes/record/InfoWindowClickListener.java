/*
 * Turns a tap on a map marker's info window into a request to the shared route action screen. It
 * records which marker was tapped, so that MainActivity4.onMarkerAction can act on it when the
 * result comes back.
 */
package com.obvarex.android.busroutes.record;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
    final MainActivity4 activity;
    
    InfoWindowClickListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onInfoWindowClick(final Marker marker) {
        // Null or empty marker text opens nothing. The same routeIntent is reused, so these extras
        // overwrite any earlier ones, and the result returns under request code 105.
        if (marker.getSnippet() != null && !"".equals(marker.getSnippet())) {
            // Stored before launching, because the handler for result 105 reads it to find the
            // marker's id and update its title and icon.
            this.activity.infoWindowMarker = marker;
            this.activity.routeIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_click_infowindow");
            this.activity.routeIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", marker.getTitle());
            this.activity.startActivityForResult(this.activity.routeIntent, 105);
        }
    }
}
