package com.obvarex.android.busroutes.record;

import android.view.View;

final class MainActivity4$18 implements View.OnClickListener {
    final MainActivity4 activity;
    
    MainActivity4$18(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onClick(final View view) {
        // Starts whatever launchIntent the activity holds. It must be set before this click.
        this.activity.startActivity(this.activity.launchIntent);
    }
}
