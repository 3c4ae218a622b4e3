/*
 * Keeps the activity's traffic flag and its stored preference in step with a switch, then calls
 * applyTraffic.
 */
package com.obvarex.android.busroutes.record;

import android.widget.CompoundButton;

import com.obvarex.android.busroutes.AppUtils;

final class TrafficSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity4 activity;
    
    TrafficSwitchListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The field always matches the switch's latest state, and it is stored under
        // pref_is_traffic before applyTraffic runs.
        this.activity.trafficEnabled = isChecked;
        AppUtils.setPrefBoolean(this.activity.context, "pref_is_traffic", this.activity.trafficEnabled);
        // Called last, so applyTraffic reads the trafficEnabled value this change has just set.
        this.activity.applyTraffic();
    }
}
