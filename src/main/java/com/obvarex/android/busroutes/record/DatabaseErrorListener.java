/*
 * Answers the only button of the alert that MainActivity4.onCreate shows when opening the database
 * throws an SQLException.
 */
package com.obvarex.android.busroutes.record;

import android.content.DialogInterface;
import android.util.Log;

final class DatabaseErrorListener implements DialogInterface.OnClickListener {
    final MainActivity4 activity;
    
    DatabaseErrorListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Reports the database-open failure, then closes the activity once this dialog button is
        // pressed.
        this.activity.logEvent("SQLException_create_db");
        Log.e("BusRoutes", "SQLException in open database ---");
        this.activity.finish();
    }
}
