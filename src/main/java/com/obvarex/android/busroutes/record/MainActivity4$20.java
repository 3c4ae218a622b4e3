package com.obvarex.android.busroutes.record;

import android.view.View;

final class MainActivity4$20 implements View.OnClickListener {
    final MainActivity4 activity;
    final String value;
    
    MainActivity4$20(final MainActivity4 this$0, final String value) {
        this.activity = this$0;
        this.value = value;
    }
    
    @Override
    public final void onClick(final View view) {
        // Ends the live broadcast whose encrypted value was captured at construction.
        this.activity.endLiveBroadcast(this.value);
    }
}
