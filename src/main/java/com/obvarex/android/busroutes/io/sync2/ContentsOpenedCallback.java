/*
 * Fills the new Drive contents with the selected route and creates the file from them. The MIME
 * type is picked from the exporter's format. The contents and the metadata change set are stored
 * on the shared exporter before any writing. For gpx and kml the route is written on the calling
 * thread, and createFile follows at once in the tracks folder, reporting to FileCreatedCallback or
 * FileCreateFailureCallback. For kmz the writing moves to WriteKmzTask on a single worker thread,
 * and that task creates the file once it finishes. The exporter's driveClient and tracksFolder
 * must already be set.
 */
package com.obvarex.android.busroutes.io.sync2;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;
import com.obvarex.android.busroutes.io.gpx.GpxExporter;
import com.obvarex.android.busroutes.io.kml.KmlWriter2;
import com.obvarex.android.busroutes.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A callback for when new contents are available to be written: we write the
 * route into them as gpx, kml or kmz, then create the new file with them.
 */
final class ContentsOpenedCallback implements OnSuccessListener {
    final GoogleDriveExporter exporter;

    ContentsOpenedCallback(GoogleDriveExporter exporter) {
        this.exporter = exporter;
    }

    @Override
    public final void onSuccess(Object obj) {
        DriveContents driveContents = (DriveContents)obj;

        // Stored on the exporter because createFile, here and in WriteKmzTask.onPostExecute, reads
        // the contents from there.
        this.exporter.driveContents = driveContents;
        OutputStream outputStream = driveContents.getOutputStream();
        // Only the kmz branch writes through this buffer; gpx and kml write to the raw stream.
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        // gpx, and any other format, keeps text/xml.
        String mimeType = "text/xml";

        if(this.exporter.format.equals("kml")){
            mimeType = "application/vnd.google-earth.kml+xml";
        }else if (this.exporter.format.equals("kmz")){
            mimeType = "application/vnd.google-earth.kmz";
        }

        Log.d("BusRoutes", "Creating " +  this.exporter.fileName + " with " + mimeType);

        // Kept on the exporter so the kmz task can later pass the same title, type and star to
        // createFile.
        this.exporter.changeSet =  new MetadataChangeSet.Builder().setTitle(this.exporter.fileName)
        .setMimeType(mimeType)
        .setStarred(true)
        .build();

        if(this.exporter.format.equals("gpx")){
            GpxExporter.writeGpx(exporter.activity, outputStream);

            Log.d("BusRoutes", "begin to createGoogleDriveFile---- ");
            // Create the file in the tracks folder
            this.exporter.driveClient.createFile(this.exporter.tracksFolder, this.exporter.changeSet, this.exporter.driveContents)
                    .addOnSuccessListener(exporter.activity, new FileCreatedCallback(this.exporter))
                    .addOnFailureListener(exporter.activity, new FileCreateFailureCallback(this.exporter));
        }else if(this.exporter.format.equals("kml")){
            KmlWriter2 kmlWriter = new KmlWriter2(exporter.activity, exporter.routeDb, outputStream);
            kmlWriter.writeKml();
            kmlWriter.close();

            Log.d("BusRoutes", "begin to createGoogleDriveFile---- ");
            // Create the file in the tracks folder
            this.exporter.driveClient.createFile(this.exporter.tracksFolder, this.exporter.changeSet, this.exporter.driveContents)
                    .addOnSuccessListener(exporter.activity, new FileCreatedCallback(this.exporter))
                    .addOnFailureListener(exporter.activity, new FileCreateFailureCallback(this.exporter));
        }else if (this.exporter.format.equals("kmz")){
            exporter.kmzWriter = new KmzWriter(exporter.activity, exporter.routeDb, bos);

            final LinkedBlockingQueue<Runnable> kmzMessageQueue = new LinkedBlockingQueue<Runnable>();
            // One core thread, one maximum thread and an unbounded queue give a single worker, so
            // the kmz task runs off the main thread.
            ThreadPoolExecutor kmzFileThreadPool = new ThreadPoolExecutor(1,
                    1, 0, TimeUnit.MILLISECONDS, kmzMessageQueue);
            exporter.new WriteKmzTask().executeOnExecutor(kmzFileThreadPool, new String[0]);
            // The task is queued, so shutdown lets it run and then ends the pool's thread.
            kmzFileThreadPool.shutdown();
        }
    }
}
