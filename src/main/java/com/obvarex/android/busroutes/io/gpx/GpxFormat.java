/*
 * Holds the formatting helpers GpxExporter uses to produce GPX text: UTC ISO-8601 timestamps,
 * altitude and coordinate number formats, and CDATA wrapping. All formatters are static and
 * configured once in static blocks. The writer field is package-visible so that the exporter can
 * attach and close its own PrintWriter.
 */
package com.obvarex.android.busroutes.io.gpx;

import android.content.Context;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * {@link GpxFormat} constructs and writes GPX (http://www.topografix.com/gpx.asp) files.
 * 
 */
public final class GpxFormat {
  PrintWriter writer;
  private final Context context; 
  
  static final SimpleDateFormat isoFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
  private static final SimpleDateFormat isoFormatNoMillis = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
  private static final Pattern tzPattern = Pattern.compile(
      "^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
  /*
   * Times are written in UTC ("Z" = UTC, Zulu time).
   */
  static {
    // Without these calls the formatters would use the device time zone while still appending a
    // literal 'Z'.
    isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    isoFormatNoMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  static final NumberFormat altitudeFormat = NumberFormat.getInstance(Locale.US);
  private static final NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.US);
  static {
    // Altitude keeps one decimal with no thousands separator, so 1234.56 becomes "1234.6" rather
    // than "1,234.6".
    altitudeFormat.setMaximumFractionDigits(1);
    altitudeFormat.setGroupingUsed(false);
    coordinateFormat.setMaximumFractionDigits(6);
    // Three integer digits cover longitudes up to 180. With six decimals, 12.3456789 is written as
    // "12.345679".
    coordinateFormat.setMaximumIntegerDigits(3);
    coordinateFormat.setGroupingUsed(false);
  }


  /**
   * Creates a new {@link GpxFormat}.
   */
  public GpxFormat(Context context) {
    super();
    this.context = context;
  }

  static String formatLatLon(double lat, double lon) {
    return "lat=\"" + coordinateFormat.format(lat) + "\" lon=\"" 
    	+ coordinateFormat.format(lon) + "\"";
  }

  /**
   * Escape the cdata for a string, so that it can be put in cdata section.
   * 
   * @param cdata the original cdata string
   */
  public static String escapeCdata(String cdata) {
    if (cdata == null) {
      return "";
    }
    // A literal "]]>" would end the section early, so it is split across two sections: "a]]>b"
    // becomes "<![CDATA[a]]]]><![CDATA[>b]]>". A null input yields an empty string with no CDATA
    // wrapper.
    return "<![CDATA[" + cdata.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
  }
  
}
