/*
 * Draws a recorded route on a GoogleMap. The constructor adds an empty, clickable polyline styled
 * from preferences, drawMarkers places the stored markers for the selected route's time span, and
 * clear removes both from the map. The track source is read from MyApplication.recordMode when the
 * overlay is built, and only LOCAL produces markers.
 */
package com.obvarex.android.busroutes.record;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.bean.MarkerBean;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class RouteOverlay {

	BusRouteDatabase markerStore;
	com.google.android.gms.maps.GoogleMap map;

	RouteScope trackSource;
	int segmentStart;
	int segmentEnd;

	com.google.android.gms.maps.model.Polyline polyline;

	ArrayList<LatLng> routePoints;
	private ArrayList<com.google.android.gms.maps.model.Marker> markers;
	private DecimalFormat coordFormat;
	private boolean showCoordinates;

	RouteOverlay(Context context, com.google.android.gms.maps.GoogleMap map, BusRouteDatabase markerStore, int segmentStart, int segmentEnd) {
		this.map = map;
		this.markerStore = markerStore;
		this.trackSource = MyApplication.recordMode;
		this.segmentStart = segmentStart;
		this.segmentEnd = segmentEnd;
		this.routePoints = null;
		this.markers = null;

		this.polyline = null;
		coordFormat = new DecimalFormat("##0.00000");

		int lineColor = AppUtils.getPrefInt(context, "pref_route_line_color", AppUtils.blueColor);
		this.showCoordinates = AppUtils.getDefaultPrefBoolean(context, "pref_latitude_longitude_allowed");

		// The value 12 is kept only when the stored width string is not an integer; with no stored
		// value, the default "18" is parsed.
		int lineWidth = 12;
		String routeLineWidth = AppUtils.getDefaultPrefString(context, "pref_route_line_width", "18");
		try {
			lineWidth = Integer.valueOf(routeLineWidth);
			Log.d("BusRoutes", "RouteLineWidth:" + lineWidth);
		} catch (NumberFormatException e) {
			Log.e("BusRoutes", "Exception", e);
		}
		com.google.android.gms.maps.model.PolylineOptions p = new com.google.android.gms.maps.model.PolylineOptions();
		p.color(lineColor);
		p.width(lineWidth);
		p.clickable(true);
		// The polyline is added with no points, so nothing of it shows until points are set on it.
		this.polyline = map.addPolyline(p);
	}

	final void drawMarkers() {
		switch (this.trackSource) {
			case LOCAL:
				// Markers come from the database for the selected route's start and end times. An
				// empty result logs an error and leaves markers null.
				ArrayList<MarkerBean> markersBeans = BusRouteDatabase.getMarkers(MyApplication.selectedRoute.getStartTime(),
						MyApplication.selectedRoute.getEndTime());
				if (markersBeans.size() <= 0) {
					Log.e("BusRoutes", "No markers in FollowedTrack");
					break;
				}
				markers = new ArrayList<com.google.android.gms.maps.model.Marker>(markersBeans.size());
				for (MarkerBean m : markersBeans) {
					double la = m.getLatitude();
					double lo = m.getLongitude();
					long t = m.getMakeTime();
					int colorIndex = m.getColor();
					// A colour index outside markerHues, such as -1 or markerHues.length, falls
					// back to the first hue.
					if (colorIndex < 0 || colorIndex >= AppUtils.markerHues.length) {
						colorIndex = 0;
					}
					com.google.android.gms.maps.GoogleMap googleMap = this.map;
					com.google.android.gms.maps.model.MarkerOptions markerOpts =
							new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(la, lo));
					markerOpts.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[colorIndex]));
					// Anchoring at 0.5, 0.5 centres the icon on the recorded point instead of
					// placing its bottom edge there.
					markerOpts = markerOpts.anchor(0.5f, 0.5f);
					markerOpts.title(m.getTitle());
					// The snippet is the formatted make time followed by what formatLatLng returns
					// for the five-decimal format, the point and the showCoordinates preference.
					markerOpts.snippet(AppUtils.formatTimestamp(t, 16)
							+ AppUtils.formatLatLng(this.coordFormat, (float) la, (float) lo, this.showCoordinates));
					com.google.android.gms.maps.model.Marker googleMarker = googleMap.addMarker(markerOpts);
					markers.add(googleMarker);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns null for an empty list, since LatLngBounds.Builder.build throws when nothing was
	 * included. Otherwise it returns the smallest bounds holding every point.
	 */
	static com.google.android.gms.maps.model.LatLngBounds boundsOf(ArrayList<com.google.android.gms.maps.model.LatLng> locs) {
		com.google.android.gms.maps.model.LatLngBounds ltb = null;
		com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
		if (locs.size() > 0) {
			for (int i = 0; i < locs.size(); i++) {
				builder.include(locs.get(i));
			}
			ltb = builder.build();
		}
		return ltb;
	}

	public final void clear() {
		// The polyline and every marker are removed and the references dropped, so a second call
		// finds nothing left to remove.
		if (this.polyline != null) {
			this.polyline.remove();
			this.polyline = null;
		}
		this.routePoints = null;
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				markers.get(i).remove();
			}
		}
		markers = null;
	}
}
