package com.obvarex.android.busroutes.record;

import com.google.android.gms.maps.GoogleMap;

final class MainActivity4$5 implements GoogleMap.OnCameraIdleListener {
    final MainActivity4 activity;
    
    MainActivity4$5(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onCameraIdle() {
        // Does nothing unless a location is being picked and a picked marker exists.
        if (this.activity.pickingLocation && this.activity.pickedMarker != null) {
            this.activity.pickedMarker.setPosition(this.activity.map.getCameraPosition().target);
        }
    }
}
