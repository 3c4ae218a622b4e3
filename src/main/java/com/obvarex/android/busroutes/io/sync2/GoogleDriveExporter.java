/*
 * Exports the selected route as a gpx, kml or kmz file to a Drive folder titled busRoutes under
 * the root. writeFile starts a chain of asynchronous steps: sign-in check, root folder lookup and
 * folder search, then the callbacks that open contents, write the route and create the file. The
 * package-private fields are the state these callbacks share, and each step fills what a later one
 * reads. Every failure shows a status and calls endExport, and success does too. When no suitable
 * account is signed in, only the sign-in activity is started.
 */
package com.obvarex.android.busroutes.io.sync2;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.entrance.RouteListActivity;
import com.obvarex.android.busroutes.io.kmz.KmzWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * 导出路线到谷歌云端硬盘的busRoutes文件夹下
 */
public final class GoogleDriveExporter {
    /**
     * Owner of every Task listener registered here, and the target of status and end messages.
     */
    Activity activity;
    DriveContents driveContents;
    /**
     * Set in connectDrive; every Drive call in the chain goes through it.
     */
    DriveResourceClient driveClient;
    DriveFolder rootFolder;
    /**
     * Set by FindTracksFolderCallback for an existing folder or by TracksFolderCreatedCallback for
     * a new one; the file is created inside it.
     */
    DriveFolder tracksFolder;
    MetadataChangeSet changeSet;
    String format;
    String fileName;
    private int mode;
    /**
     * May be null; FileCreatedCallback then skips storing the drive id.
     */
    BusRouteDatabase routeDb;
    /**
     * Built by ContentsOpenedCallback for kmz and read by WriteKmzTask for its zip stream, writer
     * and time range.
     */
    KmzWriter kmzWriter;

    public GoogleDriveExporter(Activity activity, BusRouteDatabase routeDb, String format) {
        this.activity = activity;
        this.routeDb = routeDb;
        // Requires MyApplication.selectedRoute. The name is the route name, an underscore,
        // fourteen digits of the start time in the default time zone, a dot and the format, so a
        // route named Line5 exported as kmz ends in .kmz.
        Date date=new Date(MyApplication.selectedRoute.getStartTime());
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String timeSuffix = sdf.format(date);
        String routeName = MyApplication.selectedRoute.getRouteName();
        this.fileName = routeName + timeSuffix + "." + format;
        this.format = format;
        mode = MyApplication.exportMode;
        Log.d("BusRoutes", "write a file: " + fileName);
    }

    /**
     * Returns once the first step is started; the outcome arrives later through the callbacks.
     */
    public final void writeFile() {
        showStatus("Writing---");
        ensureSignedIn();
    }

