/*
 * Keeps the activity's night-mode flag and its stored preference in step with a switch, then has
 * the activity act on the new mode.
 */
package com.obvarex.android.busroutes.record;

import android.widget.CompoundButton;

import com.obvarex.android.busroutes.AppUtils;

final class NightModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity4 activity;
    
    NightModeSwitchListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The field always matches the switch's latest state, and it is stored under
        // pref_night_mode before applyNightMode runs.
        this.activity.nightMode = isChecked;
        AppUtils.setPrefBoolean(this.activity.context, "pref_night_mode", this.activity.nightMode);
        // applyNightMode runs last, so it reads the nightMode value this change has just set.
        this.activity.applyNightMode();
    }
}
