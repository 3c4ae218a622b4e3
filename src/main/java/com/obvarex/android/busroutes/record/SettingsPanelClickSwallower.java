/*
 * An empty click handler. Setting any click listener makes a view clickable, so taps on it are
 * consumed there instead of passing to views behind it.
 */
package com.obvarex.android.busroutes.record;

import android.view.View;

/**
 * A click on the attached view has no effect, although the owning activity is kept.
 */
final class SettingsPanelClickSwallower implements View.OnClickListener {
    final MainActivity4 activity;
    
    SettingsPanelClickSwallower(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
    }
}
