// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: always reports Play services as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always 0, ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        // The context is unused; the real method checks the installed Play services.
        return 0;
    }

    /** There is no error to explain, so there is no dialog. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
