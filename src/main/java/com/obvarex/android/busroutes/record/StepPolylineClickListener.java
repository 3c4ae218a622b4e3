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
        final int intValue = (Integer)shape.getTag();
        // An index beyond routeSteps leaves the panel visible with its previous text and click
        // target.
        if (this.activity.routeSteps == null || intValue >= this.activity.routeSteps.size()) {
            return;
        }
        final RouteRecord routeRecord = (RouteRecord)this.activity.routeSteps.get(intValue);
        final int routeId = routeRecord.routeId;
        final int segmentCount = routeRecord.segmentCount;
        this.activity.tvStepInfo.setText("Step-" + intValue + ": " + this.activity.formatDistance(routeId) + ",  " + AppUtils.formatDurationHms(segmentCount));
        // Origin is the record's min corner and destination its max corner, each formatted as
        // "lat,lng".
        final String origin = this.activity.coordinateFormat.format(routeRecord.minLat) + "," + this.activity.coordinateFormat.format(routeRecord.minLng);
        final String destination = this.activity.coordinateFormat.format(routeRecord.maxLat) + "," + this.activity.coordinateFormat.format(routeRecord.maxLng);
        final String routeName = routeRecord.routeName;
        this.activity.tvStepInfo.setOnClickListener(new StepDirectionsClickListener(this, origin, destination, routeName));
        // Removing pending message 16 first restarts the 10000 ms countdown on repeated clicks
        // instead of stacking messages.
        this.activity.handler.removeMessages(16);
        this.activity.handler.sendEmptyMessageDelayed(16, 10000L);
    }
}
