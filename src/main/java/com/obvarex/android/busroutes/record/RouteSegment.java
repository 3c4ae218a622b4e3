/*
 * Holds one piece of a route: start and end names, two indices, a point list created empty, and
 * start and end points.
 */
package com.obvarex.android.busroutes.record;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class RouteSegment {
	String startName;
	String endName;
	int startIndex;
	int endIndex;
	ArrayList<LatLng> points;
	LatLng startPoint;
	LatLng endPoint;

	RouteSegment() {
		points = new ArrayList<LatLng>();
	}
}
