/*
 * Holds one recorded location sample, a map position plus bearing, speed, accuracy, timestamp in
 * milliseconds and distance, all fixed when it is constructed.
 */
package com.obvarex.android.busroutes;

import com.google.android.gms.maps.model.LatLng;

public final class RoutePoint {
	LatLng position;
	float bearing;
	float speed;
	private float accuracy;
	long timeMillis;
	float distance;
	
	RoutePoint(final double latitude, final double longitude, 
			final float bearing, final float speed, final float accuracy, final long timeMillis, final float distance) {
		position = new LatLng(latitude, longitude);
		this.bearing = bearing;
		this.speed = speed;
		this.accuracy = accuracy;
		this.timeMillis = timeMillis;
		this.distance = distance;
	}
}
