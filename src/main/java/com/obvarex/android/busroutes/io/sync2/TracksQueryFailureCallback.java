package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failure callback that lets the user know there was an error querying for the "busRoutes"
 * folder.
 */
final class TracksQueryFailureCallback implements OnFailureListener {
  final GoogleDriveExporter exporter;

  TracksQueryFailureCallback(GoogleDriveExporter exporter) {
    this.exporter = exporter;
  }

  @Override
  public final void onFailure(Exception exception) {
    Log.e("BusRoutes", "Error querying tracks folder from Google Drive.", exception);
    exporter.showStatus("Error querying tracks folder from Google Drive.");

      exporter.endExport();
  }
}
