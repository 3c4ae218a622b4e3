package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.c.d;

/**
 * A failure callback that logs an error querying for the "busRoutes" folder.
 */
final class TracksQueryFailureCallback implements d {
  final GoogleDriveExporter exporter;

  TracksQueryFailureCallback(GoogleDriveExporter callback) {
    this.exporter = callback;
  }

  @Override
  public final void a(Exception exception) {
    Log.e("BusRoutes", "Error querying tracks folder from Google Drive.", exception);
  }
}