    private void ensureSignedIn() {
        Set requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // Drive is connected straight away only if an account exists and its granted scopes hold both
        // entries of requiredScopes. Otherwise a sign-in asking for the same two values is
        // started.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            connectDrive(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_FILE)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(
                    activity, signInOptions);
            // The sign-in result goes to the activity under request code 191; nothing in this
            // class resumes the export or calls endExport on this path.
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), 191);
        }
    }

    private void connectDrive(GoogleSignInAccount signInAccount) {
        driveClient = Drive.getDriveResourceClient(activity.getApplicationContext(), signInAccount);
        queryRootFolder();
    }

    private void queryRootFolder() {
        // Listeners are tied to the activity, so Play services drops them if the activity stops
        // before the task completes.
        driveClient.getRootFolder().addOnSuccessListener(activity, new OnSuccessListener() {
            @Override
            public final void onSuccess(Object obj) {
                // Stored before the search because FindTracksFolderCallback creates a missing
                // folder under it.
                rootFolder = (DriveFolder) obj;
                GoogleDriveExporter.this.queryTracksFolder();
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public final void onFailure(Exception exception) {
                Log.e("BusRoutes", "Error querying root folder from Google Drive.", exception);
                showStatus("Error querying root folder from Google Drive.");
                endExport();
            }
        });
    }

    private void queryTracksFolder() {
        // Sorting ascending by modified date means FindTracksFolderCallback, which takes the first
        // folder it meets, uses the least recently modified busRoutes folder when several exist.
        SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.MODIFIED_DATE).build();
        Query.Builder queryBuilder = new Query.Builder().addFilter(Filters.and(Filters.eq(SearchableField.TRASHED, Boolean.FALSE),
                        Filters.eq(SearchableField.TITLE, "busRoutes"),
                        Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder")));
        queryBuilder.setSortOrder(sortOrder);
        Query query = queryBuilder.build();
        // queryChildren searches only the direct children of the root, so a busRoutes folder
        // nested deeper is not found and a new one is made.
        driveClient.queryChildren(rootFolder, query).addOnSuccessListener(activity, new FindTracksFolderCallback(this)).addOnFailureListener(activity, new TracksQueryFailureCallback(this));
    }

    final void showStatus(String msg) {
        Log.d("BusRoutes", msg);
        if(activity instanceof RouteListActivity){
            ((RouteListActivity) activity).showProgress(msg);
        }else if(activity instanceof RoutePhotoActivity2){
            ((RoutePhotoActivity2) activity).showProgress(msg);
        }
    }

    /**
     * Ends an export, whatever its outcome: message 97 goes to the activity's handler after
     * 1800 ms, which leaves the status visible first. Activities other than RouteListActivity and
     * RoutePhotoActivity2 get no message.
     */
    final void endExport() {
        if(activity instanceof RouteListActivity){
            ((RouteListActivity) activity).handler.sendEmptyMessageDelayed(97, 1800);
        }else if(activity instanceof RoutePhotoActivity2){
            ((RoutePhotoActivity2) activity).handler.sendEmptyMessageDelayed(97, 1800);
        }
    }

     /**
      * An inner class, so it reads the exporter's fields directly; ContentsOpenedCallback runs it
      * on its single-thread pool.
      */
     final class WriteKmzTask extends AsyncTask<String, String[], String> {
		 @Override
		 protected void onPreExecute() {
			 Log.d("BusRoutes", "-----onPreExecute:");
		 }
		 @Override
		 protected String doInBackground(String... params) {
			 // null marks a failed write and an empty string marks success; onPostExecute checks
			 // only for null.
			 return writeKmzFile();
		 }

		 @Override
		 protected void onProgressUpdate(String[]... values){
			 Log.d("BusRoutes", "-----onProgressUpdate:" + values[0][0]);
			 showStatus(values[0][0]);
		 }
		 
		 @Override
		 protected void onPostExecute(String result) {
			 Log.d("BusRoutes", "-----onPostExecute:");
             Log.d("BusRoutes", "begin to createGoogleDriveFile---- ");
             // Runs on the main thread once doInBackground has returned, so the zip stream is
             // already closed. ContentsOpenedCallback sets changeSet and driveContents before this
             // task starts. An archive that could not be written whole is not uploaded.
             if (result == null) {
                 new FileCreateFailureCallback(GoogleDriveExporter.this).onFailure(new IOException("IO Exception when writing kmz file"));
                 return;
             }
             driveClient.createFile(tracksFolder, changeSet, driveContents)
                 .addOnSuccessListener(activity, new FileCreatedCallback(GoogleDriveExporter.this))
                 .addOnFailureListener(activity, new FileCreateFailureCallback(GoogleDriveExporter.this));
		 }

		 /**
		  * Writes the kmz file: the kml document followed by the route's photos.
		  * @return an empty string, or null when writing failed
		  */
		 private String writeKmzFile(){
             try{
                 publishProgress(new String[]{"writing kmz file."});

                 //write kml part
                 ZipEntry zEntry = new ZipEntry("doc.kml");
                 kmzWriter.zipStream.putNextEntry(zEntry);

                 // PrintWriter does not throw on write errors, so the kml is written first and
                 // checkError, which also flushes the writer, then reports any failure.
                 kmzWriter.writer = new PrintWriter(kmzWriter.zipStream);

                 kmzWriter.writeKml();
                 if (kmzWriter.writer.checkError()) throw new IOException("unable to write doc.kml");

                 Log.d("BusRoutes", "begin to write photo files ");
                 //add photo files
                 ArrayList<PhotoBean> photoBeans = AppUtils.queryPhotosByDate(kmzWriter.contentResolver, kmzWriter.startTime, kmzWriter.endTime);
                 if(photoBeans != null){
                     String photoPath;
                     int photoCount = photoBeans.size();
                     Log.d("BusRoutes", "photo count=" + String.valueOf(photoCount));
                     for(int i = 0; i < photoCount; i++){
                         photoPath = photoBeans.get(i).getPath();
                         // For the third of five photos the status reads 3/5 followed by the
                         // photo's path.
                         publishProgress(new String[]{String.valueOf(i + 1) + "/" + photoCount + ": " + photoPath});
                         KmzWriter.addPhotoToZip(kmzWriter.zipStream, photoPath);
                     }
                 }else{
                     Log.d("BusRoutes", "No photoes!----");
                 }

				 publishProgress(new String[]{"Done: \n" + kmzWriter.filePath});
             } catch (IOException e) {
                 e.printStackTrace();
                 Log.e("BusRoutes", "IO Exception when writing kmz file", e);
                 return null;
             } finally{
                 if (kmzWriter.zipStream != null) {
                     try{
                         // Closing writes the end of the zip archive, which has to happen before
                         // onPostExecute creates the file.
                         kmzWriter.zipStream.close();
                     }catch(IOException e){
                         Log.e("BusRoutes", "unable to close kmz output stream.");
                         // A failed close returns null even after a complete write, so the file is
                         // not created.
                         return null;
                     }
                 }
             }
			 return "";
		 }
	 }
}
