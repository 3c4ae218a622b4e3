/*
 * A custom View that draws a line chart on each onDraw from state set through its setters. The
 * plot area is the view minus the four axis margins. Horizontal grid lines and y titles are spread
 * over axisYTitles, vertical ones and x titles over axisXTitles. Each series in lineData is scaled
 * between minValue and maxValue and spread over maxPointNum x positions. A dashed red line marks
 * averageSpeed on the same scale. Only setLineData calls invalidate, so the other setters take
 * effect on the next redraw.
 */
package com.obvarex.android.busroutes.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * A line chart: a border, evenly spaced grid lines (latitudes across, longitudes down) labelled
 * with the y and x titles, the lines of setLineData over maxPointNum x positions between
 * minValue and maxValue, and a dashed line at the average speed.
 */
public class MAChart extends View {
	/**
	 * All three default to 0, so without setters the range falls back to 1 and the average line
	 * sits on the x axis.
	 */
	private float maxValue, minValue, averageSpeed;
	private int backgroudColor = Color.WHITE, axisXColor, axisYColor, borderColor;
	private int longtitudeFontColor, latitudeFontColor, latitudeColor = Color.GRAY, longitudeColor = Color.GRAY;
	private float axisMarginTop, axisMarginRight, axisMarginLeft, axisMarginBottom;
	private List<String> axisXTitles, axisYTitles;
	/**
	 * maxPointNum defaults to 0. The step then divides by 1, so the second point of a series
	 * already lands on the right edge.
	 */
	private int longtitudeFontSize = 12, latitudeFontSize = 12, maxPointNum;
	private boolean displayAxisXTitle, displayAxisYTitle, displayLatitude, displayLongitude;
	private List<LineDataSeries> lineData;
	/**
	 * One paint is shared by every drawing step, so each step sets its own style and colour before
	 * drawing.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MAChart(Context context) {
		super(context);
	}

	public MAChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The background is filled first, so a plot area that is too small still shows it.
		canvas.drawColor(backgroudColor);
		float left = axisMarginLeft, top = axisMarginTop;
		float right = getWidth() - axisMarginRight, bottom = getHeight() - axisMarginBottom;
		// Stops when the margins leave no width or height. The background fill above is then all
		// that is drawn.
		if (right <= left || bottom <= top) return;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(borderColor);
		// The border frames the whole view, not the plot area. Width-1 and height-1 keep the right
		// and bottom strokes inside the view.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
		int rows = axisYTitles == null ? 0 : axisYTitles.size();
		for (int i = 0; i < rows; i++) {
			// Rows run from the bottom up, the first at bottom and the last at top. With 3 titles,
			// top 10 and bottom 110, the y values are 110, 60 and 10. A single title sits at
			// bottom, which also avoids dividing by zero.
			float y = rows == 1 ? bottom : bottom - (bottom - top) * i / (rows - 1);
			if (displayLatitude) {
				paint.setColor(latitudeColor);
				canvas.drawLine(left, y, right, y, paint);
			}
			// The y titles are drawn at x 2, in the left margin, on their grid line's y.
			if (displayAxisYTitle) drawText(canvas, axisYTitles.get(i), 2, y, latitudeFontColor, latitudeFontSize);
		}
		int cols = axisXTitles == null ? 0 : axisXTitles.size();
		for (int i = 0; i < cols; i++) {
			// This divides by cols, not cols - 1, so the last line stops one step short of right.
			// With 4 titles over a width of 400 starting at 0, the lines fall at 0, 100, 200 and
			// 300.
			float x = left + (right - left) * i / Math.max(cols, 1);
			if (displayLongitude) {
				paint.setColor(longitudeColor);
				canvas.drawLine(x, top, x, bottom, paint);
			}
			// Each x title's baseline is one font size below the x axis.
			if (displayAxisXTitle) drawText(canvas, axisXTitles.get(i), x, bottom + longtitudeFontSize, longtitudeFontColor, longtitudeFontSize);
		}
		paint.setColor(axisXColor);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setColor(axisYColor);
		canvas.drawLine(left, top, left, bottom, paint);
		float range = maxValue - minValue;
		// An equal or inverted min and max would divide by zero or flip the chart, so the range
		// falls back to 1.
		if (range <= 0) range = 1;
		// Point i is at left + step * i. With a width of 300 and maxPointNum 4, the step is 100
		// and the points fall at 0, 100, 200 and 300.
		float step = (right - left) / Math.max(maxPointNum - 1, 1);
		paint.setStrokeWidth(2);
		if (lineData != null) for (LineDataSeries series : lineData) {
			paint.setColor(series.color);
			for (int i = 1; series.values != null && i < series.values.size(); i++) {
				// A value maps to bottom minus its share of the range times the plot height. With
				// min 0, max 50, top 10 and bottom 110, the value 25 lands at y 60.
				canvas.drawLine(left + step * (i - 1), bottom - (series.values.get(i - 1) - minValue) / range * (bottom - top),
						left + step * i, bottom - (series.values.get(i) - minValue) / range * (bottom - top), paint);
			}
		}
		paint.setColor(Color.RED);
		float avgY = bottom - (averageSpeed - minValue) / range * (bottom - top);
		// Draws 8-pixel dashes every 16 pixels, cutting the last dash at right.
		for (float x = left; x < right; x += 16) canvas.drawLine(x, avgY, Math.min(x + 8, right), avgY, paint);
	}

	/**
	 * The text needs FILL, and the style is put back to STROKE because the shared paint then draws
	 * lines. The colour and text size stay as set here.
	 */
	private void drawText(Canvas canvas, String text, float x, float y, int color, int size) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTextSize(size);
		canvas.drawText(text, x, y, paint);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMaxValue(float maxValue) { this.maxValue = maxValue; }
	public void setMinValue(float minValue) { this.minValue = minValue; }
	public void setAverageSpeed(float averageSpeed) { this.averageSpeed = averageSpeed; }
	public void setBackgroudColor(int color) { backgroudColor = color; }
	public void setAxisXColor(int color) { axisXColor = color; }
	public void setAxisYColor(int color) { axisYColor = color; }
	public void setBorderColor(int color) { borderColor = color; }
	public void setLongtitudeFontColor(int color) { longtitudeFontColor = color; }
	public void setLatitudeFontColor(int color) { latitudeFontColor = color; }
	public void setLatitudeColor(int color) { latitudeColor = color; }
	public void setLongitudeColor(int color) { longitudeColor = color; }
	public void setAxisMarginTop(float margin) { axisMarginTop = margin; }
	public void setAxisMarginRight(float margin) { axisMarginRight = margin; }
	public void setAxisMarginLeft(float margin) { axisMarginLeft = margin; }
	public void setAxisMarginBottom(float margin) { axisMarginBottom = margin; }
	public void setAxisXTitles(List<String> titles) { axisXTitles = titles; }
	public void setAxisYTitles(List<String> titles) { axisYTitles = titles; }
	public void setLongtitudeFontSize(int size) { longtitudeFontSize = size; }
	public void setLatitudeFontSize(int size) { latitudeFontSize = size; }
	public void setMaxPointNum(int num) { maxPointNum = num; }
	public void setDisplayAxisXTitle(boolean display) { displayAxisXTitle = display; }
	public void setDisplayAxisYTitle(boolean display) { displayAxisYTitle = display; }
	public void setDisplayLatitude(boolean display) { displayLatitude = display; }
	public void setDisplayLongitude(boolean display) { displayLongitude = display; }

	/**
	 * The only setter that redraws, so it should come after the other setters for them to show at
	 * once.
	 */
	public void setLineData(List<LineDataSeries> lineData) {
		this.lineData = lineData;
		invalidate();
	}
}
