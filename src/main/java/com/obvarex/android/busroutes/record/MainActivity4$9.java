package com.obvarex.android.busroutes.record;

import android.widget.CompoundButton;

import com.obvarex.android.busroutes.AppUtils;

final class MainActivity4$9 implements CompoundButton.OnCheckedChangeListener {
    final MainActivity4 activity;
    
    MainActivity4$9(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The field always matches the switch's latest state, and it is stored under
        // pref_night_mode before applyNightMode runs.
        this.activity.nightMode = isChecked;
        AppUtils.setPrefBoolean(this.activity.context, "pref_night_mode", this.activity.nightMode);
        this.activity.applyNightMode();
    }
}
