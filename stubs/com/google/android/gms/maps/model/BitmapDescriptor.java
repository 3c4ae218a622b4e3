// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor: names the image a marker uses; toString says which.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
