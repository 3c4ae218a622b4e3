/*
 * Opens a timestamped .kml file under busroutes/ on external storage for a list of markers. It
 * exposes the open writer, the marker list and a written count, plus a helper that writes one icon
 * Style block. Callers write the document through writer. If opening fails, writer stays null, and
 * writeIconStyle needs it to be non-null.
 */
package com.obvarex.android.busroutes.io.kml;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.MarkerBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Opens a KML file for markers; RecordPanel.exportKml writes the selected ones into it.
 */
public final class KmlWriter {

	/**
	 * Evaluated once when the class loads, with a trailing slash so file names can be appended
	 * directly.
	 */
	public static final String baseDir = Environment.getExternalStorageDirectory().toString() + "/busroutes/";

	public Context context;
	public List<MarkerBean> markers;
	public String fileStem;
	public String filePath;
	public PrintWriter writer;	// null if the file could not be opened
	public int count;	// markers written

	public KmlWriter(Context context, List<MarkerBean> markers) {
		this.context = context;
		this.markers = markers;
		// The pattern adds an underscore and fourteen digits, year to second, so files made in
		// different seconds get different names.
		fileStem = context.getString(R.string.markers)
				+ new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
		new File(baseDir).mkdirs();
		filePath = baseDir + fileStem + ".kml";
		try {
			writer = new PrintWriter(new FileOutputStream(filePath));
		} catch (FileNotFoundException e) {
			Log.e("BusRoutes", "Exception", e);
		}
	}

	public static void log(String event) {
		Log.d("BusRoutes", event);
	}

	/**
	 * hotX and hotY are the icon's anchor offsets in pixels, and the scale is fixed at 1.3.
	 */
	public void writeIconStyle(String id, String icon, int hotX, int hotY) {
		writer.println("<Style id=\"" + id + "\"><IconStyle>");
		writer.println("<scale>1.3</scale>");
		writer.println("<Icon><href>" + icon + "</href></Icon>");
		writer.println("<hotSpot x=\"" + hotX + "\" y=\"" + hotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writer.println("</IconStyle></Style>");
	}
}
