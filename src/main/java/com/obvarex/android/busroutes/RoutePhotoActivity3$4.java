package com.obvarex.android.busroutes;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class RoutePhotoActivity3$4 implements GoogleMap.d
{
	
	RoutePhotoActivity3$4(RoutePhotoActivity3 activity)
	{
		this.activity = activity;
	}

	public final void a(Marker marker)
	{
		String snippet = marker.d();
		if(snippet != null && !"".equals(snippet))
			return;
	}

	private final RoutePhotoActivity3 activity;
}
