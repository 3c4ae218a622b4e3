/*
 * Exports the route held in MyApplication.selectedRoute as a KML document. Each constructor
 * captures the route's name and time range and opens a PrintWriter, either on a given stream or on
 * a timestamped file under the busroutes folder of external storage. writeKml then queries markers
 * and locations for that time range and writes, in order: a header with styles and a sensor
 * schema, a markers folder of point placemarks, and a tracks folder. The tracks folder holds a
 * start placemark, one gx:Track and an end placemark, and the document ends with a footer.
 * Progress text goes to whichever known activity type hosts the writer, and close() must be called
 * afterwards to flush the PrintWriter's buffer.
 */
package com.obvarex.android.busroutes.io.kml;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class KmlWriter2 {

	private static final String externalDir = Environment.getExternalStorageDirectory().toString();
	/**
	 * The trailing slash matters because file names are appended to this path directly.
	 */
	public static final String baseDir = externalDir + "/busroutes/";

	private final Activity activity;
	private BusRouteDatabase routeDb;

	/**
	 * Null when the file could not be opened or after close(); every write is then skipped, either
	 * by a direct check or because the caller checked first.
	 */
	private PrintWriter writer;  // 不确定可以换成BufferedWriter，因为BufferedWriter没有println()方法
	private String fileName;

	private String routeName;
	private long startTime, endTime;

	private ArrayList<Integer> reservedList1 = new ArrayList<Integer>();
	private ArrayList<Integer> reservedList2 = new ArrayList<Integer>();
	private ArrayList<Integer> reservedList3 = new ArrayList<Integer>();

	/** Writes to the given stream. */
	public KmlWriter2(Activity activity, BusRouteDatabase db, OutputStream os) {
		this.activity = activity;
		this.routeDb = db;
		
		// MyApplication.selectedRoute must already be set, or construction fails here.
		routeName = MyApplication.selectedRoute.getRouteName();
		startTime = MyApplication.selectedRoute.getStartTime();
		endTime = MyApplication.selectedRoute.getEndTime();
		
		// In stream mode fileName has no directory and serves only as the label in progress text.
		fileName = buildFileName();
		writer = new PrintWriter(os);		
	}

	public KmlWriter2(Activity act, BusRouteDatabase db) {

		activity = act;
		routeDb = db;

		routeName = MyApplication.selectedRoute.getRouteName();
		startTime = MyApplication.selectedRoute.getStartTime();
		endTime = MyApplication.selectedRoute.getEndTime();
		
		// mkdir creates only the final busroutes folder; if it cannot, opening the file below
		// throws and that case is handled there.
		File file = new File(KmlWriter2.baseDir);
		if (!file.exists()) {
			file.mkdir();
		}
		
		fileName = KmlWriter2.baseDir + buildFileName();
		try {
			writer = new PrintWriter(new FileOutputStream(fileName));
		} catch (FileNotFoundException e) {
			// After the toast, writer stays null, so writeKml still reports progress but writes
			// nothing.
			Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/** close the file explicitly.*/
	public void close() {
		if (writer != null) {
			// Closing flushes buffered output; nulling the field makes a repeated close() do
			// nothing.
			writer.close();
			writer = null;
		}
	}
	
	/**
	 * Export markers and locations to KML.
	 */
	public void writeKml() {
		Log.d("BusRoutes", "Now begin to write kml file---");

		logProgress(fileName + "\nwrite header---");
		String trackName = routeName;

		// writeIconStyle and writeSchemaField do not check writer themselves; they are only
		// reached inside this guard.
		if (writer != null) {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
			writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
			writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
			writer.println("<Document>");
			writer.println("<open>1</open>");
			writer.println("<visibility>1</visibility>");
			writer.println("<name>" + TimeFormat.escapeXml(trackName) + "</name>");
			writer.println(
					"<atom:author><atom:name>" + TimeFormat.escapeXml("Created by My Tracks from Alex Sample") + "</atom:name></atom:author>");
			writer.println("<Style id=\"track\">");
			writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
			writer.println("<IconStyle>");
			writer.println("<scale>1.3</scale>");
			writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
			writer.println("</IconStyle>");
			writer.println("</Style>");
			writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
			writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
			writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
			writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
			writer.println("<Schema id=\"schema\">");
			// sensor data:
			String note = activity.getString(R.string.description_sensor_power);
			writeSchemaField("power", note);
	        note = activity.getString(R.string.description_sensor_cadence);
			writeSchemaField("cadence", note);
	        note = activity.getString(R.string.description_sensor_heart_rate);
			writeSchemaField("heart_rate", note);
			writer.println("</Schema>");
		}

		logProgress(fileName + "\nwrite markers---");
		
		// Markers go out with an empty category, so their description is empty; the color becomes
		// its string form inside ExtendedData.
		List<MarkerBean> markers = BusRouteDatabase.getMarkers(startTime, endTime);
		if (markers.size() > 0) {
			this.writeFolderStart(activity.getString(R.string.markers));
			for (int i = 0; i < markers.size(); i++) {
				MarkerBean marker = markers.get(i);
				this.writePlacemark(marker.getTitle(), "" + marker.getColor(),
						"", "waypoint", (float) marker.getLatitude(),
						(float) marker.getLongitude(), marker.getMakeTime());
			}
			this.writeFolderEnd();
		}
		
		logProgress(fileName + "\nwrite locations---");
		
		List<LocationBean> locations = BusRouteDatabase.getLocationBeans(startTime, endTime);
		if (locations.size() > 0) {
			this.writeFolderStart(activity.getString(R.string.tracks));
			
			// The first location fixes the start placemark; the size check above guarantees the
			// list has at least one entry.
			LocationBean loc = locations.get(0);
			
			if (writer != null) {
				this.writePlacemark(activity.getString(R.string.marker_route_start), "", "", "start",
								(float) loc.getLatitude(),
								(float) loc.getLongitude(),
								loc.getLocationTime());
				writer.println("<Placemark id=\"tour\">");
				writer.println("<name>" + TimeFormat.escapeXml(trackName) + "</name>");
				writer.println("<description></description>");
				writer.println("<styleUrl>#track</styleUrl>");
				// Within gx:Track the i-th when pairs with the i-th gx:coord, so both loops below
				// walk the same list in the same order to keep the counts equal.
				writer.println("<gx:MultiTrack>");
				writer.println("<altitudeMode>absolute</altitudeMode>");
				writer.println("<gx:interpolate>0</gx:interpolate>");
			}

			if (writer != null) {
				writer.println("<gx:Track>");
			}

			for (int i = 0; i < locations.size(); i++) {
				loc = locations.get(i);
				long time = loc.getLocationTime();
				if (writer != null) {
					writer.println("<when>" + TimeFormat.formatTimestamp(time) + "</when>");
				}
			}

			for (int i = 0; i < locations.size(); i++) {
				loc = locations.get(i);
				float lat = (float) loc.getLatitude();
				float lon = (float) loc.getLongitude();
				float alt = (float) loc.getAltitude();
				if (writer != null) {
					// Space-separated longitude, latitude, altitude; for example lat 31.2, lon
					// 121.5 and alt 10 give "121.5 31.2 10.0".
					writer.println("<gx:coord>" + lon + " " + lat + " " + alt + "</gx:coord>");
				}
			}

			if (writer != null) {
				writer.println("</gx:Track>");
			}

			// The last location supplies the end placemark, mirroring the start placemark above.
			loc = locations.get(locations.size() - 1);

			if (writer != null) {
				writer.println("</gx:MultiTrack>");
				writer.println("</Placemark>");
				this.writePlacemark(activity.getString(R.string.marker_route_end), "", "", "end",
								(float) loc.getLatitude(), 
								(float) loc.getLongitude(),
								loc.getLocationTime());
			}
			
			this.writeFolderEnd();
		}
		
		logProgress(fileName + "\nwrite footer---");

		if (writer != null) {
			writer.println("</Document>");
			writer.println("</kml>");
		}
		Log.d("BusRoutes", "End of writing kml file.---");
		
		logProgress(fileName + "\nFinished---");
		
		// Once done, the progress shown on a route list is hidden and the one on the photo screen
		// is completed; other hosts are left as they are.
		if (this.activity instanceof RouteListActivity) {
			((RouteListActivity)this.activity).hideProgress();
		} else if (this.activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2)this.activity).completeProgress();
		}

	}

	private void writeFolderStart(String name) {
		if (writer != null) {
			writer.println("<Folder><name>" + TimeFormat.escapeXml(name) + "</name>");
			writer.println("<open>1</open>");
		}
	}

	private void writeFolderEnd() {
		if (writer != null) {
			writer.println("</Folder>");
		}
	}

	private void writePlacemark(String name, String color, String category, String styleId,
			float lat, float lon, long time) {
		// Returning early here also keeps writeColorData from running, since it does not check
		// writer.
		if (writer == null) {
			return;
		}
		writer.println("<Placemark>");
		writer.println("<name>" + TimeFormat.escapeXml(name) + "</name>");
		writer.println("<description>" + TimeFormat.escapeXml(category) + "</description>");
		writer.println("<TimeStamp><when>" + TimeFormat.formatTimestamp(time) + "</when></TimeStamp>");
		writer.println("<styleUrl>#" + styleId + "</styleUrl>");
		writeColorData(color);
		writer.println("<Point>");
		// Point coordinates are comma-separated as longitude then latitude, so lon 121.5 and lat
		// 31.2 give "121.5,31.2", with no altitude.
		writer.println("<coordinates>" + Float.toString(lon) + "," + Float.toString(lat) + "</coordinates>");
		writer.println("</Point>");
		writer.println("</Placemark>");
	}

	private void writeColorData(String color) {
		// Start and end placemarks pass an empty color, so they get no ExtendedData block.
		if (color == null || color.equals("")) {
			return;
		}
		writer.println("<ExtendedData>");
		writer.println("<Data name=\"color\"><value>" + color + "</value></Data>");
		writer.println("</ExtendedData>");
	}

	/**
	 * The hotspot is the icon pixel placed on the point; start and end use (32,1), while
	 * statistics and waypoint use (20,2).
	 */
	private void writeIconStyle(String id, String icon, int hotX, int hotY) {
		writer.println("<Style id=\"" + id + "\"><IconStyle>");
		writer.println("<scale>1.3</scale>");
		writer.println("<Icon><href>" + icon + "</href></Icon>");
		writer.println(
				"<hotSpot x=\"" + hotX + "\" y=\"" + hotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writer.println("</IconStyle></Style>");
	}

	private void writeSchemaField(String field, String note) {
		// Each sensor field is declared as an int array, and its display name comes from an
		// escaped string resource.
		writer.println("<gx:SimpleArrayField name=\"" + field + "\" type=\"int\">");
		writer.println("<displayName>" + TimeFormat.escapeXml(note) + "</displayName>");
		writer.println("</gx:SimpleArrayField>");
	}

	/**
	 * Every message is logged. MainActivity4 and any unlisted activity type get nothing beyond the
	 * log.
	 */
	private void logProgress(String event) {
		Log.d("BusRoutes", event);
		if (this.activity instanceof RouteListActivity) {
			((RouteListActivity)this.activity).showProgress(event);
		} else if (this.activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2)this.activity).showProgress(event);
		} else if (this.activity instanceof MainActivity4) {
			// MainActivity4 shows no progress
		} else if (this.activity instanceof SyncAndRestoreActivity) {
			((SyncAndRestoreActivity)this.activity).setProgressText(event, "");
		}
	}

	/**
	 * The start time is formatted in the default locale and time zone, so the name is the route
	 * name, then "_" and 14 digits, then ".kml".
	 */
	private String buildFileName() {
		Date date = new Date(startTime);
		SimpleDateFormat df = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
		return routeName + df.format(date) + ".kml";
	}

}
