package com.obvarex.android.busroutes.record;

import android.content.DialogInterface;
import android.content.Intent;

final class MainActivity4$17 implements DialogInterface.OnClickListener {
    final MainActivity4 activity;
    
    MainActivity4$17(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Opens the system location settings screen so the user can turn on a location source.
        this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
