/*
 * Shows a route's recorded speed and altitude as two lines on one chart, with speed on a left axis
 * and altitude on a right axis, for the time range passed in the starting intent. onCreate reads
 * the route name and the two-element start/stop time array, chooses unit factors and labels from
 * preferences, and sets up the banner ad. onStart opens the route database. onResume, which
 * follows it, queries the rows, resamples them onto a regular time grid, converts both series into
 * the chosen units, and only then sizes the axes from the maxima found. onStop closes the database
 * again.
 */
package com.obvarex.android.busroutes;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SpeedAltitudeChartActivity extends AppCompatActivity implements
		OnChartValueSelectedListener {

	private LineChart chart;
	
	private AdView adView;
	/**
	 * Set from AppUtils.hasNoAdsService at creation; portrait shows the banner only when this is
	 * true, while landscape always hides it.
	 */
	private boolean adShown;
	private BusRouteDatabase database;
	/**
	 * Start and stop of the queried range; their difference divided by the row count gives the
	 * grid step in loadChartData.
	 */
	private long[] routeTime;
	/**
	 * Largest converted speed and altitude from the last load; loadChartData resets them only when
	 * rows exist, and onResume sizes the axis tops from them.
	 */
	private float maxSpeed;
	private float maxAltitude;
	
	private String distanceUnit,altitudeUnit,speedUnit;
	private DecimalFormat decimalFormat;
	/**
	 * Multipliers applied to km/h speeds and metre altitudes; both stay 1 for the metric default.
	 */
	private float distanceFactor,altitudeFactor;
	private String distanceUnitLabel,speedUnitLabel;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApplication.alwaysEnglish)
			AppUtils.forceEnglish(this);
		setContentView(R.layout.activity_speed_altitude_chart);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.statusbar_background));
		}
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Intent intent = getIntent();
		String name = intent.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeName");
		routeTime = intent.getLongArrayExtra("com.obvarex.android.busroutes.intentExtraName_routeTime");
		if (routeTime.length != 2)
			finish();

		distanceUnit = AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        speedUnit = AppUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
        Log.d("BusRoutes", "RLA:DistanceUnitValue="+distanceUnit+", SpeedUnitValue="+speedUnit);
        distanceFactor = 1.0f;
		altitudeFactor = 1.0f;
		distanceUnitLabel = "km";
		altitudeUnit = "m";
		// Preference value 2 selects miles with feet and 3 selects nautical miles with feet; any
		// other value keeps kilometres and metres. 0.621371 and 0.5399568 are miles and nautical
		// miles per kilometre, and 3.28084 is feet per metre.
		if ("2".equals(distanceUnit)) {
			distanceFactor = 0.621371f;
			altitudeFactor = 3.28084f;
			distanceUnitLabel = "mi";
			altitudeUnit = "ft";
		}
		else if ("3".equals(distanceUnit)) {
			distanceFactor = 0.5399568f;
			altitudeFactor = 3.28084f;
			distanceUnitLabel = "nm";
			altitudeUnit = "ft";
		}
		speedUnitLabel = "km/h";
		// A pace setting takes the label over the distance unit, because pace is worked out from
		// km/h and is never scaled by distanceFactor.
		if ("2".equals(speedUnit)) {
			speedUnitLabel = "min/km";
		}
		else if ("2".equals(distanceUnit)) {
			speedUnitLabel = "mph";
		}
		else if ("3".equals(distanceUnit)) {
			speedUnitLabel = "knot";
		}
		decimalFormat = new DecimalFormat("##0.0");

		((TextView) findViewById(R.id.tvChartTitle)).setText(name+" ("+AppUtils.formatTimestamp(routeTime[0], 10)+")");
		
		chart = (LineChart) findViewById(R.id.mChart);
		chart.setOnChartValueSelectedListener(this);
		

		adView = (AdView) findViewById(R.id.ad);
		adShown = !AppUtils.hasNoAdsService(this);
		if (adShown) {
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new InterstitialListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}
		else
			adView.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Home finishes the activity, but the call still reaches the superclass and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("BusRoutes", "SpeedChart:onConfigurationChanged---");
		super.onConfigurationChanged(newConfig);
		// Landscape always hides the banner; portrait restores it only when ads are enabled, so it
		// never reappears on a device without ads.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			adView.setVisibility(View.GONE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (adShown)
				adView.setVisibility(View.VISIBLE);
			else
				adView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("BusRoutes", "SpeedChart:onStart---");
		// Opened here so that the static query in loadChartData, run from onResume after onStart,
		// finds an open database; onStop closes it through the static close.
		database = new BusRouteDatabase(this);
		database.open();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adShown) adView.resume();
		Bundle bundle = new Bundle();
		// Each resume logs an analytics event carrying the device id and the current time.
		bundle.putString("aid", AppUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent("Resume_Speed_Altitude_Chart", bundle);

		Log.d("BusRoutes", "SpeedChart:onResume---");
		// The check repeats here because onConfigurationChanged runs only on a change, not for the
		// orientation the activity starts in.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adView.setVisibility(View.GONE);
		}
        // no description text
        chart.setDescription("");
        chart.setNoDataTextDescription("You need to provide data for the chart.");
        // enable touch gestures
        chart.setTouchEnabled(true);
        
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);
        chart.setBackgroundColor(Color.LTGRAY);
        // Data must load before the axis setup below, which reads the maxSpeed and maxAltitude
        // values this call fills in.
        loadChartData(routeTime);

        chart.animateX(1500);

        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        
        // get the legend
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTypeface(tf);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The speed axis tops out at 1.9 times the peak, so a 40 km/h peak gives 76 and leaves
        // room above the line; both axes start at 0.
        leftAxis.setAxisMaxValue(maxSpeed*1.9f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(true);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTypeface(tf);
        rightAxis.setTextColor(Color.RED);
        // Altitude gets less headroom than speed: a 200 m peak gives an axis top of 220.
        rightAxis.setAxisMaxValue(maxAltitude*1.1f);
        rightAxis.setAxisMinValue(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
	}


	@Override
	public void onPause() {
		if (adShown) adView.pause();
		super.onPause();
		Log.d("BusRoutes", "SpeedChart: onPause()---");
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
		super.onDestroy();
		Log.d("BusRoutes", "SpeedChart:onDestroy---");
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		Log.i("Entry selected", e.toString());
	}

	@Override
	public void onNothingSelected() {
		Log.i("Nothing selected", "Nothing selected.");
	}

	/**
	 * Reads one row per recorded position between the two times: speed in column 0, time in column
	 * 1, altitude in column 2. It converts units and builds the x labels and both entry lists so
	 * that entry index i matches label i. When the query yields nothing it shows a toast and
	 * returns without touching the chart.
	 */
	private void loadChartData(long[] timeRange) {

		 long startTime = timeRange[0];
         long stopTime = timeRange[1];

         // The Cursor contains a record for each point. 
         Cursor c = BusRouteDatabase.queryPositionSpeeds(startTime, stopTime);
         if (c == null || c.getCount() == 0) {
        	 ToastUtils.showToastWithDuration(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
        	 return;
         }
         int count = c.getCount();
         ArrayList<String> xVals = new ArrayList<String>(count);
         ArrayList<Entry> speedEntries = new ArrayList<Entry>(count);
         ArrayList<Entry> altitudeEntries = new ArrayList<Entry>(count);
         int i = 0;
         float sp; long t; float al;
         // Previous row's time and converted values; they start at 0, so a missing reading in the
         // first row plots as 0.
         long prevTime=0;float prevSpeed=0;float prevAltitude=0;
         maxAltitude=0;maxSpeed=0;
         // points are placed on a regular time grid; gaps are filled with the nearer point's values
         int step = (int) (timeRange[1]-timeRange[0])/c.getCount();
         long lastTimeStamp = 0;
         while (c.moveToNext()) {
         	// Get the field values
         	sp = c.getFloat(0);
         	// Readings below -9998 are not converted; the previous row's already converted speed
         	// is repeated instead.
         	if (sp<-9998)
         		sp=prevSpeed;
         	else {
         		// 3.6 turns metres per second into km/h, and distanceFactor then rescales to mph
         		// or knots: 10 m/s gives 36 km/h, or about 22.4 mph.
         		sp = sp * 3.6f;
         		if ("2".equals(speedUnit)) {
         			// Pace in minutes per km: 18 km/h gives 3.33. A speed of 0 has no pace
         			// and gives 0.
         			sp = sp < 0.0001f ? 0f : 60f / sp;
            	}
            	else {
            		sp = sp * distanceFactor;
            	}
         	}
         	t = c.getLong(1);
         	al = c.getFloat(2);
         	// Altitude follows the same rule: a low reading repeats the previous converted
         	// altitude, and any other reading is scaled to feet when a non-metric unit is set.
         	if (al<-9998)
         		al=prevAltitude;
         	else {
         		al = al * altitudeFactor;
         	}
         	
         	// Maxima are taken over every row, including rows dropped from the grid, so an axis
         	// can reach above the highest plotted point.
         	if (sp>maxSpeed)
         		maxSpeed=sp;
         	if (al>maxAltitude)
         		maxAltitude=al;
         	
         	// The first row anchors the grid. Later rows are plotted only when they fall exactly
         	// on the next slot. Rows between slots are dropped but still feed prevSpeed and prevAltitude.
         	if (i==0 || lastTimeStamp+step == t) {
         		// Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.f, so characters 11 to 15
         		// give the hh:mm label.
         		xVals.add(new Timestamp(t).toString().substring(11, 16));
 				speedEntries.add(new Entry(sp, i));
 				altitudeEntries.add(new Entry(al, i++));
 				lastTimeStamp = t;
         	}
         	else if (lastTimeStamp+step < t) {
         		for (long tt=lastTimeStamp+step;tt<t;tt+=step) {
         			xVals.add(new Timestamp(tt).toString().substring(11, 16));
         			// A slot takes the previous row's values when it is nearer prevTime than t. For
         			// example, with prevTime=0, t=100 and step=30, slot 30 takes the previous values
         			// and slots 60 and 90 this row's.
         			if ( (tt-prevTime) < (t-tt)) {
         				speedEntries.add(new Entry(prevSpeed, i));
             			altitudeEntries.add(new Entry(prevAltitude, i++));
         			}
         			else {
         				speedEntries.add(new Entry(sp, i));
             			altitudeEntries.add(new Entry(al, i++));
         			}
         			lastTimeStamp = tt;
         		}
         	}
         	// Updated for every row, plotted or not, so gap filling and missing-reading
         	// substitution always use the row just read.
         	prevTime = t;
         	prevSpeed = sp;
         	prevAltitude = al;
         }
         c.close();

		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		{
			// The legend text puts the current speed unit label into a format string resource.
			String speedLegend = String.format(getString(R.string.speed_axis_hint), speedUnitLabel);

			LineDataSet set1 = new LineDataSet(speedEntries, speedLegend);
			// Speed binds to the left axis and altitude to the right, matching the blue and red
			// axis text set in onResume.
			set1.setAxisDependency(YAxis.AxisDependency.LEFT);
			set1.setColor(ColorTemplate.getHoloBlue());
			set1.setCircleColor(ColorTemplate.getHoloBlue());
			set1.setCircleRadius(1.5f);
			set1.setLineWidth(2f);
			set1.setFillAlpha(65);
			set1.setFillColor(ColorTemplate.getHoloBlue());
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setDrawCircleHole(false);
			dataSets.add(set1);
		}
		{
			LineDataSet set2 = new LineDataSet(altitudeEntries, String.format(getString(R.string.altitude_axis_hint), altitudeUnit));
			set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
			set2.setColor(Color.RED);
			set2.setCircleColor(Color.RED);
			set2.setCircleRadius(1.5f);
			set2.setLineWidth(2f);
			set2.setFillAlpha(65);
			set2.setFillColor(Color.RED);
			set2.setDrawCircleHole(false);
			set2.setHighLightColor(Color.rgb(244, 117, 117));
			dataSets.add(set2);
		}


        // xVals and both entry lists grew in step, so each x label lines up with index i of both
        // sets.
        LineData data = new LineData(xVals, dataSets);
		data.setValueTextColor(Color.WHITE);
		data.setValueTextSize(9f);

		// set data
		chart.setData(data);
         
	}

}
