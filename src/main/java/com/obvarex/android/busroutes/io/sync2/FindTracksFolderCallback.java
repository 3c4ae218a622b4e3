package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

/**
 * A callback for when the search for the "busRoutes" folder has finished. If the
 * folder exists, we use it as the folder where the new file is created. If
 * not, we create a new folder before creating the file.
 */
final class FindTracksFolderCallback implements OnSuccessListener {
  final GoogleDriveExporter exporter;

  FindTracksFolderCallback(GoogleDriveExporter exporter) {
    this.exporter = exporter;
  }

  @Override
  public final void onSuccess(Object obj) {
    MetadataBuffer buffer = (MetadataBuffer) obj;
    if(buffer.getCount() > 0){
        Metadata m;
        for(int i=0; i<buffer.getCount(); i++){
            m = buffer.get(i);
            if(m.isFolder()){
                this.exporter.tracksFolder = m.getDriveId().asDriveFolder();
                Log.d("BusRoutes", "mytracks folder:" + m.getTitle() + "," + m.getMimeType() + "," + m.getModifiedDate());

                // Create new contents to write the file into.
                exporter.driveClient.createContents().addOnSuccessListener(exporter.activity, new ContentsOpenedCallback(this.exporter))
                .addOnFailureListener(exporter.activity, new ContentsWriteFailureCallback(this.exporter));

                return;
            }
        }
        Log.e("BusRoutes", "mytracks folder NOT exists in Google Drive.");
    }

    // Created under rootFolder, which queryRootFolder set before this query ran.
    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("busRoutes").setMimeType("application/vnd.google-apps.folder").build();
    this.exporter.driveClient.createFolder(this.exporter.rootFolder, changeSet).addOnSuccessListener(exporter.activity, new TracksFolderCreatedCallback(this.exporter))
        .addOnFailureListener(exporter.activity, new TracksFolderCreateFailureCallback(this.exporter));
  }
}
