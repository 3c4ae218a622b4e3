/*
 * Writes the currently selected route to a GPX 1.1 file on external storage, named after the route
 * plus its start time. exportRoute builds the path and opens the stream, then hands it to
 * writeGpx. writeGpx loads the route's locations and markers from the database by the route's
 * start and end times, and streams them as one track segment followed by waypoints. Both methods
 * share the static activity and gpxPath fields, so progress text always names the path from the
 * most recent exportRoute call. Progress and completion are pushed to the calling screen according
 * to its concrete activity type.
 */
package com.obvarex.android.busroutes.io.gpx;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.util.TimeFormat;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.entrance.RouteListActivity;
import com.obvarex.android.busroutes.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.busroutes.record.MainActivity4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Exports a BusRoute in GPX format.
 */
public final class GpxExporter {
	
	// Status variables:
	private static Activity activity;
	/**
	 * Set only by exportRoute; a direct call to writeGpx reports whatever path was built last, or
	 * the empty string if none was.
	 */
	private static String gpxPath = "";
	
	// Note that we use '/' instead of File.separator.
	private static final String storageRoot = Environment.getExternalStorageDirectory().toString();
	private static final String routeDir    = storageRoot + "/busroutes/";

	/**
	 * Exports the selected route to a GPX file under the busroutes directory.
	 */
	public static void exportRoute(Activity act) {

		// Stored before anything else so that reportMessage can route a failure message below to
		// this screen.
		activity 		= act;
		
		File outDir 	= new File(routeDir);
		
		if (!outDir.exists()) {
			// mkdir creates only the last directory level; if it fails, the FileOutputStream below
			// throws and the failure is reported there.
			outDir.mkdir();
		}
		
		Date d = new Date(MyApplication.selectedRoute.getStartTime());
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
		// The file name is the route name, then an underscore, then 14 digits of the start time in
		// the default time zone, then ".gpx". Exporting the same route again produces the same
		// name, so the earlier file is overwritten.
		gpxPath = routeDir + MyApplication.selectedRoute.getRouteName() + sdf.format(d) + ".gpx";

		FileOutputStream os;
		try {
			os = new FileOutputStream(gpxPath);
		} catch (FileNotFoundException e) {
			// The user sees the localized error and nothing is written; writeGpx is never reached.
			reportMessage(activity.getString(R.string.can_not_build_gpx));
			e.printStackTrace();
			return;
		}
		// writeGpx closes this stream when it finishes, so exportRoute keeps no reference to it.
		writeGpx(activity, os);
		
		return;
	}

