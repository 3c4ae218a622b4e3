/*
 * Shows a help screen as an expandable list of topics, each opening into one or more text entries
 * built from string resources. onCreate styles the status bar and toolbar, moves the list's expand
 * indicator near the right edge, and loads a banner ad unless AppUtils reports the no-ads service.
 * onResume logs an analytics event, then rebuilds the topic and entry data and binds it through a
 * SimpleExpandableListAdapter. The ad view is resumed and paused with the activity only while ads
 * are enabled, and it is destroyed in onDestroy. The toolbar home button finishes the activity.
 */
package com.obvarex.android.busroutes;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deprecation warnings are suppressed for Resources.getColor(int), which supplies the status bar
 * color.
 */
@SuppressWarnings("deprecation")
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

	private Resources resources;
	private ExpandableListView helpList;
	/**
	 * Holds one single-entry map per group, keyed "helphead"; its order is the order in which
	 * groups appear on screen.
	 */
	private List<Map<String,String>> headerItems;
	/**
	 * Holds one inner list per group, in the same order as headerItems, and each inner map is
	 * keyed "helptext"; the adapter pairs group i with childItems.get(i).
	 */
	private List<List<Map<String,String>>> childItems;
	private AdView adView;
	/**
	 * Set once in onCreate and checked again in onResume and onPause, so the ad is paused and
	 * resumed only if it was loaded.
	 */
	private boolean adsEnabled;
    private FirebaseAnalytics analytics;
	
	/**
	 * Both newer-API calls below, setStatusBarColor and setIndicatorBoundsRelative, sit behind
	 * runtime SDK_INT checks, so the lint warning is suppressed for the whole method.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so any locale change it makes is already in place when the
		// layout is inflated.
		if(MyApplication.alwaysEnglish) AppUtils.forceEnglish(this);

		setContentView(R.layout.activity_help);
		
		Log.d("BusRoutes", "help:onCreate---");
		
		// A status bar color takes effect only when the translucent-status flag is cleared and the
		// window is allowed to draw system bar backgrounds, so both flags are set before the
		// color.
		if(Build.VERSION.SDK_INT >= 21) {
			final Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		resources = getResources();
        analytics = FirebaseAnalytics.getInstance(this);

		helpList = findViewById(R.id.elvHelp);
		
		//ExpandableListView group indicator position
		DisplayMetrics metrics = new DisplayMetrics();
		// The indicator bounds are absolute pixel offsets from the list's start edge, so the real
		// screen width in pixels is needed to pin the indicator near the far edge.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		// For example, on a screen 1080 pixels wide where 35dp is 105px and 10dp is 30px, the
		// indicator spans pixels 975 to 1050; from API 18 the relative form follows the layout
		// direction.
		if(Build.VERSION.SDK_INT < 18) {
			helpList.setIndicatorBounds(screenWidth - AppUtils.dpToPx(this, 35), screenWidth - AppUtils.dpToPx(this, 10));
		} else {
			helpList.setIndicatorBoundsRelative(screenWidth - AppUtils.dpToPx(this, 35), screenWidth - AppUtils.dpToPx(this, 10));
		}

		adView = findViewById(R.id.ad);
        // The check runs once here, and its result decides whether the ad view is shown and loaded
        // or hidden with GONE so that it takes no space.
        adsEnabled = !AppUtils.hasNoAdsService(this);
		if(adsEnabled) {
            adView.setVisibility(View.VISIBLE);
		    adView.setAdListener(new InterstitialListener(this));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(adsEnabled) adView.resume();

        // An event is logged on every resume, not only the first, carrying the device id and the
        // current time in milliseconds.
        Bundle analyticsData = new Bundle();
        analyticsData.putString("aid", AppUtils.getDeviceId(this));
        analyticsData.putLong("time", System.currentTimeMillis());
        analytics.logEvent("Resume_Help", analyticsData);

        Log.d("BusRoutes", "help: onResume---");
		
		//init the data
		headerItems = new ArrayList<>();
		// Both lists are recreated on each resume and bound to a new adapter, so expanded state
		// held by the previous adapter does not carry over.
		childItems = new ArrayList<>();
		
		// The groups are added in the order hh1, hh3, hh2, hh4 to hh7, and childItems is filled in
		// the matching order (ht1x, ht3x, ht2x, ...), so each list ends with seven entries and
		// every header keeps its own texts.
		headerItems.add(newRow("helphead", resources.getString(R.string.hh1)));
		headerItems.add(newRow("helphead", resources.getString(R.string.hh3)));
		headerItems.add(newRow("helphead", resources.getString(R.string.hh2)));
		headerItems.add(newRow("helphead", resources.getString(R.string.hh4)));
		headerItems.add(newRow("helphead", resources.getString(R.string.hh5)));
		headerItems.add(newRow("helphead", resources.getString(R.string.hh6)));
		headerItems.add(newRow("helphead", resources.getString(R.string.hh7)));
		
		List<Map<String,String>> childBase = new ArrayList<>();
		// The first group has four entries, each taken from a single string.
		childBase.add(newRow("helptext", resources.getString(R.string.ht11)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht12)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht13)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht14)));
		childItems.add(childBase);
		
		childBase = new ArrayList<>();
		childBase.add(newRow("helptext", resources.getString(R.string.ht31)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht32)));
		// Some entries join several strings with a blank line between them, so one child row shows
		// ht331 and ht332 as two paragraphs; getString and resources.getString return the same
		// text here.
		childBase.add(newRow("helptext", getString(R.string.ht331) + "\n\n" + getString(R.string.ht332)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht34)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht35)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht36)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht37)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht38)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht39)));
		childItems.add(childBase);
		
		childBase = new ArrayList<>();
		// The third group holds ten entries, and each one combines two to four strings separated
		// by blank lines.
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht211) + "\n\n"
								+ getString(R.string.ht212) + "\n\n"
								+ getString(R.string.ht213)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht221) + "\n\n"
								+ getString(R.string.ht222) + "\n\n"
								+ getString(R.string.ht223)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht231) + "\n\n"
								+ getString(R.string.ht232) + "\n\n"
								+ getString(R.string.ht233) + "\n\n"
								+ getString(R.string.ht234)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht241) + "\n\n"
								+ getString(R.string.ht242) + "\n\n"
								+ getString(R.string.ht243)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht251) + "\n\n"
								+ getString(R.string.ht252)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht261) + "\n\n"
								+ getString(R.string.ht262)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht271) + "\n\n"
								+ getString(R.string.ht272)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht281) + "\n\n"
								+ getString(R.string.ht282)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht291) + "\n\n"
								+ getString(R.string.ht292)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht2101) + "\n\n"
								+ getString(R.string.ht2102) + "\n\n"
								+ getString(R.string.ht2103)));
		childItems.add(childBase);
		
		childBase = new ArrayList<>();
		// The fourth group has five single-string entries.
		childBase.add(newRow("helptext", resources.getString(R.string.ht41)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht42)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht43)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht44)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht45)));
		 childItems.add(childBase);
		
		// The fifth group holds fifteen entries, each built from two or three paragraphs in the
		// same way as the third group.
		childBase = new ArrayList<>();
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht511) + "\n\n"
								+ getString(R.string.ht512)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht521) + "\n\n"
								+ getString(R.string.ht522)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht531) + "\n\n"
								+ getString(R.string.ht532)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht541) + "\n\n"
								+ getString(R.string.ht542)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht551) + "\n\n"
								+ getString(R.string.ht552)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht561) + "\n\n"
								+ getString(R.string.ht562)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht571) + "\n\n"
								+ getString(R.string.ht572)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht581) + "\n\n"
								+ getString(R.string.ht582)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht591) + "\n\n"
								+ getString(R.string.ht592) + "\n\n"
								+ getString(R.string.ht593)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht5101) + "\n\n"
								+ getString(R.string.ht5102)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht5111) + "\n\n"
								+ getString(R.string.ht5112)));
		childBase
				.add(newRow(
						"helptext",
						getString(R.string.ht5121) + "\n\n"
								+ getString(R.string.ht5122) + "\n\n"
								+ getString(R.string.ht5123)));
		childBase.add(newRow("helptext",
						getString(R.string.ht5131) + "\n\n"
								+ getString(R.string.ht5132)));
		childBase
				.add(newRow(
                        "helptext",
						getString(R.string.ht5141) + "\n\n"
								+ getString(R.string.ht5142) + "\n\n"
								+ getString(R.string.ht5143)));
		childBase.add(newRow("helptext",
				getString(R.string.ht5151) + "\n\n" + getString(R.string.ht5152)));
		childItems.add(childBase);
		
		
		childBase = new ArrayList<>();
		// The sixth group has three single-string entries.
		childBase.add(newRow("helptext", resources.getString(R.string.ht61)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht62)));
		childBase.add(newRow("helptext", resources.getString(R.string.ht63)));
		childItems.add(childBase);
		
		childBase = new ArrayList<>();
		// The last group has a single entry showing the app name and version separated by three
		// spaces.
		childBase.add(newRow("helptext", getString(R.string.app_name) + "   " + getString(R.string.app_version)));
		childItems.add(childBase);
		// Set up our adapter
		SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(this,
                headerItems, R.layout.helpgroup, new String[] { "helphead" },
                new int[] { R.id.helphead }, childItems, R.layout.helpchild,
                new String[] { "helptext" }, new int[] { R.id.helptext });
		// The adapter copies the "helphead" value into R.id.helphead of the helpgroup layout and
		// the "helptext" value into R.id.helptext of the helpchild layout, so these keys must
		// match the ones newRow was given.
		helpList.setAdapter(mAdapter);
		helpList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}
		});
	}
	
	@Override
	public void onPause() {
		// The ad is paused before the activity pauses, mirroring onResume, where it is resumed
		// after super.onResume.
		if(adsEnabled) adView.pause();
		super.onPause();
		
		Log.d("BusRoutes", "help: onPause()---");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("BusRoutes", "help:onStart---");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// The ad view is destroyed whether or not ads were enabled; it is always found in
		// onCreate, so it is non-null here.
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu be displayed, although nothing is added to it.
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// android.R.id.home is the toolbar's home button, which closes this screen; the item is
    	// still passed on to the superclass afterwards.
    	if(item.getItemId() == android.R.id.home) {
    		Log.d("BusRoutes" , "Help :home pressed------");
    		this.finish();
    	}
    	
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}
	
	/**
	 * This is a utility method to create each row of the list
	 * @param name the name of the attribute that will be read back by the adapter
	 * @param value the value to be stored for that attribute in this data row
	 * @return one row of data ready to be added into the list
	 */
	private static HashMap<String, String> newRow(String name, String value) {
		
		// Create a new map for this row
		HashMap<String, String> row = new HashMap<>();
		// Add the data to the row
		row.put(name, value);
		// Return the row back to the caller
		return row;
	}

}
