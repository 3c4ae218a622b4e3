// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.Cap: the shape drawn at a polyline's end.
package com.google.android.gms.maps.model;

public class Cap {
    protected Cap() {
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + "]";
    }
}
