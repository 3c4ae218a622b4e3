// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: receives the fixes a FusedLocationProviderClient asked for.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
