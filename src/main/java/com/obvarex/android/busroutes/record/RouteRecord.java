package com.obvarex.android.busroutes.record;

import java.util.ArrayList;

/**
 * A route with its segments and a bounding box held as min and max latitude and longitude.
 */
public final class RouteRecord {

	int routeId;
	String routeName;
	int segmentCount;
	ArrayList<RouteSegment> segments;

	double minLat;
	double minLng;
	double maxLat;
	double maxLng;

	RouteRecord() {
		segments = new ArrayList<RouteSegment>();
	}
}
