/*
 * Lets the user pick one file with the system picker and hands it to an import task chosen by its
 * name. onCreate opens the route database and launches the picker only on a fresh start.
 * onActivityResult turns the returned URI into a source string and starts GpxImportTask or
 * KmlReaderTask with this activity and the open database. The tasks can then report back through
 * showStatus and logEvent, and onDestroy closes the database again.
 */
package com.obvarex.android.busroutes.io;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.io.gpx.GpxImportTask;
import com.obvarex.android.busroutes.io.kml.KmlReaderTask;

import java.util.Locale;

/**
 * Imports a route from a GPX, KML or KMZ file the user picks, and shows how it went.
 */
public class ImportActivity extends AppCompatActivity {
	/**
	 * Marks the picker's result in onActivityResult, which ignores every other request code.
	 */
	private static final int PICK_FILE_REQUEST_CODE = 125;

	private BusRouteDatabase routeDb;
	private TextView statusView;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		statusView = (TextView) findViewById(R.id.tvImportStatus);
		analytics = FirebaseAnalytics.getInstance(this);
		routeDb = new BusRouteDatabase(this);
		routeDb.open();
		// A recreated activity, for example after rotation, skips this, so the picker is not
		// launched a second time while its first result is still pending.
		if (savedInstanceState == null) {
			// Any MIME type with the OPENABLE category, since GPX, KML and KMZ files share no
			// common type and must be readable as a stream.
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(pick, PICK_FILE_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_FILE_REQUEST_CODE) {
			return;
		}
		// Cancelling the picker, or a result that carries no URI, closes the screen with nothing
		// imported.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		// The tasks open a content URI through the resolver, and any other source as a file path.
		Uri uri = data.getData();
		String source = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
		// The test ignores case through Locale.US, so TRACK.GPX also goes to the GPX task; KML,
		// KMZ and any other name go to KmlReaderTask, with the source passed as both of its string
		// arguments.
		if (source.toLowerCase(Locale.US).endsWith(".gpx")) {
			new GpxImportTask(this, routeDb, source).execute();
		} else {
			new KmlReaderTask(this, routeDb, source, source).execute();
		}
	}

	public void showStatus(String status) {
		statusView.setText(status);
	}

	/**
	 * Each event carries the device id and the current time in milliseconds.
	 */
	public void logEvent(String eventName) {
		Bundle bundle = new Bundle();
		bundle.putString("aid", AppUtils.getDeviceId(this));
		bundle.putLong("time", System.currentTimeMillis());
		analytics.logEvent(eventName, bundle);
	}

	@Override
	protected void onDestroy() {
		// close is static, so this does not go through routeDb; it pairs with the open in
		// onCreate.
		BusRouteDatabase.close();
		super.onDestroy();
	}
}
