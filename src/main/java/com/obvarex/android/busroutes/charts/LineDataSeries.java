/*
 * MAChart's onDraw reads color and values on every draw; a series with null values draws nothing.
 */
package com.obvarex.android.busroutes.charts;

import java.util.List;

/** One line of an MAChart: its title, colour and values, one per x position. */
public class LineDataSeries {
	public String title;
	public int color;
	public List<Float> values;
}
