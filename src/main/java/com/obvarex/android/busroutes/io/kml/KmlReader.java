/*
 * Reads one route file into the database as a SAX handler, whether it is plain KML or a KMZ
 * archive. parseStream sniffs the first two bytes for a ZIP signature. It then parses the stream
 * directly, or walks the archive, parsing each .kml entry and copying image entries to external
 * storage. Waypoint Placemarks become tMarker rows and each gx:Track coordinate becomes a saved
 * position; both widen the start and end times, and track points add to the distance. Everything
 * runs in one transaction, and the route row with its stats is written only when some timestamp
 * was seen.
 */
package com.obvarex.android.busroutes.io.kml;

import android.app.Activity;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.util.TimeFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a route as KmlWriter2 (.kml) or KmzWriter (.kmz: doc.kml plus images/) write it into the
 * database: the route, its track points and its markers. A KMZ's photos go to busroutes/images/.
 */
public final class KmlReader extends DefaultHandler {
	Activity activity;
	/** Where the file came from: a path, a content:// URI or, from Drive, its file name. */
	String sourceKey;
	/**
	 * Taken from the Document's own name element and used as the saved route's name; it stays
	 * empty when the file has none.
	 */
	public String routeName = "";
	/**
	 * Read only when fromDrive is true, to tag the saved route.
	 */
	public String driveId;
	/**
	 * insertedCount counts positions savePosition accepted with a positive result; photoCount
	 * counts image entries copied out of a KMZ.
	 */
	public int insertedCount, photoCount;
	private final boolean fromDrive;

	// Parsing state.
	private final ArrayList<String> path = new ArrayList<String>();
	/**
	 * Character data of the current element. It is cleared at every start and end tag, so a parent
	 * element keeps only the text after its last child.
	 */
	private final StringBuilder text = new StringBuilder();
	/**
	 * Times of the current gx:Track's when elements, which its gx:coord elements take in order.
	 */
	private final ArrayList<Long> whens = new ArrayList<Long>();
	/**
	 * Per-Placemark values reset at each Placemark start; dataName is the name attribute of the
	 * latest Data element.
	 */
	private String name, style, dataName, coordinates;
	/**
	 * pointIndex is the next entry of whens to pair with a gx:coord.
	 */
	private int color, pointIndex;
	/**
	 * startTime and endTime bound every time seen; a startTime of 0 means none has been seen yet.
	 */
	private long when, startTime, endTime;
	/**
	 * Sum of the distances between consecutive track points over the whole file.
	 */
	private float distance;
	/**
	 * The previous track point. It carries over from one track to the next, so the step between
	 * two tracks is added to distance too.
	 */
	private Location last;

	public KmlReader(Activity activity, BusRouteDatabase db, String filePath, String sourceKey, boolean fromDrive) {
		this.activity = activity;
		this.sourceKey = sourceKey;
		this.fromDrive = fromDrive;
	}

	/**
	 * Closes the stream it is given, through the buffered wrapper in the finally block, even when
	 * parsing fails.
	 */
	public void parseStream(InputStream is) throws Exception {
		InputStream in = new BufferedInputStream(is);
		// mark(2) lets the two signature bytes be read and pushed back, so the parser still sees
		// the whole stream; a ZIP archive begins with P then K.
		in.mark(2);
		boolean zipped = in.read() == 'P' && in.read() == 'K';
		in.reset();
		// Markers, positions and the route row share this transaction; if parsing throws,
		// setTransactionSuccessful is never reached before endTransaction.
		BusRouteDatabase.beginTransaction();
		try {
			if (zipped) {
				readKmz(new ZipInputStream(in));
			} else {
				parseKml(in);
			}
			// A file with no timestamps leaves startTime at 0, and then no route row is made.
			if (startTime > 0) {
				long rid = BusRouteDatabase.saveRoute(new String[]{routeName, "", ""}, startTime);
				// Speed is 3600 × distance / duration: 5000 over 1,800,000 gives 10. When all the
				// times are equal, duration is 0 and the speed stored is 0.
				long duration = endTime - startTime;
				BusRouteDatabase.updateRouteStats(rid, endTime, duration, distance,
						duration > 0 ? 3600.0f * distance / duration : 0, 0, 0, 0, 0);
				if (fromDrive) {
					BusRouteDatabase.updateRouteDriveId(rid, driveId);
				}
			}
			BusRouteDatabase.setTransactionSuccessful();
		} finally {
			BusRouteDatabase.endTransaction();
			in.close();
		}
		Log.d("BusRoutes", "KmlReader: " + routeName + ", points:" + insertedCount + ", photos:" + photoCount);
	}

