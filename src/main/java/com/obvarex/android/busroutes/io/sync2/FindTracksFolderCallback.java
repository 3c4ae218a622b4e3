package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.c.e;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.k;
import com.google.android.gms.drive.l;

/**
 * A callback for when the search for the "busRoutes" folder has finished. If the
 * folder exists, we use it as the folder where the new file is created. If
 * not, we create a new folder before creating the file.
 */
final class FindTracksFolderCallback implements e {
  final GoogleDriveExporter exporter;

  FindTracksFolderCallback(GoogleDriveExporter callback) {
    this.exporter = callback;
  }

  @Override
  public final void a( Object obj) {
    k buffer = (k) obj;
    if(buffer.b() > 0){
        j m;
        for(int i=0; i<buffer.b(); i++){
            m = buffer.b(i);
            if(m.e()){
                this.exporter.tracksFolder = m.b().b();
                Log.d("BusRoutes", "mytracks folder:" + m.d() + "," + m.a() + "," + m.c());

                // Create new contents to write the file into.
                exporter.driveClient.b().a(exporter.activity, new ContentsOpenedCallback(this.exporter))
                .a(exporter.activity, new ContentsWriteFailureCallback(this.exporter));

                return;
            }
        }
        Log.e("BusRoutes", "mytracks folder NOT exists in Google Drive.");
    }

    // Created under rootFolder, which queryRootFolder set before this query ran.
    l changeSet = new l.a_2().b("busRoutes").a("application/vnd.google-apps.folder").b();
    this.exporter.driveClient.a(this.exporter.rootFolder, changeSet).a(exporter.activity, new TracksFolderCreatedCallback(this.exporter))
        .a(exporter.activity, new TracksFolderCreateFailureCallback(this.exporter));
  }
}
