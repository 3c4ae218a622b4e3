/*
 * Handles a successful file creation: it reports success, stores the new file's encoded drive id
 * against the selected route, and ends the export.
 */
package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.drive.DriveFile;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;

/**
 * A callback for when the new file is created: reports success and stores
 * the file's drive id for the route.
 */
final class FileCreatedCallback implements OnSuccessListener {
  final GoogleDriveExporter exporter;

  FileCreatedCallback(GoogleDriveExporter exporter) {
    this.exporter = exporter;
  }

  @Override
  public final void onSuccess(Object obj) {
    DriveFile driveFile = (DriveFile) obj;
    Log.d("BusRoutes", "Created: " + driveFile.getDriveId());
    this.exporter.showStatus("Success to export to Google Drive/mytracks/" + this.exporter.fileName);

      // The id is saved only when a database was given and it is open; endExport runs either way.
      if(this.exporter.routeDb != null && BusRouteDatabase.isOpen()){
          Log.d("BusRoutes", "write to DB: " + MyApplication.selectedRoute.getRid() + "," + driveFile.getDriveId().encodeToString());
          BusRouteDatabase.updateRouteDriveId(MyApplication.selectedRoute.getRid(), driveFile.getDriveId().encodeToString());
      }

      this.exporter.endExport();
  }
}
