/*
 * Closes the main screen's settings panel through MainActivity4.hideSettingsPanel when its close
 * button is tapped.
 */
package com.obvarex.android.busroutes.record;

import android.view.View;

final class CloseSettingsClickListener implements View.OnClickListener {
    final MainActivity4 activity;
    
    CloseSettingsClickListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // Acts only while the settings panel is shown. At other times the click is ignored.
        if (this.activity.settingsPanelShown) {
            this.activity.hideSettingsPanel(this.activity.settingsPanel);
        }
    }
}
