package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failure callback that lets the user know if there was an error creating
 * the "busRoutes" folder.
 */
final class TracksFolderCreateFailureCallback implements OnFailureListener {
  final GoogleDriveExporter exporter;

  TracksFolderCreateFailureCallback(GoogleDriveExporter exporter) {
      this.exporter = exporter;
  }

  /**
   * Logs, shows the error and sends message 97 after 1800 ms. The export stops here and no
   * contents are opened.
   */
  @Override
  public final void onFailure(Exception exception) {
    Log.e("BusRoutes", "Error while trying to create tracks folder", exception);
    exporter.showStatus("Error while creating the mytracks folder on Google Drive");

      exporter.endExport();
  }

}
