package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.entrance.RouteListActivity;

/**
 * A failure callback that lets the user know there was an error querying for the "busRoutes"
 * folder.
 */
final class TracksQueryFailureCallback implements OnFailureListener {
  final GoogleDriveExporter exporter;

  TracksQueryFailureCallback(GoogleDriveExporter callback) {
    this.exporter = callback;
  }

  @Override
  public final void onFailure(Exception exception) {
    Log.e("BusRoutes", "Error querying tracks folder from Google Drive.", exception);
    exporter.showStatus("Error querying tracks folder from Google Drive.");

      if(exporter.activity instanceof RouteListActivity){
          ((RouteListActivity)exporter.activity).handler.sendEmptyMessageDelayed(97, 1800);
      }else if(exporter.activity instanceof RoutePhotoActivity2){
          ((RoutePhotoActivity2)exporter.activity).handler.sendEmptyMessageDelayed(97, 1800);
      }
  }
}
