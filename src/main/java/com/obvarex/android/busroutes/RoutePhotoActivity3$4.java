package com.obvarex.android.busroutes;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

final class RoutePhotoActivity3$4 implements GoogleMap.OnInfoWindowClickListener
{
	
	RoutePhotoActivity3$4(RoutePhotoActivity3 activity)
	{
		this.activity = activity;
	}

	public final void onInfoWindowClick(Marker marker)
	{
		String snippet = marker.getSnippet();
		if(snippet != null && !"".equals(snippet))
			return;
	}

	private final RoutePhotoActivity3 activity;
}
