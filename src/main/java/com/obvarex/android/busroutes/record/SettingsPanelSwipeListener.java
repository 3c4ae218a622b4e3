/*
 * Detects a fling that travels leftward and asks the activity to hide its settings panel. The
 * thresholds come from a Dimensions object created in the constructor.
 */
package com.obvarex.android.busroutes.record;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obvarex.android.busroutes.Dimensions;

final class SettingsPanelSwipeListener extends GestureDetector.SimpleOnGestureListener {
    final MainActivity4 activity;
    /**
     * Only width and height are read: width as the minimum leftward travel and height as the
     * minimum horizontal speed.
     */
    private Dimensions flingSettings;
    
    SettingsPanelSwipeListener(final MainActivity4 activity) {
        super();
        this.activity = activity;
        this.flingSettings = new Dimensions();
    }
    
    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // Any exception from the check or from hiding the panel is caught and dropped, so that
        // fling is simply ignored.
        try {
            // Counts as a left swipe only if start X minus end X exceeds flingSettings.width and
            // the horizontal speed exceeds flingSettings.height.
            if (e1.getX() - e2.getX() > this.flingSettings.width && Math.abs(velocityX) > this.flingSettings.height) {
                Log.d("BusRoutes", "main:setting Swipe left---");
                this.activity.hideSettingsPanel(this.activity.settingsPanel);
            }
        }
        catch (Exception ex) {}
        // Returning false leaves the fling unconsumed.
        return false;
    }
}
