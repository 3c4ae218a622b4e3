package com.obvarex.android.busroutes.record;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarex.android.busroutes.AppUtils;

final class MainActivity4$6 implements com.google.android.gms.maps.c_2.e {
    final MainActivity4 activity;
    
    MainActivity4$6(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void a(final LatLng position) {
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
        MainActivity4.access$8000(this.activity);
        MainActivity4.access$8100(this.activity);
        if (this.activity.map != null) {
            this.activity.map.b(com.google.android.gms.maps.b_2.a(position, this.activity.map.a().b));
            final MarkerOptions options = new MarkerOptions().a(position);
            options.c = com.google.android.gms.maps.model.b_2.a(AppUtils.markerHues[0]);
            // pickedMarker now refers to the new marker at the clicked position, coloured with
            // markerHues[0].
            this.activity.pickedMarker = this.activity.map.a(options);
        }
    }
}
