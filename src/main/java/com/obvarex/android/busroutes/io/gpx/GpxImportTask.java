/*
 * Imports one GPX file on a background thread by feeding it to a GpxParser, which writes tracks,
 * points and markers to the database as it goes. The path may be a plain file path or a content
 * URI. onPreExecute shows the path, and doInBackground returns 1 or -1, storing any exception text
 * in errorMessage. onPostExecute then reports the outcome using the parser's counters. Because the
 * parser commits in batches during parsing, rows written before a failure stay in the database
 * even when -1 is returned.
 */
package com.obvarex.android.busroutes.io.gpx;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.io.ImportActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * An asynchronous task that imports a GPX file into the database.
 *
 */
public final class GpxImportTask extends AsyncTask {
	  private GpxParser handler;
	  private ImportActivity activity;
	  private String errorMessage;
	  private String filePath;

	  public GpxImportTask(ImportActivity act, BusRouteDatabase db, String path) {
	    super();
	  	
	    activity = act;
	    filePath = path;
	    // A single parser serves the whole task; its routeName and positionCount are read after
	    // parsing to build the success message.
	    handler = new GpxParser(activity, db, filePath);
	  }
	  
	  @Override
	  protected final void onPreExecute() {
	    super.onPreExecute();
	    activity.showStatus(filePath);
	  }

	  @Override
	  protected final Object doInBackground(Object[] x) {
	      return parseFile();
	  }

	  @Override
	  protected final void onProgressUpdate(Object[] x) {
	    // Progress values are expected to be Strings; only the first is displayed.
	    String[] values = (String[]) x;
	    if (activity != null && !activity.isFinishing()) {
	      activity.showStatus(values[0]);
	    }
	  }

	  @Override
	  protected final void onPostExecute(Object x) {
	    // parseFile always returns 1 or -1, never null, so the unboxing here cannot fail.
	    if ( (Integer)x == -1) {
	      logEvent("Import_gpx_error");
	      showMessage(activity.getString(R.string.gpx_import_error) + ": " + errorMessage);
	    } else {
	      // positionCount counts only track points. A file containing only waypoints therefore
	      // reports "no locations", even though its markers were stored.
	      if (handler.positionCount > 0) {
	        logEvent("Import_gpx_success");
	        showMessage(activity.getString(R.string.gpx_import_hint, handler.routeName,
	            handler.positionCount));
	      } else {
	        logEvent("Import_gpx_nothing");
	        showMessage(activity.getString(R.string.import_no_locations));
	      }
	      // Both flags are raised on any non-error result, including an import that stored no
	      // points.
	      MyApplication.myRoutesNeedRefresh = true;
	      MyApplication.myRoutesChanged = true;
	    }

	    if (activity != null) {
	      if (!activity.isFinishing()) {
	      }
	    }
	  }

	  /**
	   * Parses the {@link #filePath} file.
	   * 
	   * @return 1 on success, or -1 on failure.
	   */
	  private Integer parseFile() {
	    final String TAG = "BusRoutes";
	    try {

	      Log.d(TAG,"---begin to read gpx of "+filePath);

	      Log.d(TAG,"path:"+handler.filePath);
	      // Content URIs are opened through the content resolver, everything else as a file.
	      InputStream inputStream = !handler.filePath.startsWith("content://")
	          ? new FileInputStream(handler.filePath)
	          : handler.activity.getContentResolver().openInputStream(Uri.parse(handler.filePath));
	      SAXParserFactory factory = SAXParserFactory.newInstance();
	      SAXParser saxParser = factory.newSAXParser();

	      try {
			Long parsingStartTime = System.currentTimeMillis();
			Log.d(TAG,"Now begin to parse ------ ");
			// Parsing drives the handler's callbacks, and those callbacks perform the database
			// writes, so this call returns only after every batch is committed.
			saxParser.parse(inputStream, handler);
			Log.d(TAG,"Total gpx parse time: " + 
				      (System.currentTimeMillis() - parsingStartTime) + "ms");
		  } catch ( SAXException e ) {
		    Log.d(TAG,"---"+e.toString());
		  	// The exception is logged here and rethrown, so that the outer catch records it in
		  	// errorMessage.
		  	throw e;
	
		  } catch ( IOException e ){
		    Log.d(TAG,"---"+e.toString());
		  	throw e;
		  }
	    } catch (Exception e) {
	      // Any failure ends up here, including a missing file or a parser configuration error,
	      // and yields -1.
	      errorMessage = e.toString();
	      Log.e(TAG, "Exception:", e);
	      return -1;
	    }
	    return +1;
	  }

	  private void showMessage(final String msg) {
	    if (activity != null && !activity.isFinishing()) {
	      activity.showStatus(msg);
	    }
	  }

	  private void logEvent(String eventName) {
		  if (activity != null) {
			  activity.logEvent(eventName);
		  }
	  }
	  
}
