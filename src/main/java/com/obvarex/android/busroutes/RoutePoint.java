package com.obvarex.android.busroutes;

import com.google.android.gms.maps.model.LatLng;

public final class RoutePoint {
	LatLng position;
	float speed;
	float accuracy;
	private float bearing;
	long timeMillis;
	float altitude;
	
	RoutePoint(final double aLat, final double aLng, 
			final float aS, final float aa, final float aB, final long atm, final float alt) {
		position = new LatLng(aLat, aLng);
		speed = aS;
		accuracy = aa;
		bearing = aB;
		timeMillis = atm;
		altitude = alt;
	}
}
