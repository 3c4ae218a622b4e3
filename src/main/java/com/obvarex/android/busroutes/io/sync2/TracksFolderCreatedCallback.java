package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.obvarex.android.busroutes.AppUtils;

/**
 * A callback for when the tracks folder is created: remembers its drive id
 * and opens new contents for the file.
 */

final class TracksFolderCreatedCallback implements OnSuccessListener {
  final GoogleDriveExporter exporter;

  TracksFolderCreatedCallback(GoogleDriveExporter exporter) {
      this.exporter = exporter;
  }

  @Override
  public final void onSuccess(Object obj) {
    com.google.android.gms.drive.DriveFolder tracksDriveFolder = (com.google.android.gms.drive.DriveFolder)obj;
    exporter.tracksFolder = tracksDriveFolder;
    Log.d("BusRoutes", "Created tracks folder. ");
    AppUtils.setPrefString(exporter.activity, "PREFS_BUSROURES_DRIVEID", this.exporter.tracksFolder.getDriveId().encodeToString());

      // Create new contents to write the file into.
      exporter.driveClient.createContents().addOnSuccessListener(exporter.activity, new ContentsOpenedCallback(this.exporter))
      .addOnFailureListener(exporter.activity, new ContentsWriteFailureCallback(this.exporter));
  }
}
