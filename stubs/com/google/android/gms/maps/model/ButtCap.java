// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.ButtCap: a flat polyline end, the default.
package com.google.android.gms.maps.model;

public final class ButtCap extends Cap {
    public ButtCap() {
    }
}
