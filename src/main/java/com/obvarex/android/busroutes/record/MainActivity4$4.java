package com.obvarex.android.busroutes.record;

final class MainActivity4$4 implements com.google.android.gms.maps.c_2.d {
    final MainActivity4 activity;
    
    MainActivity4$4(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void a(final com.google.android.gms.maps.model.c_2 marker) {
        // Null or empty marker text opens nothing. The same routeIntent is reused, so these extras
        // overwrite any earlier ones, and the result returns under request code 105.
        if (marker.d() != null && !"".equals(marker.d())) {
            this.activity.infoWindowMarker = marker;
            this.activity.routeIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_click_infowindow");
            this.activity.routeIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", marker.c());
            this.activity.startActivityForResult(this.activity.routeIntent, 105);
        }
    }
}
