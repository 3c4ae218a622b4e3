/*
 * Draws a route's speeds over time on the app's own MAChart view, with time labels on the x axis
 * and speed labels on the y axis. onCreate reads the route name, average speed and two-element
 * time range from the intent and prepares ads. onStart opens the route database, and onResume,
 * which follows it, calls loadSpeeds to fill the speed list, the extremes and both label lists
 * before handing them to the chart. When the activity is finishing, onPause may show an
 * interstitial ad.
 */
package com.obvarex.android.busroutes;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.busroutes.charts.LineDataSeries;
import com.obvarex.android.busroutes.charts.MAChart;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpeedChartActivity extends AppCompatActivity {

	private float density;
	private String routeName;
	/**
	 * Taken from the intent, 0 if absent, and passed to the chart unchanged.
	 */
	private float averageSpeed;
	private long[] routeTime;
	private TextView titleView;
	private AdView adView;
	private MAChart speedChart;
	/**
	 * Speeds in km/h truncated to one decimal, one per row; loadSpeeds rebuilds the list on every
	 * call.
	 */
	private ArrayList<Float> speeds;
	private DecimalFormat speedFormat;
	/**
	 * Extremes of the untruncated speeds, used for the chart range and the y labels.
	 */
	private float maxSpeed, minSpeed;
	private InterstitialAdHelper interstitialAd;
	private boolean adShown;
	private BusRouteDatabase database;
	private ArrayList<String> yAxisLabels;
	private ArrayList<String> timeLabels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_chart);
		density = getResources().getDisplayMetrics().density;
		Intent intent = getIntent();
		routeName = intent.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeName");
		averageSpeed = intent.getFloatExtra("com.obvarex.android.busroutes.intentExtraName_routeSpeed", 0);
		routeTime = intent.getLongArrayExtra("com.obvarex.android.busroutes.intentExtraName_routeTime");
		if (routeTime.length != 2)
			finish();

		titleView = (TextView) findViewById(R.id.tvChartTitle);
		titleView.setText(routeName);
		speedChart = (MAChart) findViewById(R.id.machart);
		speedFormat = new DecimalFormat("##0.0");

		adView = (AdView) findViewById(R.id.ad);
		adShown = !AppUtils.hasNoAdsService(this);
		adShown = false;
		if (adShown) {
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new InterstitialListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}
		else
			adView.setVisibility(View.GONE);

		interstitialAd = null;

		// The interstitial helper exists only when AppUtils.shouldShowAds is true; onPause checks
		// it for null.
		if (AppUtils.shouldShowAds(this))
			interstitialAd = new InterstitialAdHelper(this, 0.5);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up navigation goes to the parent activity declared in the manifest; without one,
			// this throws instead of doing nothing.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
		    if (upIntent == null) {
		        throw new IllegalArgumentException("Activity "
		                + getClass().getSimpleName()
		                + " does not have a parent activity name specified."
		                + " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data>  "
		                + "element in your manifest?)");
		    } else {
		        NavUtils.navigateUpTo(this, upIntent);
		    }
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Returning true marks the home press as handled, so the superclass does not see it.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("BusRoutes", "SpeedChart:onConfigurationChanged---");
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adView.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			adView.setVisibility(adShown ? View.VISIBLE : View.GONE);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("BusRoutes", "SpeedChart:onStart---");
		// Opened here so the static query in loadSpeeds, run from onResume after onStart, finds an
		// open database.
		database = new BusRouteDatabase(getApplicationContext());
		database.open();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adShown) adView.resume();
		Log.d("BusRoutes", "SpeedChart:onResume---");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adView.setVisibility(View.GONE);
		}
		List<LineDataSeries> lines = new ArrayList<LineDataSeries>();
		loadSpeeds(routeTime);
		Log.d("BusRoutes", "SpeedChart:getSpeeds finished--");
		// The chart is configured only when rows exist; with none it is left untouched, and only
		// the toast from loadSpeeds appears.
		if (speeds.size()!=0) {
		LineDataSeries series = new LineDataSeries();
		series.title = "Speed";
		series.color = Color.BLACK;
		series.values = speeds;
		lines.add(series);
		speedChart.setMaxValue(maxSpeed);
		speedChart.setMinValue(minSpeed);
		speedChart.setAverageSpeed(averageSpeed);
		speedChart.setBackgroudColor(Color.WHITE);
		speedChart.setAxisXColor(Color.BLACK);
		speedChart.setAxisYColor(Color.BLACK);
		speedChart.setBorderColor(Color.BLACK);
		speedChart.setLongtitudeFontColor(Color.BLACK);
		speedChart.setLatitudeFontColor(Color.BLACK);
		speedChart.setAxisMarginTop(10f);
		speedChart.setAxisMarginRight(0f);
		speedChart.setAxisMarginLeft(60f);
		speedChart.setAxisMarginBottom(32f);
		speedChart.setAxisYTitles(yAxisLabels);
		speedChart.setAxisXTitles(timeLabels);
		speedChart.setLongtitudeFontSize(24);
		speedChart.setLatitudeFontSize(24);
		speedChart.setLatitudeColor(Color.GRAY);
		speedChart.setLongitudeColor(Color.GRAY);
		speedChart.setMaxPointNum(speeds.size());
		speedChart.setDisplayAxisXTitle(true);
		speedChart.setDisplayAxisYTitle(true);
		speedChart.setDisplayLatitude(true);
		speedChart.setDisplayLongitude(true);
		speedChart.setLineData(lines);
		}
		Log.d("BusRoutes", "SpeedChart:draw finished---");
	}


	@Override
	public void onPause() {
		if (adShown) adView.pause();
		super.onPause();
		Log.d("BusRoutes", "SpeedChart: onPause()---");
		// The interstitial is shown only on a real exit, not when the activity is merely paused
		// for another screen.
		if (isFinishing()) {
			if (interstitialAd != null) {
				Log.d("BusRoutes", "display Interstitial Ad-----");
				interstitialAd.showInterstitial();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("BusRoutes", "SpeedChart:onStop---");
		if (database != null)
			BusRouteDatabase.close();
	}

	@Override
	public void onDestroy() {
		// The banner view is destroyed before the superclass tears the activity down.
		adView.destroy();
		super.onDestroy();
		Log.d("BusRoutes", "SpeedChart:onDestroy---");
	}

	/**
	 * Fills speeds, timeLabels and yAxisLabels from one query over the time range, converting each
	 * speed to km/h and tracking the extremes. An empty result leaves all three lists empty and
	 * shows a toast.
	 */
	private void loadSpeeds(long[] timeRange) {
		speeds = new ArrayList<Float>();
		timeLabels = new ArrayList<String>();
		yAxisLabels = new ArrayList<String>();
		Cursor c = BusRouteDatabase.queryPositionSpeeds(timeRange[0], timeRange[1]);
		if (c.getCount() == 0) {
			ToastUtils.showToastWithDuration(this.getApplicationContext(),R.string.no_speed,
					Toast.LENGTH_SHORT);
		}
		else {
			/*
			 * The Cursor contains a record for each point.
			 */
			float speed;
			int count = 0;
			maxSpeed = 0;
			// Starts high so the first row below it sets the minimum.
			minSpeed = 5000;
			// about ten time labels along the x axis
			int labelInterval = c.getCount()/10+1;
			while (c.moveToNext()) {
				// Get the field values
				speed = c.getFloat(0);
					speed = speed * 3.6f;
				long timeStamp = c.getLong(1);

				// Casting to int drops the fraction toward zero, so 12.37 becomes 12.3 rather than
				// being rounded to 12.4.
				int tenths = (int) (speed*10);
				float truncatedSpeed = tenths / 10f;
				// The extremes use the full speed, not the truncated one.
				if (speed>maxSpeed) maxSpeed=speed;
				if (speed<minSpeed) minSpeed=speed;
				speeds.add(truncatedSpeed);
				// For example, 25 rows give an interval of 3, so labels fall on rows 0, 3 … 24,
				// nine in all.
				if (count%labelInterval == 0 )
					timeLabels.add((new Timestamp(timeStamp)).toString().substring(11,16));
				count++;
			}
			// Equal extremes get a single label; for a whole-number speed, the span used below
			// would be 0 and the loop would not advance.
			if (maxSpeed == minSpeed) {
				yAxisLabels.add(speedFormat.format(maxSpeed));
			}
			else {
				// Labels run from the floor of the minimum to the ceiling of the maximum, a tenth
				// of that span apart. For example, min 3.4 and max 43.4 give labels 3, 7.1 … 44,
				// eleven in all.
				float interval = (float) (Math.ceil(maxSpeed)-Math.floor(minSpeed))/10;

				int i = (int) Math.floor(minSpeed);
				int j = (int) Math.ceil(maxSpeed);
				// Adding half an interval to the bound keeps the top label despite float drift
				// from the repeated additions.
				for (float k = i; k <=j+interval/2; k+=interval) {
					yAxisLabels.add(speedFormat.format(k));
				}
			}
		}
		if (c != null) c.close();
	}

}
