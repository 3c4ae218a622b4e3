/*
 * SAX handler that turns a GPX document into database rows: track points become tPosition rows,
 * waypoints become tMarker rows, and each track gets one tBusRoute summary row. Character data
 * accumulates in text and is consumed at each end tag. The coordinate, elevation and time values
 * seen for the current point are combined into a Location when that point's element closes. Within
 * a track, distance, bearing and maximum speed are derived from consecutive points. Insert
 * statements are queued and committed in transactions of about 512, at each track end, and at the
 * end of the document. When a point has no time, one is fabricated from the clock, unless a
 * recording is in progress, in which case the import is aborted.
 */
package com.obvarex.android.busroutes.io.gpx;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.util.LocationFilter;
import com.obvarex.android.busroutes.util.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that parses a GPX file and stores its tracks, points and
 * waypoints in the database.
 *
 */
public final class GpxParser extends DefaultHandler {

    private BusRouteDatabase database; // Use this to get database reference.
    Activity activity; // Use this to get context.
    public String routeName;
    /**
     * Number of track points queued for insert; GpxImportTask reads it after parsing.
     */
    public int positionCount;
    /**
     * Track points dropped because their timestamp equals that of the previous kept point.
     */
    public int skippedCount;
    public int markerCount;
    String filePath;
    
    private String routeType;
    private String routeDescription;
    /**
     * Metres, summed from Location.distanceTo between successive track points.
     */
    private float totalDistance;
    /**
     * Metres per second while parsing; converted to km/h when the route row is written.
     */
    private float maxSpeed;
    /**
     * Time text of the first point seen in the current track; null until one is seen.
     */
    private String trackBeginTime;
    
    // The following are used temporarily.
    private String text;
    /**
     * Supplied by the parser; used only to put line and column into error messages.
     */
    private Locator locator;
    private String latText;
    private String lonText;
    private String eleText;
    private String timeText;
    private boolean inTrack;
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
      isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Queued SQL strings; created in startDocument and replaced with a fresh list after every
     * flush.
     */
    private ArrayList<String> pendingStatements;
    /**
     * Previous kept point in the current track; distance, bearing and speed are measured from it.
     */
    private Location lastLocation;
    /**
     * Latest time seen, tracked by string comparison. This orders timestamps chronologically only
     * when they share the same ISO-8601 UTC layout.
     */
    private String trackEndTime = "";
    /**
     * Only ever set to true here, so once any track point gets a fabricated time, every later
     * track in the same file also gets zero duration and speed.
     */
    private boolean timeFabricated = false;
    /**
     * Zero until the first time is fabricated; each later fabricated time is one millisecond
     * greater.
     */
    private long lastFakeTime = 0;

    
    public GpxParser(Activity activity, BusRouteDatabase db, String path) {
        super();
  	
        this.activity = activity;
        database = db;
        filePath = path;
        routeName = "";
        positionCount = 0;
        skippedCount = 0;
        markerCount = 0;
    }

    @Override
    public final void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
      String contents = new String(ch, start, length);

