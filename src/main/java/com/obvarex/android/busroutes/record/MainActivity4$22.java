package com.obvarex.android.busroutes.record;

import android.content.Intent;
import android.view.View;

import com.obvarex.android.busroutes.PayActivity3;

final class MainActivity4$22 implements View.OnClickListener {
    final MainActivity4 activity;
    
    MainActivity4$22(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onClick(final View view) {
        // Opens PayActivity3 with the activity's stored context field, not the clicked view's
        // context.
        this.activity.startActivity(new Intent(this.activity.context, PayActivity3.class));
    }
}
