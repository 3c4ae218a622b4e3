package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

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

        this.exporter.endExport();
    }
}
