/*
 * Turns location fixes into chart points of x value, altitude and speed, and shows them in a
 * ChartView added to the activity's chart layout. Each fix goes through a TripStatsTracker started
 * at the trip start time. The resulting triples wait in pendingPoints and are handed to the chart
 * together whenever auto refresh is on. The zoom buttons change the chart's zoom level and update
 * their own enabled states.
 */
package com.obvarex.android.busroutes.record;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.stats.ChartView;
import com.obvarex.android.busroutes.stats.TripStatistics;
import com.obvarex.android.busroutes.stats.TripStatsTracker;

import java.util.ArrayList;
import java.util.Iterator;

public final class TripChartController {

	private Activity activity;
	private ArrayList<double[]> pendingPoints;
	private long tripStartTime;
	/**
	 * This is null when the start time is 0 or less, and then every value is NaN.
	 */
	private TripStatsTracker tripStats;
	private boolean metricUnits;

	/**
	 * This field is private and false in this class, so the x value is the trip's total time.
	 */
	private boolean useTotalDistance = false;

	private boolean showAd;

	private boolean autoRefresh = true;

	private int smoothingWindow = 10;

	private int altitudeCalibration = 0;

	ZoomControls zoomControls;
	ChartView chartView;

	TripChartController(Activity activity, long tripStartTime,
						boolean metricUnits, boolean showAd) {
		this.activity = activity;

		this.pendingPoints = new ArrayList<double[]>();

		this.tripStartTime = tripStartTime;
		this.tripStats = this.tripStartTime > 0L ? new TripStatsTracker(this.tripStartTime)
				: null;
		this.metricUnits = metricUnits;
		this.showAd = showAd;

		// The calibration float is cast to int, so 2.7 becomes 2; it is added before any
		// conversion to feet.
		altitudeCalibration = (int) AppUtils.getPrefFloat(activity, "pref_altitude_calibration", 0.0f);

		chartView = new ChartView(activity, metricUnits);

		LinearLayout chartLayout = (LinearLayout) activity.findViewById(R.id.llChartView);
		LinearLayout.LayoutParams chartLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		chartLayout.addView(chartView, chartLayoutParams);
		zoomControls = (ZoomControls) activity.findViewById(R.id.chart_zoom_controls);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (chartView.canZoomIn()) {
					chartView.zoomLevel++;
					chartView.updateEffectiveDimensions();
					chartView.invalidate();
				}
				zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
				zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (chartView.canZoomOut()) {
					chartView.zoomLevel--;
					chartView.scroller.abortAnimation();
					// After zooming out, the largest scroll offset is effectiveWidth times
					// (zoomLevel - 1). With a width of 400 and the level dropping from 3 to 2, a
					// scroll of 700 is clamped to 400. The fling is aborted first so it cannot
					// carry the view past that limit.
					int maxXOffset = chartView.effectiveWidth * (chartView.zoomLevel - 1);
					if (chartView.getScrollX() > maxXOffset)
						chartView.scrollTo(maxXOffset, 0);
					chartView.updateEffectiveDimensions();
					chartView.invalidate();
				}
				zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
				zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
			}
		});
		setChartVisible(true);
	}

	public final void reset() {
		setChartVisible(false);
		pendingPoints.clear();
		tripStartTime = 0L;
		// The data, range, zoom and paths are reset while holding the chartData lock, so any code
		// locking the same list sees the reset as one step.
		synchronized (chartView.chartData) {
			chartView.chartData.clear();
			chartView.xRange.reset();
			chartView.zoomLevel = 1;
			chartView.updatePaths();
		}
		chartView.scrollTo(0, 0);
	}

	private void setChartVisible(boolean visible) {
		activity.findViewById(R.id.llChart).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		// The banner shows only when the chart is hidden and showAd is true.
		activity.findViewById(R.id.bannerAd2).setVisibility(
				visible || !showAd ? View.GONE : View.VISIBLE);
	}

	public final void setTripStart(long tripStartTime) {
		this.tripStartTime = tripStartTime;
		this.tripStats = this.tripStartTime > 0L ? new TripStatsTracker(
				this.tripStartTime) : null;
		altitudeCalibration = (int) AppUtils.getPrefFloat(activity, "pref_altitude_calibration", 0.0f);
		setChartVisible(true);
	}

	public final void setAutoRefresh(boolean checked) {
		autoRefresh = checked;
		// Turning auto refresh on pushes the points gathered while it was off.
		if (autoRefresh) {
			refreshChart();
		}
	}

	private void refreshChart() {
		chartView.addDataPoints(pendingPoints);
		refreshView();
		// The buffer is cleared after the chart takes the points, so each point is added once.
		pendingPoints.clear();
	}

	private void refreshView() {
		zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
		zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
		chartView.setShowPointer(false);
		chartView.invalidate();
	}


	public final void addLocation(Location loc) {
		double[] values = new double[3];
		computeTripValues(loc, values);
		pendingPoints.add(values);
		if (autoRefresh) {
			refreshChart();
		}
	}


	public final void addLocations(ArrayList<Location> locations) {
		Iterator<Location> locationItr = locations.iterator();
		while (locationItr.hasNext()) {
			Location loc = locationItr.next();
			double[] values = new double[3];
			computeTripValues(loc, values);
			pendingPoints.add(values);
		}
		if (autoRefresh) {
			refreshChart();
		}
	}

	// fills values with the x-axis value, the altitude and the speed, converted to imperial units when not metric
	private void computeTripValues(Location loc, double[] values) {
		double distance, altitude, speed;
		if (tripStats != null) {
			// The tracker takes the fix first, so the statistics and filter averages read below
			// already include it.
			tripStats.processLocation(loc, smoothingWindow);
			TripStatistics stats = tripStats.getStatistics();
			if (useTotalDistance) {
				// Converts metres to kilometres, then to miles when not metric: 5000 m gives 5 km,
				// or about 3.107 mi.
				distance = stats.totalDistance * 0.001;
				if (!metricUnits) {
					distance *= 0.621371192;
				}
			} else {
				distance = stats.totalTime;
			}
			altitude = tripStats.altitudeFilter.getAverage() + (double) altitudeCalibration;
			if (!metricUnits) {
				altitude *= 3.28083989376;
			}
			// Multiplying by 3.6 turns metres per second into km/h: 10 gives 36 km/h, or about
			// 22.37 mph.
			speed = tripStats.speedFilter.getAverage() * 3.6;
			speed = !metricUnits ? 0.621371192 * speed : speed;
		} else {
			altitude = distance = speed = Double.NaN;
		}
		values[0] = distance;
		values[1] = altitude;
		values[2] = speed;
	}
}
