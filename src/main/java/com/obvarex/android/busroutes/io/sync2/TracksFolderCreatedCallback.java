package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.c.e;
import com.obvarex.android.busroutes.AppUtils;

/**
 * A callback for when the tracks folder is created: remembers its drive id
 * and opens new contents for the file.
 */

final class TracksFolderCreatedCallback implements e {
  final GoogleDriveExporter exporter;

  TracksFolderCreatedCallback(GoogleDriveExporter exporter) {
      this.exporter = exporter;
  }

  @Override
  public final void a(Object obj) {
    com.google.android.gms.drive.e tracksDriveFolder = (com.google.android.gms.drive.e)obj;
    exporter.tracksFolder = tracksDriveFolder;
    Log.d("BusRoutes", "Created tracks folder. ");
    AppUtils.setPrefString(exporter.activity, "PREFS_BUSROURES_DRIVEID", this.exporter.tracksFolder.a().c());

      // Create new contents to write the file into.
      exporter.driveClient.b().a(exporter.activity, new ContentsOpenedCallback(this.exporter))
      .a(exporter.activity, new ContentsWriteFailureCallback(this.exporter));
  }
}
