/*
 * Holds process-wide state as public static fields that activities read and write directly, such
 * as loaded routes, the selected route, the markers to share and various map and recording
 * settings. On start it stores the install time the first time round, publishes the application
 * context, sets the record mode to NONE and reads the always-English preference. When that
 * preference is set it saves the default language and forces English, and activities check
 * alwaysEnglish in their own onCreate to do the same.
 */
package com.obvarex.android.busroutes;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.record.RouteScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {
	
	public static Context appContext;

	public static List<BusRouteBean> routes;
	public static BusRouteBean selectedRoute;
	public static List<SharedRouteBean> sharedRoutes;
    public static List<SharedRouteBean> receivedRoutes;
	public static SharedRouteBean selectedSharedRoute;
	public static ArrayList<MarkerBean> markers;
    
    public static List<GroupBean> groups;
    
    public static RouteScope recordMode;

	/**
	 * Fields not set in onCreate start at Java defaults (0, false or null) and last only as long
	 * as the process.
	 */
	public static float mapZoom, mapBearing, mapTilt, lineWidth, markerSize;
	public static int mapType, recordInterval;
	public static boolean routesLoaded, sharedRoutesLoaded, routeChanged, groupsLoaded, markersChanged, recording, recordPaused;
    public static boolean alwaysEnglish;
    public static String distanceUnit;
    public static boolean dcimInPhotoPath, useYards, myRoutesNeedRefresh, myRoutesChanged, groupsChanged, locationServiceStopped, routeStarred;
    public static int activityState, exportMode, currentRouteId, selectedPhotoCount;
    public static float startAltitude, endAltitude, maxAltitude, minAltitude, altitudeUp, altitudeDown, pointAltitude;

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("BusRoutes", "-----default locale:" + Locale.getDefault().getLanguage() + "," + Locale.getDefault().getCountry() + "," + Locale.getDefault().getVariant());
		
		//save the first time that the app is installed
		if(AppUtils.getPrefLong(this, "APP_INSTALL_TIME", 0) == 0) {
			// A stored value of 0 means no install time has been saved yet, so the current time in
			// milliseconds is written only once and kept on later launches.
			AppUtils.setPrefLong(this, "APP_INSTALL_TIME", System.currentTimeMillis());
		}
		
		appContext = this;
		instance = this;
		recordMode = RouteScope.NONE;
		//Language configuration
		alwaysEnglish = AppUtils.getDefaultPrefBoolean(this, "pref_always_english");
		// The default language is saved before English is forced, so the device's own setting is
		// recorded first.
		if(alwaysEnglish) {
			AppUtils.saveDefaultLanguage(this);
			AppUtils.forceEnglish(this);
		}
	}

}
