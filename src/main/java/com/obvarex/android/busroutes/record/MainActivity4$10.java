package com.obvarex.android.busroutes.record;

import android.view.View;

/**
 * A click on the attached view has no effect, although the owning activity is kept.
 */
final class MainActivity4$10 implements View.OnClickListener {
    final MainActivity4 activity;
    
    MainActivity4$10(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onClick(final View view) {
    }
}