      // SAX may deliver one text node in several chunks, so the chunks are joined rather than
      // replaced.
      if (text == null) {
        text = contents;
      } else {
        // Characters might be called multiple times.
        text += contents;
      }
    }
    
    @Override
    public final void startDocument() {
    	// The queue is created here, so flushPending and the insert steps rely on startDocument
    	// having been called first.
    	pendingStatements = new ArrayList<String>();
    }
    
    @Override
    public final void startElement(String namespaceURI, String localName, String qName,
        Attributes attributes) {
      
      // Elevation and time are cleared so that values from the previous point cannot carry over to
      // a point that lacks them.
      if (qName.equals("wpt")) {
        latText = attributes.getValue("lat");
        lonText = attributes.getValue("lon");
        eleText = null;
        timeText = null;
      } else if (qName.equals("trk")) {
    	Log.i("BusRoutes","<trk>---");
        // Clearing the name discards any name from metadata, so the route takes the name found
        // inside its own track element.
        routeName = null;
        routeDescription = null;
        routeType = null;
        inTrack = true;
        trackBeginTime = null;
        lastLocation = null;
        totalDistance = 0;
        maxSpeed = 0;
      } else if (qName.equals("trkseg")) {
    	Log.i("BusRoutes","<trkseg>---");
        // Do nothing.
      } else if (qName.equals("trkpt")) {
        latText = attributes.getValue("lat");
        lonText = attributes.getValue("lon");
        eleText = null;
        timeText = null;
      }
    }

    @Override
	public final void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
    	
      // A final flush commits waypoints and anything else still queued once the whole file has
      // been read.
      if (qName.equals("gpx")) {
    	  
    	  // for last time to flush remaining records.
    	  flushPending();

      } else if (qName.equals("wpt")) { 
    	  if (timeText == null) {
    	  	  resolveTime();
    		  // An empty string from resolveTime means a recording is active, and this aborts the
    		  // whole import.
    		  if ("".equals(timeText)) {
    			  throw new SAXException(formatError("during recording, a new route can't be imported. "));
    		  }
    	  }
    	  
    	  // A null result means lat or lon was missing, and the waypoint is then skipped without
    	  // error.
    	  Location location = parseLocation();
    	  if (location != null) {
    		  // Check if the location is valid.
    		  if (!LocationFilter.isValidLocation(location)) {
    			  // Throw a SAX exception which will be handled as a SAX error.
    			  throw new SAXException(formatError("Invalid location detected: " + location));
    		  }
    		  
	    	  double lat = location.getLatitude();
	    	  double lng = location.getLongitude();
	          String desc		= "";
	          // name and desc are captured wherever they appear, so inside a waypoint they hold
	          // that waypoint's own values, or the last values seen. For example, name "Stop A"
	          // with desc "north" gives "Stop A(north)", and desc alone gives "north".
	          if (routeName==null) {
	        	  if (routeDescription!=null) {
	        		  desc = routeDescription;
	        	  }
	          } else {
	        	  desc = routeName;
	        	  if (routeDescription!=null) {
	        		  desc = routeName + "(" + routeDescription + ")";
	        	  }
	          }
	          long makeTime	;
    			try {
    				makeTime = TimeFormat.parseTime(timeText);
    			} catch (IllegalArgumentException e) {
    				throw new SAXException(formatError(String.format("Unable to parse time: %s",timeText)),e);
    			}
	          markerCount++;
	          // Both coordinate pairs get the same point. With "insert or ignore", a row that
	          // breaks a table constraint is skipped instead of failing the batch.
	          String sql = "insert or ignore into tMarker (lat0, lng0, lat1, lng1, title, makeTime) values ("
	        		  		+ lat + "," + lng + "," + lat + "," + lng + ",\""
	        		  		+ escapeSql(desc) + "\"," 
	        		  		+ makeTime + ")";
	          pendingStatements.add(sql);
			  Log.d("BusRoutes","insert marker:"+lat+","+lng+desc+","+makeTime);

	          if (pendingStatements.size() > 512) {
	        	  flushPending();
	          }
    	  }

      } else if (qName.equals("trk")) {
    	  Log.i("BusRoutes","</trk>---");
        // Clearing inTrack stops waypoints that follow from updating the track's distance and
        // speed, and stops their times from moving trackBeginTime.
        inTrack = false;
        Log.i("BusRoutes","route end time:" + trackEndTime + ",name:"+routeName+",decription:" + routeDescription);
        long routeBeginTime, routeEndTime, duration;
    	float averageSpeed =0;
    	
        try {
	           routeBeginTime = TimeFormat.parseTime(trackBeginTime);
	           routeEndTime = TimeFormat.parseTime(trackEndTime);
        } catch (IllegalArgumentException e) {
           Log.e("BusRoutes", String.format("Unable to parse time: %s",timeText));
           // text must be cleared here because this early return skips the reset at the end of the
           // method. The route row is dropped, but its queued points stay in the queue for a later
           // flush.
           text = null;
           return;
        } 
	    // Duration is in milliseconds, the same unit as the parsed times.
	    duration = routeEndTime - routeBeginTime;

        routeType = (routeType == null) ? "" : routeType;
        routeDescription = (routeDescription == null) ? "" : routeDescription;

        if (timeFabricated) {
        	// Fabricated times are one millisecond apart, so any speed or duration derived from
        	// them would be meaningless; averageSpeed also stays 0.
        	maxSpeed = 0;
        	duration = 0; 
        } else {
        	if (duration == 0){
	          	averageSpeed = 0;
        	} else {
            	// Metres times 3600 divided by milliseconds gives km/h; for example, 1000 m over
            	// 600000 ms gives 6 km/h.
            	averageSpeed = totalDistance * 3600 / duration;
        	}
        }
	          
    	// maxSpeed is multiplied by 3.6 to convert metres per second to km/h, so that it matches
    	// the units of averageSpeed.
    	pendingStatements.add("insert or ignore into tBusRoute (routeName,routeDesc,routeType,startTime,endTime,duration, distance,averageSpeed,maxSpeed) values (\""
    				+ escapeSql(routeName) + "\",\"" 
    				+ escapeSql(routeDescription) + "\",\""
    				+ escapeSql(routeType) + "\"," 
                    + routeBeginTime + "," 
    				+ routeEndTime + "," 
                    + duration + "," 
    				+ totalDistance + "," 
    				+ averageSpeed + "," 
    				+ maxSpeed*3.6 + ")");
    	    	   	  
    	// Now write the new route. It's time to save the locations in one track.

        flushPending(); 

      } else if (qName.equals("trkseg")) {
    	Log.i("BusRoutes","</trkseg>---");
        // Do nothing.
      } else if (qName.equals("trkpt")) {
    	  if (timeText == null) {
        	    resolveTime();
        		if ("".equals(timeText)) {
        			throw new SAXException(formatError("during recording, a new route can't be imported. "));
        		}
        		// Only track points mark the file as having fabricated times; waypoints without a
        		// time do not.
        		timeFabricated = true;	          
    	  }
    	  
    	  // parseLocation returns null for a point with missing coordinates or a repeated
    	  // timestamp; such a point is neither counted nor stored.
    	  Location l = parseLocation();
    	  if (l != null) {
    		  
    		  double lat = l.getLatitude();
    		  double lng = l.getLongitude();
	          positionCount++;
	          // Speed is set only when the gap from the previous point exceeds 600 ms. Points
	          // without it are stored without speed or bearing columns, even though a bearing was
	          // computed.
	          if (l.hasSpeed()) {
	        	  pendingStatements.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1,speed, bearing) values( "
		    			  +lat+","+lng+","+l.getAltitude()+","+l.getTime()+","
				          +lat+","+lng+","+l.getSpeed()+","+l.getBearing()
				          +")");
		      } else {
		          pendingStatements.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1) values( "
		    			  +lat+","+lng+","+l.getAltitude()+","+l.getTime()+","
				          +lat+","+lng
				          +")");
		      }
	          
	          // If the pending statement list reaches the limit, flush them to database.
	          if (pendingStatements.size() >= 512) {
	        	  flushPending();
	          }
    	  } 
      } else if (qName.equals("name")) { 
          if (text != null) {
        	// Trimming removes whitespace between tags, which is collected into text before the
        	// element's own content.
        	routeName = text.trim();
          }
      } else if (qName.equals("desc")) {
    	  if (text != null) {
      	  	routeDescription = text.trim();
    	  }
      } else if (qName.equals("type")) {
    	  if (text != null) {
    	  	routeType = text.trim();
    	  }
      } else if (qName.equals("time")) {
    	  if (text != null) {
    		  timeText = text.trim();
    		  // The first time in a track sets both the begin and the end time; later times only
    		  // move the end time forward.
    		  if (inTrack && trackBeginTime == null) {
    			  trackBeginTime = timeText; 
    			  trackEndTime = timeText; 
    			  Log.i("BusRoutes","route begin time:"+timeText);
    		  }
    		  if (timeText.compareTo(trackEndTime) > 0) {
    			  trackEndTime = timeText;
    		  }
    	  }
      } else if (qName.equals("ele")) {
    	  if (text != null) {
    		  eleText = text.trim();
    	  }
      }
      // Clearing text after every end tag keeps one element's content from leaking into the next.
      text = null;
    }

    // Doubles the double quotes so that a value stays inside its quoted SQL literal.
    private static String escapeSql(String value) {
    	// Doubling quotes turns He said "hi" into He said ""hi"". A null input returns null.
    	return value == null ? null : value.replace("\"", "\"\"");
    }
    
    private String formatError(String message) {
    	// The message is built from the parser's current position, so the reported line and column
    	// refer to the point in the file where the element closed.
    	return String.format(
    			Locale.US,
    			"Parsing error at line: %d column: %d. %s",
    			locator.getLineNumber(),
    			locator.getColumnNumber(),
    			message);
    }
    
    /**
     * Builds a Location from the collected attribute and child values. Within a track it also
     * updates distance, bearing, speed and lastLocation. Returns null when coordinates are missing
     * or a track point repeats the previous timestamp.
     */
    private Location parseLocation() throws SAXException {
    	if (latText != null && lonText != null) {
    		double latitude;
    		double longitude;
    		try {
    			latitude = Double.parseDouble(latText);
    			longitude = Double.parseDouble(lonText);
    		} catch (NumberFormatException e) {
    			throw new SAXException(formatError(
    					String.format("Unable to parse latitude longitude: %s %s",
    							latText, lonText)), e);
    		}
    		Double altitude = null;
    		if (eleText != null) {
    			try {
    				altitude = Double.parseDouble(eleText);
    			} catch (NumberFormatException e) {
    				throw new SAXException(formatError(
    						String.format("Unable to parse altitude: %s", eleText)),e);
    			}
    		}
    		long time;
    		try {
    			time = TimeFormat.parseTime(timeText);
    		} catch (IllegalArgumentException e) {
    			throw new SAXException(formatError(String.format("Unable to parse time: %s",timeText)),e);
    		}
    		Location loc = new Location(LocationManager.GPS_PROVIDER);
    		loc.setLatitude(latitude);
    		loc.setLongitude(longitude);
    		if (altitude != null) {
    			loc.setAltitude(altitude);
    		} else {
    			// An absent elevation is cleared instead of defaulting to 0.
    			loc.removeAltitude();
    		}
    		loc.setTime(time);

    		// There is no gurantee that the accuracy and speed are valid. 
    		// When recording it is valid, but not imported from elsewhere.
    		loc.removeAccuracy();
    		if (inTrack) {
    			if (lastLocation != null) {
    				// Calculate the distance and bearing from the previous location.
    				float distance;
    				distance = lastLocation.distanceTo(loc);
    				// The distance is added before the duplicate-time check below, so a point
    				// skipped for its time still contributes its distance, while lastLocation
    				// stays at the earlier point.
    				totalDistance = totalDistance + distance;
    				loc.setBearing(lastLocation.bearingTo(loc));
    				
    				// Points with the same time as the previous one are skipped.

    				long delta = time-lastLocation.getTime();
    				if (delta == 0) {
    					skippedCount = skippedCount+1;
    					return null;
    				}
    				// Metres per millisecond times 1000 gives m/s; for example, 50 m over 5000 ms
    				// gives 10 m/s.
    				float speed = distance*1000/delta;

    				// If the time difference with last location is too small, the speed is not reliable.

    				if (delta > 600){
    					if (maxSpeed<speed) {
    						maxSpeed = speed;
    					}
    					//set speed.
    					loc.setSpeed(speed);
    				}
    			} 
    			// Only points that are kept become the reference for the next one.
    			lastLocation = loc;
    		} else {
    			// Waypoints have no predecessor, so neither bearing nor speed applies to them.
    			loc.removeBearing();
    			loc.removeSpeed();
    		}
    		return loc;
    	} else {
    		return null;
    	}
    }

    private void flushPending() {
        // Write the new locations to the track route.
        if (pendingStatements != null && pendingStatements.size()>0 ){
        	// Each batch is one transaction, so a batch either commits all its inserts or none of
        	// them; earlier batches stay committed regardless.
        	BusRouteDatabase.beginTransaction();
        	for(int i=0; i<pendingStatements.size(); i++){
        		BusRouteDatabase.execSql(pendingStatements.get(i));
        	}
    		BusRouteDatabase.setTransactionSuccessful();
        	BusRouteDatabase.endTransaction();
        	pendingStatements = new ArrayList<String>();
        }	
    }

   /**
    * This method will resolve the timeText when time does not exist.
    */
    private void resolveTime() {

    	/* Fabricated times start at the current time and increase by one
    	 * millisecond each, so the inserts stay sequential.
    	 */

        if (lastFakeTime == 0) {
            /* Refuse to import during recording.
             */
        	long actStart = AppUtils.getPrefLong(activity, "ROUTE_BEGIN_TIME", 0L);
        	if (actStart != 0) {
        		// The empty string is the signal that endElement checks before aborting the
        		// import.
        		timeText = "";
        		return;
        	} 
    		lastFakeTime = System.currentTimeMillis();
    	}  else {
    		lastFakeTime++;
    	}
        
        
    	// The same millisecond ISO layout is used as in exported files, so string comparison
    	// against trackEndTime stays chronological.
    	timeText = isoFormat.format(lastFakeTime);

		
		// in case there is no lat lng element at the beginning of the route.
		if (inTrack && trackBeginTime == null) {
			// A track whose first point lacks a time still gets a begin and end time from the
			// fabricated value.
			trackBeginTime = timeText; 
			trackEndTime = timeText; 
			Log.i("BusRoutes","route begin time:"+timeText);
		}
		// In case check fails in getting begin and end time of the route.
		if (timeText.compareTo(trackEndTime) > 0) {
			trackEndTime = timeText;
		}
    }

}
