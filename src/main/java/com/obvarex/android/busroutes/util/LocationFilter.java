/*
 * A single static check for whether a Location can be used as a place.
 */
package com.obvarex.android.busroutes.util;

import android.location.Location;

/**
 * Tells real fixes from markers: a latitude outside +-90 (100 marks a pause) or a longitude outside
 * +-180 is not a place.
 */
public final class LocationFilter {

	public static boolean isValidLocation(Location location) {
		// Null is invalid. The bounds are inclusive, so exactly 90 or -180 passes.
		return location != null && Math.abs(location.getLatitude()) <= 90.0D
				&& Math.abs(location.getLongitude()) <= 180.0D;
	}
}
