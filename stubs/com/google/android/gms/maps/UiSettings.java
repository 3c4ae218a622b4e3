// Stand-in for Google Maps SDK's com.google.android.gms.maps.UiSettings: the stand-in map draws no controls, so the switches the app sets change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /**
     * These setters do nothing here, while the real ones turn map controls and gestures on or off.
     */
    public void setZoomControlsEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
    public void setMyLocationButtonEnabled(boolean enabled) { }
    public void setMapToolbarEnabled(boolean enabled) { }
    public void setScrollGesturesEnabled(boolean enabled) { }
    public void setZoomGesturesEnabled(boolean enabled) { }
    public void setTiltGesturesEnabled(boolean enabled) { }
    public void setRotateGesturesEnabled(boolean enabled) { }
}
