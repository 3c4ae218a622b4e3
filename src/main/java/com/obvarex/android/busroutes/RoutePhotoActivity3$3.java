package com.obvarex.android.busroutes;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class RoutePhotoActivity3$3 implements GoogleMap.OnMarkerClickListener
{
	
	RoutePhotoActivity3$3(RoutePhotoActivity3 activity)
	{
		this.activity = activity;
	}

	public final boolean onMarkerClick(Marker marker)
	{
		return false;
	}

	private final RoutePhotoActivity3 activity;
}
