/*
 * Forwards each touch on the view it is set on to a GestureDetector, without consuming the touch.
 * The detector's own listener decides what a recognised gesture does.
 */
package com.obvarex.android.busroutes.record;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class SettingsPanelTouchListener implements View.OnTouchListener {
    final MainActivity4 activity;
    /**
     * Supplied by the creator; its listener receives the gestures recognised from these events.
     */
    final GestureDetector detector;
    
    SettingsPanelTouchListener(final MainActivity4 activity, final GestureDetector detector) {
        this.activity = activity;
        this.detector = detector;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        // The detector sees every touch so that flings can be recognised.
        this.detector.onTouchEvent(event);
        // Returning false lets the view still handle the touch itself.
        return false;
    }
}
