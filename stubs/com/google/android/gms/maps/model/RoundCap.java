// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.RoundCap: a round polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
    public RoundCap() {
    }
}