	private void readKmz(ZipInputStream zip) throws Exception {
		File imageDir = new File(Environment.getExternalStorageDirectory(), "busroutes/images");
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			String entryName = entry.getName();
			// Every .kml entry is parsed into this same handler, so a second one adds to the same
			// totals and may replace routeName.
			if (entryName.endsWith(".kml")) {
				parseKml(new FilterInputStream(zip) {
					@Override
					public void close() {
						// The parser must not close the archive.
					}
				});
			} else if (entryName.startsWith("images/") && !entry.isDirectory()) {
				imageDir.mkdirs();
				// Only the last path segment is kept, so images/a/x.jpg and images/x.jpg both land
				// as x.jpg, and the later one overwrites the earlier.
				copy(zip, new File(imageDir, entryName.substring(entryName.lastIndexOf('/') + 1)));
				photoCount++;
			}
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// Stops when read returns 0 or -1; ZipInputStream reports the end of the current entry
			// as -1, so only that entry is copied.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				os.write(buffer, 0, n);
			}
		} finally {
			os.close();
		}
	}

	private void parseKml(InputStream in) throws Exception {
		// A new parser is made for each call, but this handler's fields are not reset, so state
		// carries from one call to the next.
		SAXParserFactory.newInstance().newSAXParser().parse(in, this);
	}

	/**
	 * For example, times 500, 200 and 900 leave startTime 200 and endTime 900. A time of 0 while
	 * startTime is still 0 keeps it at 0.
	 */
	private void widen(long time) {
		if (startTime == 0 || time < startTime) startTime = time;
		if (time > endTime) endTime = time;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// qName is the raw prefixed name, which is why gx:Track and gx:coord are matched with
		// their prefix.
		path.add(qName);
		text.setLength(0);
		if (qName.equals("Placemark")) {
			// Clearing these stops a Placemark with no styleUrl or coordinates from taking the
			// previous Placemark's values.
			name = style = coordinates = null;
			color = 0;
			when = 0;
		} else if (qName.equals("Data")) {
			dataName = attributes.getValue("name");
		} else if (qName.equals("gx:Track")) {
			// Each track starts its own time list, so a coord pairs only with the whens of its own
			// track.
			whens.clear();
			pointIndex = 0;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// path holds the open element names, innermost last; popping first leaves the parent on
		// top, which tells a Document name from a Placemark name.
		path.remove(path.size() - 1);
		String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
		String value = text.toString().trim();
		text.setLength(0);
		if (qName.equals("name") && parent.equals("Document")) {
			routeName = value;
		} else if (qName.equals("name") && parent.equals("Placemark")) {
			name = value;
		} else if (qName.equals("styleUrl")) {
			style = value;
		} else if (qName.equals("value") && "color".equals(dataName)) {
			color = Integer.parseInt(value);
		} else if (qName.equals("coordinates")) {
			coordinates = value;
		} else if (qName.equals("when") && parent.equals("TimeStamp")) {
			// A Placemark's TimeStamp becomes the marker's makeTime.
			when = TimeFormat.parseTime(value);
		} else if (qName.equals("when") && parent.equals("gx:Track")) {
			whens.add(TimeFormat.parseTime(value));
		} else if (qName.equals("gx:coord") && pointIndex < whens.size()) {
			savePoint(value.split("\\s+"), whens.get(pointIndex++));
		} else if (qName.equals("Placemark") && "#waypoint".equals(style) && coordinates != null) {
			String[] lngLat = coordinates.split(",");
			double lat = Double.parseDouble(lngLat[1]), lng = Double.parseDouble(lngLat[0]);
			// The marker is stored as a box whose two corners are the same point.
			BusRouteDatabase.execSql("insert into tMarker (lat0, lng0, lat1, lng1, color, title, makeTime) values (?,?,?,?,?,?,?)",
					new Object[]{lat, lng, lat, lng, color, name, when});
			widen(when);
		}
	}

	private void savePoint(String[] lngLatAlt, long time) {
		Location location = new Location("kml");
		location.setLongitude(Double.parseDouble(lngLatAlt[0]));
		location.setLatitude(Double.parseDouble(lngLatAlt[1]));
		// Altitude is set only when a third value is present and above -9999; a value at or below
		// that leaves the fix without altitude.
		if (lngLatAlt.length > 2 && Float.parseFloat(lngLatAlt[2]) > -9999) {
			location.setAltitude(Double.parseDouble(lngLatAlt[2]));
		}
		location.setTime(time);
		// Only a positive result counts as inserted, but distance and the time bounds grow either
		// way.
		if (BusRouteDatabase.savePosition(location, location) > 0) {
			insertedCount++;
		}
		if (last != null) {
			distance += AppUtils.vincentyDistance(last.getLatitude(), last.getLongitude(), location.getLatitude(), location.getLongitude());
		}
		last = location;
		widen(time);
	}
}
