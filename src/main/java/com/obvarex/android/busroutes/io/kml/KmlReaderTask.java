/*
 * Runs a KML/KMZ import off the main thread and reports the outcome to an ImportActivity.
 * doInBackground opens the parser's source key, either as a content URI or as a file path, and
 * hands the stream to KmlReader, which does the parsing and inserting. readKml returns -1 and
 * keeps the exception text on any failure, and 1 otherwise. onPostExecute then chooses among an
 * error message, a nothing-imported message and two success hints, using the parser's
 * insertedCount, routeName and photoCount. On every non-error result it also raises the shared
 * MyApplication refresh flags.
 */
package com.obvarex.android.busroutes.io.kml;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.io.ImportActivity;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Read kml/kmz file's lines, so that we can import it to database.
 */
public final class KmlReaderTask extends AsyncTask<Integer, String, Integer> {
	// Dependencies
	private ImportActivity activity;
	private KmlReader parser;

	private String filePath;
	private String errorMessage;
	private int photoCount = -1;

	public KmlReaderTask(ImportActivity act, BusRouteDatabase db, String path, String sourceKey) {

		activity = act;
		filePath = path;
		
		// The parser keeps the activity and source key; readKml reads both back from the parser
		// rather than from this task's own fields.
		parser = new KmlReader(activity, db, filePath, sourceKey, false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		Log.d("BusRoutes", "KmlReaderTask: onProgressUpdate:" + values[0]);
		// Status text is dropped when there is no activity or it is finishing, so no UI is touched
		// on a closing screen.
		if (activity != null && !activity.isFinishing()) {
			activity.showStatus(values[0]);
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return readKml();
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d("BusRoutes", "---onPostExecute--- ");
		
		// -1 is the only failure value readKml returns; every other path returns 1.
		if (result == -1) { // parse error
			logEvent("Error_Import_kml");
			showMessage(activity.getString(R.string.gpx_import_error) + ": " + errorMessage);
		} else {
			// If insertedCount is 0, the event is "Import_kml_nothing" and the no-locations
			// message is shown, but the refresh flags below are still set.
			logEvent(parser.insertedCount > 0 ? "Import_kml_success" : "Import_kml_nothing");
			
			if (parser.insertedCount <= 0) {
				showMessage(activity.getString(R.string.import_no_locations));
			} else {
				// photoCount is still -1 if the parse never stored a value, and that also selects
				// the hint without a photo count.
				if (photoCount <= 0) {
					showMessage(activity.getString(R.string.gpx_import_hint,
							parser.routeName,
							parser.insertedCount));
				} else {
					showMessage(activity.getString(R.string.kmz_import_hint,
							parser.routeName,
							parser.insertedCount,
							photoCount));
				}
			}
			
			MyApplication.myRoutesNeedRefresh = true;
			MyApplication.myRoutesChanged = true;
		}
		
		if (activity != null) {
			activity.isFinishing();
		}
	}

	private Integer readKml() {
		Log.d("BusRoutes", "---begin to read kml/kmz of " + filePath);

		try {
			InputStream is = null;
			// Content URIs are opened through the ContentResolver. Any other source key is opened
			// as a filesystem path. filePath is used only for logging.
			if (parser.sourceKey.startsWith("content://")) {
				Log.d("BusRoutes", "uri.path:" + Uri.parse(parser.sourceKey));
				is = parser.activity.getContentResolver().openInputStream(Uri.parse(parser.sourceKey));
			} else {
				is = new FileInputStream(parser.sourceKey);
			}

			// A null stream from the resolver skips parsing and still counts as success with
			// whatever insertedCount the parser holds.
			if (is != null) {
				parser.parseStream(is);
			}

			// photoCount stays -1 if parsing throws. onPostExecute picks the hint with a photo
			// count only when this is above zero.
			photoCount = parser.photoCount;
			
		} catch (Exception e) {
			Log.e("BusRoutes", "parse kml/kmz error", e);
			errorMessage = e.toString();
			return -1;
		}

		return 1;
	}
	
	/**
	 * publishProgress is protected, so this public wrapper lets other objects post status lines;
	 * each one reaches onProgressUpdate on the UI thread.
	 */
	public final void reportProgress(String message) {
		this.publishProgress(message);
	}
	
	private void showMessage(String message) {
		// update status.
		if (activity != null && !activity.isFinishing()) {
			activity.showStatus(message);
		}
	}

	private void logEvent(String event) {
		if (activity != null) {
			activity.logEvent(event);
		}
	}
}
