package com.obvarex.android.busroutes.record;

import android.view.View;

final class MainActivity4$11 implements View.OnClickListener {
    final MainActivity4 activity;
    
    MainActivity4$11(final MainActivity4 this$0) {
        this.activity = this$0;
    }
    
    @Override
    public final void onClick(final View view) {
        // Acts only while the settings panel is shown. At other times the click is ignored.
        if (this.activity.settingsPanelShown) {
            this.activity.hideSettingsPanel(this.activity.settingsPanel);
        }
    }
}
