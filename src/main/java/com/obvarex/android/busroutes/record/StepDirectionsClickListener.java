/*
 * Opens a directions link for one route step when its view is clicked. The endpoints and travel
 * mode are fixed when the listener is built, so showing another step means installing a new
 * listener.
 */
package com.obvarex.android.busroutes.record;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Builds a directions URL from the origin and destination captured when the step was clicked.
 */
final class StepDirectionsClickListener implements View.OnClickListener {
    /**
     * Used only to reach the activity that starts the VIEW intent.
     */
    final StepPolylineClickListener outer;
    /**
     * Arrives as a "lat,lng" string built by StepPolylineClickListener.
     */
    final String origin;
    final String destination;
    final String travelMode;
    
    StepDirectionsClickListener(final StepPolylineClickListener outer, final String origin, final String destination, final String travelMode) {
        this.outer = outer;
        this.origin = origin;
        this.destination = destination;
        this.travelMode = travelMode;
    }
    
    @Override
    public final void onClick(final View view) {
        // The three captured strings go into the origin, destination and travelmode query
        // parameters, in that order.
        this.outer.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + this.origin + "&destination=" + this.destination + "&travelmode=" + this.travelMode)));
    }
}
