/*
 * Formats and parses ISO 8601 times with two shared UTC SimpleDateFormat objects, and escapes text
 * for XML. SimpleDateFormat is not thread-safe, which is why both methods that use these
 * formatters are synchronized on the class.
 */
package com.obvarex.android.busroutes.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Times in KML and GPX files: ISO 8601 in UTC, e.g. 2018-05-01T08:30:00.000Z. Also escapes XML text.
 */
public final class TimeFormat {

	private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private static final SimpleDateFormat isoFormatNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	// What may follow the seconds: a fraction, then Z or an offset.
	private static final Pattern tzPattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
	static {
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		isoFormatNoMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String escapeXml(String text) {
		if (text == null) {
			return "";
		}
		// & is replaced first; otherwise the & of every entity added afterwards would be escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static synchronized String formatTimestamp(long time) {
		return isoFormat.format(new Date(time));
	}

	/** Milliseconds of an ISO 8601 time; a time without zone is UTC. */
	public static synchronized long parseTime(String time) {
		if (time == null || time.length() < 19) {
			throw new IllegalArgumentException("Invalid time: " + time);
		}
		// Only the first 19 characters, the date and the whole seconds, go to the formatter; the
		// rest must match tzPattern.
		Date date = isoFormatNoMillis.parse(time.substring(0, 19), new ParsePosition(0));
		Matcher m = tzPattern.matcher(time.substring(19));
		if (date == null || !m.matches()) {
			throw new IllegalArgumentException("Invalid time: " + time);
		}
		long ms = date.getTime();
		if (m.group(1) != null) {
			ms += Math.round(Double.parseDouble("0" + m.group(1)) * 1000);
		}
		if (m.group(2) != null) {
			int minutes = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
			// The offset is subtracted to reach UTC. Example: a suffix of ".5+01:30" adds 500 ms,
			// then subtracts 90 minutes (5400000 ms); with "-01:30" those 90 minutes are added
			// instead.
			ms -= (m.group(2).equals("+") ? 1 : -1) * minutes * 60000L;
		}
		return ms;
	}
}
