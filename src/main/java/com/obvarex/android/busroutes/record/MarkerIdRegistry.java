/*
 * Keeps a two-way mapping between map markers and long ids in two static HashMaps shared across
 * the process. Only the package-private constructor creates the maps, so an instance must be made
 * before putMarkerId, getMarker or getMarkerId are used. The remove, list and clear methods check
 * for null instead.
 */
package com.obvarex.android.busroutes.record;

import java.util.HashMap;
import java.util.Set;

public final class MarkerIdRegistry {

	private static HashMap<com.google.android.gms.maps.model.Marker, Long> markerIds = null;
	private static HashMap<Long, com.google.android.gms.maps.model.Marker> markersById = null;

	public static void putMarkerId(com.google.android.gms.maps.model.Marker marker, long markerBeanId) {
		markerIds.put(marker, markerBeanId);
		markersById.put(markerBeanId, marker);
	}

	public static com.google.android.gms.maps.model.Marker getMarker(long markerBeanId) {
		return markersById.get(markerBeanId);
	}

	public static long getMarkerId(com.google.android.gms.maps.model.Marker marker) {
		// Returns -1 for a marker that has no recorded id.
		if (markerIds.get(marker) == null) return -1L;
		else return markerIds.get(marker);
	}

	public static void removeMarker(com.google.android.gms.maps.model.Marker marker, long markerBeanId) {
		if (markerIds != null) markerIds.remove(marker);
		if (markersById != null) markersById.remove(markerBeanId);
	}

	public static Set<com.google.android.gms.maps.model.Marker> getAllMarkers() {
		// Returns the map's live key set, or null before the maps exist.
		if (markerIds == null) return null;
		return markerIds.keySet();
	}

	public static void clearAll(){
		if (markerIds != null) markerIds.clear();
		if (markersById != null) markersById.clear();
	}

	MarkerIdRegistry() {
		if (markerIds == null) markerIds = new HashMap<com.google.android.gms.maps.model.Marker, Long>();
		if (markersById == null) markersById = new HashMap<Long, com.google.android.gms.maps.model.Marker>();
	}
}
