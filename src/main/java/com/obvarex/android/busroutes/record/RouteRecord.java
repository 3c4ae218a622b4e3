package com.obvarex.android.busroutes.record;

import java.util.ArrayList;

/**
 * One step of a planned route: its distance (m), duration (s) and travel mode, and its start and end points.
 */
public final class RouteRecord {

	int distance;
	String travelMode;
	int duration;
	ArrayList<RouteSegment> segments;

	double startLat;
	double startLng;
	double endLat;
	double endLng;

	RouteRecord() {
		segments = new ArrayList<RouteSegment>();
	}
}
