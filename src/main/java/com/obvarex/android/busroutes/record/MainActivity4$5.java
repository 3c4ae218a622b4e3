package com.obvarex.android.busroutes.record;

final class MainActivity4$5 implements com.google.android.gms.maps.c_2.c_3 {
    final MainActivity4 activity;
    
    MainActivity4$5(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void a() {
        // Does nothing unless a location is being picked and a picked marker exists.
        if (this.activity.pickingLocation && this.activity.pickedMarker != null) {
            this.activity.pickedMarker.a(this.activity.map.a().a);
        }
    }
}