	/**
	 * Writes locations to an output stream in GPX format.
	 * @param file an output stream
	 */
	public static void writeGpx(Activity act, OutputStream file) {
		
		activity = act;
		reportMessage(gpxPath + "\n write locations---");
		
		long routeBeginTime = MyApplication.selectedRoute.getStartTime();
		long routeEndTime = MyApplication.selectedRoute.getEndTime();
		// Points are selected by time window rather than by a route id, so every location recorded
		// between the route's start and end is exported.
		List<LocationBean> locationBeans = BusRouteDatabase.getLocationBeans(routeBeginTime,routeEndTime);
		String routeName 		= MyApplication.selectedRoute.getRouteName();

		GpxFormat writer = new GpxFormat(act);
		
		// Closing this PrintWriter at the end also closes the caller's stream.
		writer.writer = new PrintWriter(file);

		if (writer.writer != null) {
			// The header declares the topografix namespace because the track's color extension
			// below uses it.
			writer.writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.writer.println("<gpx");
			writer.writer.println("version=\"1.1\"");
			writer.writer.println("creator=\"Created by My Tracks from Sam Rivers\"");
			writer.writer.println("xmlns=\"http://www.topografix.com/GPX/1/1\"");
			writer.writer.println(
					"xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
			writer.writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			writer.writer.println(
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 "
							+ "http://www.topografix.com/GPX/1/1/gpx.xsd "
							+ "http://www.topografix.com/GPX/Private/TopoGrafix/0/1 "
							+ "http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
			writer.writer.println("<metadata>");
			// Names are wrapped in CDATA, so characters such as '<' or '&' in a route name need no
			// entity escaping.
			writer.writer.println("<name>" + GpxFormat.escapeCdata(routeName) + "</name>");
			writer.writer.println("<desc>" + GpxFormat.escapeCdata("") + "</desc>");
			writer.writer.println("</metadata>");
		}
		
		
		if (writer.writer != null) {
			writer.writer.println("<trk>");
			writer.writer.println("<name>" + GpxFormat.escapeCdata(routeName) + "</name>");
		    writer.writer.println("<desc>" + GpxFormat.escapeCdata("") + "</desc>");
			writer.writer.println("<type>" + GpxFormat.escapeCdata("") + "</type>");
			writer.writer.println("<extensions><topografix:color>c0c0c0</topografix:color></extensions>");
		}


		// Begin writing the track segments.
		writer.writer.println("<trkseg>");

		// Write the points in the track segment.
		for (int i=0; i<locationBeans.size(); i++){
			LocationBean locationBean = locationBeans.get(i);
			
			double lat = locationBean.getLatitude();
			double lng = locationBean.getLongitude();
			double alt = locationBean.getAltitude();
			long time = locationBean.getLocationTime();	
			if (writer.writer != null) {
				// Coordinates get at most six decimals, altitude one decimal, and times are UTC
				// ISO-8601 with milliseconds, all through GpxFormat's shared formatters.
				writer.writer.println("<trkpt " + GpxFormat.formatLatLon(lat, lng) + ">");
				writer.writer.println("<ele>" + GpxFormat.altitudeFormat.format(alt) + "</ele>");
				writer.writer.println("<time>" + GpxFormat.isoFormat.format(time) + "</time>");
				writer.writer.println("</trkpt>");
			}
		}
		
		writer.writer.println("</trkseg>");

		if (writer.writer != null) {
			writer.writer.println("</trk>");
		}
		

		reportMessage(gpxPath + "\n write markers---");
		
		// Markers use the same time window and are written after the closing track tag as
		// standalone waypoints.
		List<MarkerBean> markerBeans = BusRouteDatabase.getMarkers(routeBeginTime, routeEndTime);

		// Write the waypoints for the marker
		for (int i = 0; i < markerBeans.size(); i++) {
			MarkerBean mBean = markerBeans.get(i);
			double lat = mBean.getLatitude();
			double lng = mBean.getLongitude();
			long time = mBean.getMakeTime();
			String title = mBean.getTitle();
			if (writer.writer != null) {
				writer.writer.println("<wpt " + GpxFormat.formatLatLon(lat, lng) + ">");
				// Marker times and names go through TimeFormat, not GpxFormat, so their format can
				// differ from that of the track points.
				writer.writer.println("<time>" + TimeFormat.formatTimestamp(time) + "</time>");
				writer.writer.println("<name>" + TimeFormat.escapeXml(title) + "</name>");
				writer.writer.println("<desc>" + TimeFormat.escapeXml("") + "</desc>");
				writer.writer.println("</wpt>");
			}
		}
		
		if (writer.writer != null) {
			writer.writer.println("</gpx>");
		}
		

		if (writer.writer != null) {
			// close flushes the buffered text to the file. Nulling the field leaves this GpxFormat
			// without a writer.
			writer.writer.close();
			writer.writer = null;
		}

		reportMessage(gpxPath + "\n Finished---");
		
		// Only these two screens get a completion callback. For any other caller the last progress
		// message simply stays shown.
		if (activity instanceof RouteListActivity) {
			((RouteListActivity) activity).hideProgress();
		} else if (activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2) activity).completeProgress();
		}
		
	}

	/**
	 * Every message is logged, whatever the caller. It is shown only on the listed screen types,
	 * and MainActivity4 deliberately gets no UI update.
	 */
	private static void reportMessage(String message){
		
		Log.d("BusRoutes", message);
		
		if (activity instanceof RouteListActivity) {
			((RouteListActivity) activity).showProgress(message);
		} else if (activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2) activity).showProgress(message);
		} else if (activity instanceof MainActivity4) {
			// Do nothing.
		} else if (activity instanceof SyncAndRestoreActivity) {
			((SyncAndRestoreActivity) activity).setProgressText(message,"");
		}
		return;
	}
	
}
