package com.obvarex.android.busroutes.record;

import android.util.Log;

final class MainActivity4$3 implements com.google.android.gms.maps.c_2.f {
    final MainActivity4 activity;
    
    MainActivity4$3(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final boolean a(final com.google.android.gms.maps.model.c_2 marker) {
        // While this is set, the map click handler clears it and returns without placing a marker.
        this.activity.clickedMarker = marker;
        final String markerText = marker.d();
        Log.d("BusRoutes", "show marker infoWindow:" + String.valueOf(markerText));
        if (markerText != null) {
            markerText.startsWith("phoToEs_");
        }
        return false;
    }
}
