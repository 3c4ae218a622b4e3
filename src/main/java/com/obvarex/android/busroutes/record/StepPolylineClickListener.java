/*
 * Responds to a click on a route line. It reads the step index stored in the line's tag and shows
 * that step's distance and duration in tvStepInfo. It then makes that text open directions between
 * the step's start and end points through StepDirectionsClickListener, and finally restarts
 * delayed message 16 on the activity's handler. It relies on the activity's routeSteps,
 * coordinateFormat, handler and formatDistance, and on tags being Integer.
 */
package com.obvarex.android.busroutes.record;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.obvarex.android.busroutes.AppUtils;

/**
 * Handles a click on a shape tagged with an Integer step index and shows that step's summary.
 */
final class StepPolylineClickListener implements GoogleMap.OnPolylineClickListener {
    final MainActivity4 activity;
    
    StepPolylineClickListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onPolylineClick(final Polyline shape) {
        // Untagged shapes are ignored, and the step panel stays as it was.
        if (shape.getTag() == null) {
            return;
        }
        this.activity.tvStepInfo.setVisibility(View.VISIBLE);
        // the tag of the clicked shape is the index of its step
        final int stepIndex = (Integer)shape.getTag();
        // An index beyond routeSteps leaves the panel visible with its previous text and click
        // target.
        if (this.activity.routeSteps == null || stepIndex >= this.activity.routeSteps.size()) {
            return;
        }
        final RouteRecord step = this.activity.routeSteps.get(stepIndex);
        // Example: index 2 gives "Step-2: ", then formatDistance's output, a comma and two spaces,
        // then formatDurationHms's output for that step.
        this.activity.tvStepInfo.setText("Step-" + stepIndex + ": " + this.activity.formatDistance(step.distance) + ",  " + AppUtils.formatDurationHms(step.duration));
        // Origin is the step's start point and destination its end point, each formatted as
        // "lat,lng".
        final String origin = this.activity.coordinateFormat.format(step.startLat) + "," + this.activity.coordinateFormat.format(step.startLng);
        final String destination = this.activity.coordinateFormat.format(step.endLat) + "," + this.activity.coordinateFormat.format(step.endLng);
        this.activity.tvStepInfo.setOnClickListener(new StepDirectionsClickListener(this, origin, destination, step.travelMode));
        // Removing pending message 16 first restarts the 10000 ms countdown on repeated clicks
        // instead of stacking messages.
        this.activity.handler.removeMessages(16);
        this.activity.handler.sendEmptyMessageDelayed(16, 10000L);
    }
}
