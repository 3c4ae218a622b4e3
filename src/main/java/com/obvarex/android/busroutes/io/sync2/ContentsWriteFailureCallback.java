package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.entrance.RouteListActivity;

/**
 * A failure callback that lets the user know there was an error creating
 * the file contents.
 */
final class ContentsWriteFailureCallback implements OnFailureListener {
    final GoogleDriveExporter exporter;

    ContentsWriteFailureCallback(GoogleDriveExporter exporter) {
        this.exporter = exporter;
    }

    /**
     * Logs, shows the error and sends message 97 after 1800 ms. No file is created after this
     * failure.
     */
    @Override
    public final void onFailure(Exception exception) {
        Log.e("BusRoutes", "Error while trying to create new file contents", exception);
        this.exporter.showStatus("Error while trying to create new file contents");

        if(this.exporter.activity instanceof RouteListActivity){
            ((RouteListActivity)this.exporter.activity).handler.sendEmptyMessageDelayed(97, 1800);
        }else if(this.exporter.activity instanceof RoutePhotoActivity2){
            ((RoutePhotoActivity2)this.exporter.activity).handler.sendEmptyMessageDelayed(97, 1800);
        }
    }
}
