// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient: the location settings check, which here reports nothing.
package com.google.android.gms.location;

import android.content.Context;

public class SettingsClient {
    public SettingsClient(Context context) {
    }

    /** The real method returns a Task with the result; the app ignores it, so this does nothing and returns nothing. */
    public void checkLocationSettings(LocationSettingsRequest request) {
    }
}
