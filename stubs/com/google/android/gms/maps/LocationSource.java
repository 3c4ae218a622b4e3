// Stand-in for Google Maps SDK's com.google.android.gms.maps.LocationSource: a source of "my location" fixes for the map.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
