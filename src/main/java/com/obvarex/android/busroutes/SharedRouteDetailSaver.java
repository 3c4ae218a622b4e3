/*
 * Takes a shared route's data, unpacks its gzip-compressed point list into a flat coordinate
 * string, and writes that string, the route's markers and its photos into the local database in
 * one transaction. It shares state with RoutePhotoActivity3: it writes activity.points directly
 * and reads photoWidth and photoHeight when building photo addresses. The steps depend on each
 * other. Points are decompressed before parsing and flattened before the UPDATE. Message 59 goes
 * to the activity's messageHandler only after the transaction has ended.
 */
package com.obvarex.android.busroutes;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obvarex.android.busroutes.bean.LatLngBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Stores a shared route's downloaded points, markers and photos, then asks the screen to redraw (message 59). */
final class SharedRouteDetailSaver implements Runnable
{

	SharedRouteDetailSaver(RoutePhotoActivity3 activity, SharedRouteBean sharedRoute)
	{
		this.activity = activity;
		this.sharedRoute = sharedRoute;
	}

	public final void run()
	{
		String aid = sharedRoute.getAid();
		// The numeric srid becomes sid text, placed unquoted into every statement.
		String sid = String.valueOf(sharedRoute.getSrid());
		List markerList = sharedRoute.getMarkerList();
		List photoList = sharedRoute.getPhotoList();
		// activity.points holds each stage in turn: the compressed text, then the decompressed
		// JSON, then the flat coordinate list.
		activity.points = sharedRoute.getPoints();
		try
		{
			// the points arrive gzip-compressed, carried as an ISO-8859-1 string
			String compressed = activity.points;
			// Null or empty text skips decompression and goes straight to parsing.
			if(compressed != null && compressed.length() != 0)
			{
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// ISO-8859-1 maps each char back to exactly one byte, so the gzip bytes come back
				// as they were sent.
				ByteArrayInputStream input = new ByteArrayInputStream(compressed.getBytes("ISO-8859-1"));
				GZIPInputStream gzipInput = new GZIPInputStream(input);
				// Reads up to 256 bytes at a time until read returns -1 at the end of the stream.
				byte[] buffer = new byte[256];
				while(true)
				{
					int read = gzipInput.read(buffer);
					if(read < 0)
						break;
					output.write(buffer, 0, read);
				}
				compressed = output.toString();
			}
			activity.points = compressed;
		}
		catch(IOException e)
		{
			Log.e("BusRoutes", "IOException", e);
			// A decompression failure returns before any database write and without sending
			// message 59.
			return;
		}
		int counter = 0;
		StringBuilder builder = new StringBuilder();
		LatLngBean latLng;
		// a route shared with no points parses to null: it has no line, but its markers and photos are still stored
		List latLngs = JSON.parseArray(activity.points, LatLngBean.class);
		// The loop's update clause appends a point after the body has added its separator. For
		// points (1.5, 2.5) and (3.5, 4.5), the first pass adds no comma and then "1.5,2.5". The
		// second pass adds "," and then "3.5,4.5", giving "1.5,2.5,3.5,4.5".
		for(Iterator iterator = (latLngs == null ? Collections.emptyList() : latLngs).iterator(); iterator.hasNext(); builder.append(latLng.getLatitude()).append(",").append(latLng.getLongitude()))
		{
			latLng = (LatLngBean)iterator.next();
			if(counter++ > 0)
				builder.append(",");
		}

		// The flat list replaces the JSON, so both the database and the activity keep only the
		// coordinates.
		activity.points = builder.toString();
		BusRouteDatabase.beginTransaction();
		// This only changes an existing tInAppShareRoute row with this sid; with no such row it
		// does nothing.
		BusRouteDatabase.execSql((new StringBuilder("UPDATE tInAppShareRoute set points=\"")).append(activity.points).append("\"").append(" where sid=").append(sid).toString());
		MarkerBean marker;
		// One INSERT runs per marker, after the marker is taken in the body. INSERT OR IGNORE
		// skips a row that breaks a table constraint instead of aborting the transaction.
		for(Iterator iterator1 = markerList.iterator(); iterator1.hasNext(); BusRouteDatabase.execSql((new StringBuilder("INSERT OR IGNORE  into tShareRouteMarker(sid, lat0, lng0, title, color, makeTime) values (")).append(sid).append(",").append(marker.getLatitude()).append(",").append(marker.getLongitude()).append(",\"").append(escapeQuotes(marker.getTitle())).append("\",").append(marker.getColor()).append(",").append(marker.getMakeTime()).append(")").toString()))
			marker = (MarkerBean)iterator1.next();

		PhotoBean photo;
		// The path column gets a full address: the AppUtils.serverUrl base, the route's aid, a
		// slash and the photo's path. The activity's photoWidth and photoHeight are then placed
		// after /w/ and /h/ in the query.
		for(Iterator iterator2 = photoList.iterator(); iterator2.hasNext(); BusRouteDatabase.execSql((new StringBuilder("INSERT OR IGNORE  into tShareRoutePhoto(sid, lat, lng, path, takeTime) values (")).append(sid).append(",").append(photo.getLatitude()).append(",").append(photo.getLongitude()).append(",\"").append(escapeQuotes((new StringBuilder()).append(AppUtils.serverUrl("http://photos.example/")).append(aid).append("/").append(photo.getPath()).append("?imageView2/2/w/").append(activity.photoWidth).append("/h/").append(activity.photoHeight).toString())).append("\",").append(photo.getTakeTime()).append(")").toString()))
			photo = (PhotoBean)iterator2.next();

		// Marking the transaction successful before endTransaction is what commits the update and
		// all inserts together.
		BusRouteDatabase.setTransactionSuccessful();
		BusRouteDatabase.endTransaction();
		// Sent after the commit, so whatever handles message 59 runs once the rows are stored.
		activity.messageHandler.sendEmptyMessage(59);
	}

	// doubles the double quotes so the value stays inside its double-quoted SQL string
	private static String escapeQuotes(String value)
	{
		// Doubling each quote keeps the value one SQL string: say "hi" becomes say ""hi"". Null
		// stays null.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	private final RoutePhotoActivity3 activity;
	private final SharedRouteBean sharedRoute;
}
