package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failure callback that lets the user know if there was an error creating
 * the new file for saving.
 */
final class FileCreateFailureCallback implements OnFailureListener {
  final GoogleDriveExporter exporter;

  FileCreateFailureCallback(GoogleDriveExporter exporter) {
    this.exporter = exporter;
  }

  /**
   * Reports the failure, then sends message 97 to the activity's handler after 1800 ms. Success
   * and the other failure callbacks end the same way.
   */
  @Override
  public final void onFailure(Exception exception) {
    Log.e("BusRoutes", "Error while trying to create the file---");
    this.exporter.showStatus("Error while trying to create the file on Google Drive/mytracks/---");

      this.exporter.endExport();
  }
}
