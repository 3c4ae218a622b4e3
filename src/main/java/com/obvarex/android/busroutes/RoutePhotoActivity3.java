/*
 * Shows one shared bus route: its summary, its line and markers on a Google Map, and a horizontal
 * strip of its photos that opens into a full-screen pager. onCreate registers the page listener,
 * then setUpScreen reads the route held in MyApplication.selectedSharedRoute, formats the summary
 * in the preferred units and loads photos from BusRouteDatabase. If no route points are stored,
 * the detail is requested from the server; the reply reaches MessageHandler, which saves it on a
 * worker thread and can later redraw the map and reload photos. onMapReady draws the route once
 * points exist, and the selected photo's index drives a single moving marker through
 * changeMarkerLocation.
 */
package com.obvarex.android.busroutes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.busroutes.record.RouteScope;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RoutePhotoActivity3 extends AppCompatActivity
	implements View.OnClickListener, OnMapReadyCallback{
	private Context context;
	/**
	 * Its handler is pointed at messageHandler in onCreate, so replies from its callbacks arrive
	 * as messages on the main thread.
	 */
	private RouteService netHelper;
	BusRouteDatabase dbHelper;
	private FirebaseAnalytics analytics;
	/**
	 * Serialized route points for this route; a length of 3 or less is treated as "no points
	 * stored yet" in setUpScreen and onMapReady.
	 */
	String points;
	private GoogleMap googleMap;
	private RouteMapDrawer routeOverlay;
	/**
	 * mapHeight starts as screen height minus a scaled 50 and is reduced again in loadPhotos by
	 * the thumbnail strip or the banner ad; it is the height passed to zoomToRoute.
	 */
	private int mapHeight, screenWidth;
	private HorizontalScrollView thumbnailScroll;
	int photoWidth, photoHeight;
	private LinearLayout routeInfoLayout;
	private RelativeLayout photoPanel;
	private TextView photoTimeView;
	private ViewPager photoPager;
	private ArrayList<PhotoBean> photoList;
	private GridView thumbnailGrid;
	private int photoCount;
	private LayoutInflater inflater;
	private int itemWidth;
	private int itemHeight;

	private final int defaultZoomLevel=11;
	private final int minZoomLevel=6;
	private final float defaultScale=1.0f;
	private final int wideZoomLevel=5;
	/**
	 * Camera zoom to return to on every second tap of the zoom button; replaced by the real zoom
	 * 800 ms after the route is framed.
	 */
	private float zoomLevel=15.0f;
	/**
	 * Camera target recorded alongside zoomLevel; while null, the zoom button centres on the
	 * current camera target instead.
	 */
	private LatLng mapCenter;
	
	private ImageView starImage;
	private TextView starCountView;
	private TextView reviewCountView;
	private long routeSrid;
	/**
	 * Toggled by the star button; onStop uploads a star change only when this differs from
	 * starredInitially.
	 */
	private boolean starred;
	private boolean starredInitially;
	
	private DecimalFormat oneDecimalFormat;
	private DecimalFormat twoDecimalFormat;
	private DecimalFormat fiveDecimalFormat;
	private DecimalFormat intFormat;
	private boolean latLngAllowed;
	private boolean satelliteOn;
	private int routeLineColor;
	private int routeLineWidth;
	private String distanceUnitPref;
	private String speedUnitPref;
	private boolean useYardsMiles;
	
	private String speedLabel;
	private String distanceLabel;
	/**
	 * Kilometre-to-unit factor passed to the route drawer for speed text: 1 for km, 0.621371 for
	 * miles, 0.5399568 for nautical miles.
	 */
	private float distanceFactor;
	private float speedFactor;
	/**
	 * Index of the photo tied to the map marker; -1 means none chosen, and changeMarkerLocation
	 * ignores any out-of-range value.
	 */
	private int currentIndex;
	private SharedRouteBean routeBean;
	private String routeName;
	private String routeDesc;
	
	private AdView adView;
	private boolean adShown;
	private Intent routeListIntent;
	private float density;
	/**
	 * Horizontal pixels per thumbnail including its gap, used to turn the strip's scroll offset
	 * into a photo index.
	 */
	private int itemStride;
	
	private InterstitialAdHelper interstitialAd;
	private ConnectivityManager connectivityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BusRoutes", "RPA3: onCreate---");
		context=this;
		try{
			// Probes for the Maps fragment class so a device without the Maps library is told so
			// and the activity is closed.
			Class.forName("com.google.android.gms.maps.SupportMapFragment");
		}catch(Exception e){
			Log.e("BusRoutes","No Google Map! program will exit.");
			ToastUtils.showToastWithDuration(context, R.string.please_install_google_map, Toast.LENGTH_SHORT);
			finish();
		}
		if(MyApplication.alwaysEnglish)
			AppUtils.forceEnglish(this);
		setContentView(R.layout.activity_route_photo3);

        analytics = FirebaseAnalytics.getInstance(this);

        connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		netHelper=new RouteService(context);
		netHelper.handler=messageHandler;

		GoogleApiAvailability googleApiAvailability=GoogleApiAvailability.getInstance();
		int ret=googleApiAvailability.isGooglePlayServicesAvailable(this);
		// 0 means Google Play services are available
		if(0 != ret){
			Log.d("BusRoutes", "Main:GooglePlayServices is NOT Available---X---");
			Dialog errorDialog=googleApiAvailability.getErrorDialog(this, ret, 0);
			if(errorDialog!=null){
				Log.d("BusRoutes", "RPA3:errorDialog ----------");
				DialogFragmentHolder fragment=new DialogFragmentHolder();
				fragment.dialog=errorDialog;
				fragment.show(getSupportFragmentManager(), "BusRoutes");
			}else{
				Log.d("BusRoutes","RPA3:errorDialog = null, app will finish------");
				finish();
			}
		}
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		SupportMapFragment mapFragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady, so everything drawn on it waits for that
		// callback or for a later message.
		mapFragment.getMapAsync(this);

		Resources resources=getResources();
		inflater=getLayoutInflater();
		dbHelper=new BusRouteDatabase(this);
		dbHelper.open();

		// Built before setUpScreen because setUpScreen registers it on the pager; creating it
		// afterwards would register null.
		pageChangeListener=new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				//do nothing
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				//do nothing again
			}

			@Override
			public void onPageSelected(int position) {
				currentIndex=position;
				// Caption is "position/count" plus the photo time, e.g. page 2 of 7 gives "3/7"
				// followed by the time text.
				photoTimeView.setText(new StringBuilder(30).append(position+1)
						.append("/").append(photoCount).append("      ")
						.append(AppUtils.formatTimestamp(photoList.get(position).getTakeTime(), 16)).toString()); 
				changeMarkerLocation();
			}
		};
		setUpScreen(resources);
	}

	@SuppressWarnings("deprecation")
	private void setUpScreen(Resources resources) {
		thumbnailScroll=(HorizontalScrollView)findViewById(R.id.hsvSmallPhoto);
		routeInfoLayout=(LinearLayout)findViewById(R.id.llRouteInfo);
		photoPanel=(RelativeLayout)findViewById(R.id.rlPhotos);
        photoPanel.setVisibility(View.GONE);
        photoTimeView=(TextView)findViewById(R.id.tvPhotoTime);
		photoPager=(ViewPager)findViewById(R.id.vpPhoto);
		photoPager.addOnPageChangeListener(pageChangeListener);
        thumbnailGrid=(GridView)findViewById(R.id.gvPhoto);
        
        starImage=(ImageView)findViewById(R.id.ivStar);
        starCountView=(TextView)findViewById(R.id.tvStars);
        reviewCountView=(TextView)findViewById(R.id.tvReviews);

		findViewById(R.id.ibSatellite).setOnClickListener(this);
		findViewById(R.id.ibZoom).setOnClickListener(this);
		findViewById(R.id.btnSwitch).setOnClickListener(this);
		findViewById(R.id.llStar).setOnClickListener(this);
		findViewById(R.id.llReview).setOnClickListener(this);

		routeBean=MyApplication.selectedSharedRoute;
		// The route comes from shared application state; without it, or with srid -1, there is
		// nothing to show, so the activity closes.
		if(routeBean==null){
			finish();
			return;
		}
		routeSrid=routeBean.getSrid();
		if(routeSrid==-1){
			finish();
			return;
		}
		currentIndex=-1;
		routeName=routeBean.getRouteName();
		routeDesc=routeBean.getRouteDesc();
		long[] beginEndTimeArray={routeBean.getBeginTime(), routeBean.getEndTime()};
		long shareTime=routeBean.getShareTime();
		float totalDistance=routeBean.getDistance();
		long totalMilliseconds=routeBean.getDuration();
		String driverName=routeBean.getDriverName();

		intFormat=new DecimalFormat("##0");
		oneDecimalFormat=new DecimalFormat("##0.0");
		twoDecimalFormat=new DecimalFormat("##0.00");
		fiveDecimalFormat = new DecimalFormat("##0.00000"); 

        distanceUnitPref = AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        speedUnitPref = AppUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
        useYardsMiles = AppUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles");
		Log.d("BusRoutes", "RLA:DistanceUnitValue=" + distanceUnitPref +", SpeedUnitValue="+speedUnitPref);
		distanceFactor=1.0f;
		speedFactor=1.0f;
		distanceLabel="km";
		// Distance unit preference "1" keeps kilometres, "2" selects miles and "3" nautical miles;
		// any other value keeps the kilometre defaults.
		if("2".equals(distanceUnitPref)){
			distanceFactor=0.621371f;
			speedFactor=3.28084f;
			distanceLabel="mi";
		}else if("3".equals(distanceUnitPref)){
			distanceFactor=0.5399568f;
			speedFactor=3.28084f;
			distanceLabel="nm";
		}
		// Speed preference "2" means pace per distance unit, any other value means distance per
		// hour.
		if("2".equals(speedUnitPref)){
			speedLabel="min/km";
			if("2".equals(distanceUnitPref)){
				speedLabel="min/mi";
			}else if("3".equals(distanceUnitPref)){
				speedLabel="min/nm";
			}
		}else{
			speedLabel="km/h";
			if("2".equals(distanceUnitPref)){
				speedLabel="mi/h";
			}else if("3".equals(distanceUnitPref)){
				speedLabel="knot";
			}
		}

		TextView routeTimeView=(TextView)findViewById(R.id.tvRouteTime);
		StringBuilder builder=new StringBuilder()
			.append(AppUtils.formatTimestamp(beginEndTimeArray[0], 19))
			.append("   ");
		// Distances are stored in metres; e.g. 850 gives "850m", 2345 gives "2.35km" and 12345
		// gives "12.3km".
		if("1".equals(distanceUnitPref)){
			if(totalDistance<1000f)
				builder.append(intFormat.format(totalDistance)).append("m");
			else if(totalDistance<10000f)
				builder.append(twoDecimalFormat.format(totalDistance/1000f)).append("km");
			else
				builder.append(oneDecimalFormat.format(totalDistance/1000f)).append("km");
		}else if("2".equals(distanceUnitPref)){
			// With yards enabled, e.g. 1000 m gives 1094 "yds", while 2000 m reaches the mile
			// threshold and gives 2000/1000*0.621371, shown as "1.24mi".
			if(useYardsMiles){
				if(totalDistance<1609.34f)
					builder.append(intFormat.format(totalDistance*1.0936133f)).append("yds");
				else if(totalDistance<16093.4f)
					builder.append(twoDecimalFormat.format(totalDistance/1000f*0.621371f)).append("mi");
				else
					builder.append(oneDecimalFormat.format(totalDistance/1000f*0.621371f)).append("mi");
			}else{
				if(totalDistance<16093.4f)
					builder.append(twoDecimalFormat.format(totalDistance/1000f*0.621371f)).append("mi");
				else
					builder.append(oneDecimalFormat.format(totalDistance/1000f*0.621371f)).append("mi");
			}
		}else if("3".equals(distanceUnitPref)){
			// 18520 m is ten nautical miles; shorter routes get two decimals, e.g. 5000 m gives
			// "2.70nm", and longer ones one decimal.
			if(totalDistance<18520f)
				builder.append(twoDecimalFormat.format(totalDistance/1000f*0.5399568f)).append("nm");
			else
				builder.append(oneDecimalFormat.format(totalDistance/1000f*0.5399568f)).append("nm");
		}
		builder.append("   ").append(AppUtils.formatHoursMinutesSeconds(totalMilliseconds));	
		routeTimeView.setText(builder.toString());
		
		if(routeName==null || "".equals(routeName.trim())){
			findViewById(R.id.tvRouteName).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tvRouteName)).setText(routeName);
		}
		if(driverName==null || "".equals(driverName.trim())){
			findViewById(R.id.tvRouteAuthor).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tvRouteAuthor)).setText(driverName);
		}
		if(routeDesc==null || "".equals(routeDesc.trim())){
			findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.tvRouteDesc)).setText(routeDesc);
		}
		// Reused by the delete menu item, which adds an action type and starts it with request
		// code 104.
		routeListIntent=new Intent(context, LongPressRouteListActivity.class);
		routeListIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
		routeListIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", routeName);
		routeListIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_shareTime", shareTime);

		routeLineWidth = 18;
		{
			String lineWidthPref = AppUtils.getDefaultPrefString(this, "pref_route_line_width", 
					Integer.toString(routeLineWidth));
			// A preference value that is not an integer leaves the width at 18.
			try {
				routeLineWidth = Integer.valueOf(lineWidthPref);
				Log.d("BusRoutes", "RouteLineWidth:"+routeLineWidth);
			} catch (NumberFormatException e) {
			}
		}
		latLngAllowed=AppUtils.getDefaultPrefBoolean(context, "pref_latitude_longitude_allowed");
		satelliteOn=AppUtils.getPrefBoolean(this, "pref_is_satellite", false);
		routeLineColor=AppUtils.getPrefInt(this, "pref_route_line_color", AppUtils.blueColor); 

		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density=dm.density;
		screenWidth=dm.widthPixels;
		int screenHeight=dm.heightPixels;

		// The map loses a scaled 50 to the bar above it, and full-screen photos lose a scaled 68
		// so the caption and switch button stay visible.
		mapHeight=screenHeight-(int) AppUtils.scaleFloat(density, 50);
		photoWidth=screenWidth;
		photoHeight=screenHeight-(int) AppUtils.scaleFloat(density, 68);

		// Thumbnails are square and two ninths of the screen width, e.g. 1080 px wide gives 240 x
		// 240 px.
		itemWidth=screenWidth*2/9;
		itemHeight=itemWidth;
		
		findViewById(R.id.llRouteInfo).setOnClickListener(this);//roll up toggle button.
		
		adView = (AdView) findViewById(R.id.ad);
		adShown = AppUtils.shouldShowAds(this) && Math.random()<1;
		// The banner is only ever considered in portrait; loadPhotos also turns it off whenever
		// there are photos.
		adShown = adShown&&(resources.getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT);
		
		// Must run after the sizes above are set, because setupThumbnails and the Picasso resizes
		// read them.
		loadPhotos(routeSrid);
		points = BusRouteDatabase.getSharedRoutePoints(routeSrid);
		if(points.length() <= 3){
			// download the route detail from the server
			long srid=routeSrid;
			if(AppUtils.isNetworkConnected(connectivityManager)){
				RouteService service=this.netHelper;
				// An srid of 0 is never sent to the server.
				if(srid!=0){
					Request.Builder requestBuilder=new Request.Builder();
					String url=RouteService.baseUrl+"getSharedRouteDetail.jsp";
					Request request=requestBuilder.url(url+"?ri="+String.valueOf(srid)).build();
					RouteService.httpClient.newCall(request).enqueue(new SharedRouteDetailCallback(service));
				}
			}
		}
		
		//Interstitial AD
		interstitialAd=null;
		if(AppUtils.shouldShowAds(this)){
			interstitialAd=new InterstitialAdHelper(this, 0.5);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		Log.d("BusRoutes","---map ready------");
		googleMap=map;
		
		if(googleMap!=null){
			UiSettings uiSettings=googleMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setCompassEnabled(true);
			uiSettings.setMapToolbarEnabled(false);
			uiSettings.setScrollGesturesEnabled(true);
			uiSettings.setZoomGesturesEnabled(true);
			uiSettings.setTiltGesturesEnabled(true);
			uiSettings.setRotateGesturesEnabled(true);
			uiSettings.setMyLocationButtonEnabled(false);

			// Starts with a wide world view; zoomToRoute reframes the camera once the route is
			// drawn.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(24,-40), 1));
			googleMap.setOnMarkerClickListener(new MarkerClickListener(this));
			googleMap.setOnInfoWindowClickListener(new InfoWindowClickListener(this));

			latLngAllowed=AppUtils.getDefaultPrefBoolean(context, "pref_latitude_longitude_allowed");
			AppUtils.setInfoWindowAdapter(this, googleMap);

			routeOverlay=new RouteMapDrawer(googleMap);
			routeOverlay.setSpeedSettings(distanceFactor, speedUnitPref, speedLabel);
			// If points are still missing here, drawing waits for the messageWhat_group message
			// after the downloaded detail is handled.
			if(points!=null && points.length()>3){
				drawRouteOnMap(routeSrid);
			}	
		}else{
			Log.e("BusRoutes","Google map = null, app will exit------");
			Toast.makeText(context, "Please upgrade Google Play and Google Map first, then try once more.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// The banner exists only when adShown, so its lifecycle calls are guarded the same way in
		// onPause and onDestroy.
		if(adShown) adView.resume();
		
		Bundle extras=new Bundle();
		extras.putString("aid", AppUtils.getDeviceId(context));
		extras.putLong("time", System.currentTimeMillis());
		analytics.logEvent("resume_view_shared_track", extras);
		
		Log.d("BusRoutes", "RPA3:onResume-----");
	}
	
	@Override
	public void onPause() {
		if(adShown) adView.pause();
		super.onPause();
		Log.d("BusRoutes", "RPA3:onPause-----");
		// The interstitial is shown only when the activity is closing, not on every pause.
		if(isFinishing() && interstitialAd!=null){
			Log.d("BusRoutes", "display Interstitial Ad-----");
			interstitialAd.showInterstitial();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.d("BusRoutes", "RPA3:onStop---");
		// A star value of 1 adds the star and -1 withdraws it, together with the device id.
		if(starred!=starredInitially){
			// upload the changed star to the server
			long srid=routeSrid;
			boolean star=starred;
			if(AppUtils.isNetworkConnected(connectivityManager)){
				RouteService service=this.netHelper;
				String starValue=star ? "1" : "-1";
				String deviceId=AppUtils.getDeviceId(context);
				if(srid!=0){
					Request.Builder requestBuilder=new Request.Builder();
					String url=RouteService.baseUrl+"uploadGroupRouteStar.jsp";
					Request request=requestBuilder.url(url+"?ri="+String.valueOf(srid)+"&st="+starValue+"&ai="+deviceId).build();
					RouteService.httpClient.newCall(request).enqueue(new GroupRouteStarCallback(service));
				}
			}
		}
		// Clears pending messages so queued work such as the delayed camera capture or a route
		// redraw does not run on a stopped activity.
		messageHandler.removeMessages(messageWhat_group);
		messageHandler.removeMessages(84);
		messageHandler.removeMessages(messageWhat_map);
		messageHandler.removeMessages(80); //track download response
	}

	@Override
	public void onDestroy(){
		if(adShown) adView.destroy();
		super.onDestroy();
		Log.d("BusRoutes", "RPA3: onDestroy---");
		// Detaches the page listener because it refers to this activity's views and photo list.
		photoPager.removeOnPageChangeListener(pageChangeListener);
		if(dbHelper!=null)
			BusRouteDatabase.close();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 112 comes back from the review screen and needs no action.
		if(requestCode==112){
			Log.d("BusRoutes", "RoutePhoto: returned from subActivity-----");
			return;
		}else if(requestCode==104){
			Log.d("BusRoutes", "RoutePhoto:returned from longpressRoutelist---");
			if(resultCode==0){//do nothing
				return;
			}else if(resultCode==3){//route deleted;
				int ret=BusRouteDatabase.markGroupRouteDeleted(routeBean.getSgid(), routeSrid);
				if(ret > 0){
					ToastUtils.showToast(context, getString(R.string.routeDeleted)+routeName);
					Log.d("BusRoutes", "route name:"+routeName+","+String.valueOf(routeSrid)+" is deleted!");
					setResult(11);
					finish();
				}else{
					ToastUtils.showToast(context, getString(R.string.routeNotDeleted)+routeName);
					Log.d("BusRoutes", "route name:"+routeName+","+String.valueOf(routeSrid)+" is NOT deleted!");
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_route_photo3, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				return true;
			case R.id.miDelete:
				routeListIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type", "delete");
				// Request code 104 routes the answer to onActivityResult.
				this.startActivityForResult(routeListIntent, 104);
				return true;
			case R.id.miDeleteFromInternet:
				// Feature actions need a permission credit; without one the user is sent to the
				// reward screen.
				if(AppUtils.hasFeaturePermission(context)){
					new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme))
						.setTitle(R.string.delete_from_internet)
						.setMessage(routeBean.getRouteName())
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								AppUtils.consumeFeaturePermission(context);
							}})
						.create().show();
				}else{
					Intent intent = new Intent(context, RewardActivity.class);
		        	startActivity(intent);	
				}
				return true;
			case R.id.miFollow:
				// A credit is consumed before recording starts in the shared-route mode on the
				// recording screen.
				if(AppUtils.hasFeaturePermission(context)){
					AppUtils.consumeFeaturePermission(context);
					MyApplication.recordMode = RouteScope.SHARED;
					Intent intent = new Intent(context, MainActivity4.class); 
					startActivity(intent);
				}else{
					Intent intent2 = new Intent(context, RewardActivity.class);
		        	startActivity(intent2);	
				}			
				return true;
			case R.id.miShare:
				Intent sharingIntent=new Intent(context, RouteShareActivity.class);
				sharingIntent.putExtra("com.obvarex.android.busroutes.routeSrid", routeBean.getSrid());
				startActivity(sharingIntent); 
				return true;
			default:
				break;
		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * View holder cached in each thumbnail's tag, so recycled views skip findViewById.
	 */
	final class SmallPhotoHolder{
		ImageView thumbnail;
	}
	
	/**
	 * Feeds the thumbnail grid; every item is one square cell, cropped to itemWidth by itemHeight.
	 */
	public final class SmallPhotoAdapter extends BaseAdapter{
		private List<PhotoBean> photos;

		public SmallPhotoAdapter(List<PhotoBean> photos) {
			this.photos=photos;
		}
		
		public final int getCount() {
			return photos.size();
		}

		public final Object getItem(int position) {
			return photos.get(position);
		}
		
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView when given; the image is loaded from the activity's photoList, the
		 * same list loadPhotos passes in, so positions match.
		 */
		public final View getView(final int position, View convertView, ViewGroup parent) {
			SmallPhotoHolder holder;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.small_photo_wall_layout, null);
				holder=new SmallPhotoHolder();
				holder.thumbnail=(ImageView)convertView.findViewById(R.id.ivSmallPhoto);
				convertView.setTag(holder);
			}else{
				holder=(SmallPhotoHolder)convertView.getTag();
			}
			Picasso.get().load(photoList.get(position).getPath())
				.resize(itemWidth, itemHeight)
				.centerCrop()
				.into(holder.thumbnail, null);
			return convertView;
		}
	}

	/**
	 * Full-screen pager pages, each a ZoomImageView inflated on demand and removed again in
	 * destroyItem.
	 */
	final class ZoomImagePagerAdapter extends PagerAdapter {
		private int layoutId=R.layout.zoom_image_layout;
		private ArrayList<PhotoBean> photos;
		
		public ZoomImagePagerAdapter(ArrayList<PhotoBean> photos){
	        this.photos=photos;
	    }

		@Override
	    public int getCount() {
	        return photos.size();
	    }

	    @Override
		public Object instantiateItem(ViewGroup container, int position) {
	        View view = LayoutInflater.from(context).inflate(layoutId, null);
			ZoomImageView imageView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);
			// Each page is decoded as RGB_565, two bytes per pixel, and skips Picasso's memory
			// cache on read and write, so large photos stay out of memory once their page is
			// destroyed.
			RequestCreator creator=Picasso.get().load(photos.get(position).getPath());
			// decode as RGB_565
			creator.config(Bitmap.Config.RGB_565);
			creator.memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_CACHE})
				.resize(photoWidth, photoHeight)
				.centerInside()
				.into(imageView);
	        container.addView(view);
	        // The page view itself is the key object, which is why isViewFromObject compares by
	        // identity.
	        return view;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves the full-screen pager and restores the summary and thumbnail strip.
		case R.id.btnSwitch:
            photoPanel.setVisibility(View.GONE);
            routeInfoLayout.setVisibility(View.VISIBLE);
            thumbnailScroll.setVisibility(View.VISIBLE);
            break;
		
		case R.id.ibSatellite:
			// map type cycles 1 -> 2 -> 3 -> 1
			if(googleMap!=null){
				// Only types 1, 2 and 3 are cycled; any other map type is left unchanged.
				if(googleMap.getMapType()==1){
					googleMap.setMapType(2);
				}else if(googleMap.getMapType()==2){
					googleMap.setMapType(3);
				}else if(googleMap.getMapType()==3){
					googleMap.setMapType(1);
				}
			}
			break;
		case R.id.ibZoom:
			if(googleMap!=null){
				LatLng centerLatLng=mapCenter;
				if(centerLatLng==null)
					centerLatLng=googleMap.getCameraPosition().target;
				float newZoom;
				// Taps alternate: odd counts zoom out to level 5, even counts return to the
				// recorded zoomLevel, e.g. tap one goes wide and tap two restores 15 or the
				// captured zoom.
				zoomClickCount++;
				if(zoomClickCount%2==0)
					newZoom=zoomLevel;
				else
					newZoom=wideZoomLevel;
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, newZoom));
			}
			break;
		case R.id.llStar:
			starred=!starred;
			// Only the local icon and flag change here; the server is told in onStop.
			starImage.setBackgroundResource(starred ? R.drawable.redstar_128 : R.drawable.graystar_128);
			break;
		case R.id.llReview:
			// The review screen reads the current star state from shared application state.
			MyApplication.routeStarred=starred;
			startActivityForResult(new Intent(context, RouteReviewActivity.class), 112);
			break;
		case R.id.llRouteInfo:
			if(findViewById(R.id.tvRouteTime).getVisibility()==View.VISIBLE){
				findViewById(R.id.tvRouteTime).setVisibility(View.GONE);
				findViewById(R.id.tvRouteName).setVisibility(View.GONE);
				findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
			}else{
				findViewById(R.id.tvRouteTime).setVisibility(View.VISIBLE);
				// Name and description reappear only when they are non-blank, the same rule
				// setUpScreen uses.
				findViewById(R.id.tvRouteName).setVisibility(routeName==null || "".equals(routeName.trim()) ? View.GONE:View.VISIBLE);
				findViewById(R.id.tvRouteDesc).setVisibility(routeDesc==null || "".equals(routeDesc.trim()) ? View.GONE:View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		   setResult(RESULT_OK);
		   super.onBackPressed();
		}
	
	/**
	 * Lays the thumbnails out as one row of photoCount fixed-width columns whose total width
	 * overflows into the horizontal scroll view, and wires taps and scrolling to the marker.
	 */
	private void setupThumbnails(){
		int hGap=(int)AppUtils.scaleFloat(density, 6);
		int vGap=(int)AppUtils.scaleFloat(density, 12);
		itemStride=(itemWidth+hGap);
		// E.g. 240 px items with an 18 px gap give a 258 px stride, so five photos need a 1290 px
		// row.
		int layoutWidth=(itemStride)*(photoCount);
		int layoutHeight=itemHeight+vGap;
		int columnWidth=itemWidth;
		Log.d("BusRoutes", "itemwidth="+columnWidth+", photoHeight:"+photoHeight);
		// Up to four photos are centred instead of starting at the left edge.
		if(photoCount<=4){
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    		LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			findViewById(R.id.llSmallPhoto).setLayoutParams(params);		
		}
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(layoutWidth,
	       		layoutHeight);
		thumbnailGrid.setLayoutParams(params);
		thumbnailGrid.setColumnWidth(columnWidth);
		thumbnailGrid.setHorizontalSpacing(hGap);
		thumbnailGrid.setStretchMode(GridView.NO_STRETCH);
		thumbnailGrid.setNumColumns(photoCount);
		thumbnailGrid.setSelector(new ColorDrawable(Color.GRAY));
		thumbnailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("BusRoutes", "photo:"+position+" clicked---");
				// Tapping a thumbnail swaps the summary and strip for the full-screen pager opened
				// on that photo.
				routeInfoLayout.setVisibility(View.GONE);
				thumbnailScroll.setVisibility(View.GONE);
				photoPanel.setVisibility(View.VISIBLE);
				
				currentIndex=position;
				photoPager.setCurrentItem(position);
		    	photoTimeView.setText(new StringBuilder(30).append(position+1)
		    			.append("/").append(photoCount).append("      ")
		    			.append(AppUtils.formatTimestamp(photoList.get(position).getTakeTime(), 16)).toString()); 
		    	changeMarkerLocation();
			}});
		thumbnailScroll.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				if(action==MotionEvent.ACTION_DOWN){
				}else if(action==MotionEvent.ACTION_MOVE){
					// The index is scroll offset divided by stride, e.g. scrollX 600 with stride
					// 258 gives photo 2; the marker moves only when that index changes.
					if(currentIndex!=view.getScrollX()/itemStride){
						currentIndex=view.getScrollX()/itemStride;
						changeMarkerLocation();
					}
				}else if(action==MotionEvent.ACTION_UP){
				}
				// Returning false leaves the scroll view's own scrolling untouched.
				return false;
			}});
	}
	
	/**
	 * Moves the single marker for currentIndex to the photo's position, with its time and
	 * coordinates as the snippet, then pans the camera there.
	 */
	private void changeMarkerLocation() {
		if(currentIndex<0 || currentIndex>=photoList.size())
			return;
		PhotoBean photo=photoList.get(currentIndex);
		double photo_lat=photo.getLatitude();
		double photo_lng=photo.getLongitude();
		final long photoTakeTime=photo.getTakeTime();
		LatLng point=new LatLng(photo_lat, photo_lng);
		// The marker is created lazily on the first selection with hue 210; if the map is not
		// ready then, the next call tries again.
		if(selectedMarker==null){
			if(googleMap!=null){
				MarkerOptions options=new MarkerOptions().position(point);
				options.icon(BitmapDescriptorFactory.defaultMarker(210));
				options.snippet(AppUtils.formatTimestamp(photoTakeTime, 16)
						+AppUtils.formatLatLng(fiveDecimalFormat, (float)photo_lat, (float)photo_lng, latLngAllowed));
				selectedMarker=googleMap.addMarker(options);
			}
		}else{
			// Hiding and reshowing the info window makes it show the new snippet at the new
			// position.
			selectedMarker.hideInfoWindow();
			selectedMarker.setPosition(point);
			selectedMarker.setSnippet(AppUtils.formatTimestamp(photoTakeTime, 16)+
					AppUtils.formatLatLng(fiveDecimalFormat, (float)photo_lat, (float)photo_lng, latLngAllowed));
			selectedMarker.showInfoWindow();
		}
		if(googleMap!=null){
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
		}
	}
	
	/**
	 * Requires routeOverlay and googleMap, so it is only called after onMapReady.
	 */
	private void drawRouteOnMap(long routeSrid) {
		routeOverlay.parseRoutePoints(points);
		routeOverlay.drawPolyline(googleMap, routeLineColor, routeLineWidth);
		routeOverlay.zoomToRoute(googleMap, satelliteOn, screenWidth, mapHeight);
		// The 800 ms delay lets the framing settle before messageWhat_map records its zoom and
		// centre for the zoom button.
		messageHandler.sendEmptyMessageDelayed(messageWhat_map, 800);
		addMarkers(routeSrid);
	}
	
	private void addMarkers(long routeSrid) {
		List<MarkerBean> markers=BusRouteDatabase.getSharedMarkers(routeSrid);
		for(MarkerBean marker: markers){
			double latitude=marker.getLatitude();
			double longitude=marker.getLongitude();
			long makeTime=marker.getMakeTime();
			int color=marker.getColor();
			// Colour indexes outside markerHues fall back to the first hue instead of throwing.
			if(color<0 || color>=AppUtils.markerHues.length)
				color=0;
			LatLng point=new LatLng(latitude, longitude);
			MarkerOptions options=new MarkerOptions().position(point);
			options.icon(BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[color]));
			options.title(marker.getTitle());
			options.snippet(AppUtils.formatTimestamp(makeTime, 16)
					+AppUtils.formatLatLng(fiveDecimalFormat, (float)latitude, (float)longitude, latLngAllowed));
			googleMap.addMarker(options);
		}
	}
	
	/**
	 * With no photos the strip is hidden and the banner may load, taking a scaled 50 from the map;
	 * with photos the banner is dropped and the map loses one thumbnail height.
	 */
	private void loadPhotos(long routeSrid) {
		photoList=BusRouteDatabase.getSharedPhotos(routeSrid);
		photoCount=photoList==null ? 0:photoList.size();
		if(photoCount<=0){
			thumbnailScroll.setVisibility(View.GONE);
			if(adShown){
				adView.setVisibility(View.VISIBLE);
				adView.setAdListener(new InterstitialListener(this));
			    AdRequest adRequest=new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				Log.d("BusRoutes", "RPA3: AdViews---");
				mapHeight -= (int) AppUtils.scaleFloat(density, 50);
			}else{
				adView.setVisibility(View.GONE);
				Log.d("BusRoutes", "RPA3: No AdViews----");
			}
		}else{
			thumbnailScroll.setVisibility(View.VISIBLE);
			adShown=false;
			adView.setVisibility(View.GONE);
			Log.d("BusRoutes", "RPA3: No AdViews----");
			mapHeight -= itemHeight;
			setupThumbnails();
			// Prefetches the first photo at pager size so it is ready when a thumbnail is opened.
			Picasso.get().load(photoList.get(0).getPath())
	        	.resize(photoWidth, photoHeight)
	    		.centerInside()
	            .fetch();
			ZoomImagePagerAdapter zoomImagePagerAdapter=new ZoomImagePagerAdapter(photoList);
			photoPager.setAdapter(zoomImagePagerAdapter);
			
			SmallPhotoAdapter adapter=new SmallPhotoAdapter(photoList);
			thumbnailGrid.setAdapter(adapter);
		}
	}
	
	private static final int messageWhat_group = 59;
	private static final int messageWhat_map = 81;

	/**
	 * Holds the activity only weakly, so queued messages and network callbacks do not keep a
	 * closed activity in memory.
	 */
	static final class MessageHandler extends Handler{
		private final WeakReference activityRef;

		public MessageHandler(RoutePhotoActivity3 activity) {
			activityRef = new WeakReference(activity);
		}
		
		public final void handleMessage(Message msg) {
			final RoutePhotoActivity3 activity = (RoutePhotoActivity3) activityRef.get();
			if(activity!=null){
				switch (msg.what) {
				case 199:
					ToastUtils.showToastWithDuration(activity.context, R.string.network_error, Toast.LENGTH_SHORT);
					break;
				case 198:
					ToastUtils.showToastWithDuration(activity.context, R.string.error_parsing_response, Toast.LENGTH_SHORT);
					break;
				case 80:
					ResponseBean responseBean=(ResponseBean)msg.obj;
					// Error code 0 with at least one record means the message holds the route as
					// JSON; it is parsed here and saved off the main thread.
					if(responseBean.getErrorCode()==0){
						int routeNum=responseBean.getRecordsNumber();
						if(routeNum>0){
							SharedRouteBean sharedRoute=JSON.parseObject(responseBean.getMessage(), SharedRouteBean.class);
							new Thread(new SharedRouteDetailSaver(activity, sharedRoute)).start();
						}
					}else{
						Log.e("BusRoutes", "Download Error:"+responseBean.getMessage());
					}
					break;
				// Redraws only when the map exists, but always reloads the photos for the route.
				case messageWhat_group://group
					if(activity.googleMap!=null){
						activity.drawRouteOnMap(activity.routeSrid);
					}
					activity.loadPhotos(activity.routeSrid);
					break;
				case RoutePhotoActivity3.messageWhat_map:
					if(activity.googleMap != null){
						// Captures the camera state after the route framing, used later by the
						// zoom button.
						activity.zoomLevel = activity.googleMap.getCameraPosition().zoom;
						activity.mapCenter = activity.googleMap.getCameraPosition().target;
					}	
					break;
				case 84:
					break;
				default:
					Log.v("BusRoutes", "Unhandled message: "+msg.what);
					break;
				}
			}else{
				Log.e("BusRoutes", "RPA3: WeakReference is GCed====");
			}
		}
	}
    
	/**
	 * Created with the activity instance, so it exists before onCreate hands it to netHelper.
	 */
	final Handler messageHandler=new MessageHandler(this);
	
	private Marker selectedMarker=null;

	private int zoomClickCount=0;

	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Returning false keeps the map's default marker behaviour of centring the marker and showing
	 * its info window.
	 */
	static final class MarkerClickListener implements GoogleMap.OnMarkerClickListener
	{

		MarkerClickListener(RoutePhotoActivity3 activity)
		{
			this.activity = activity;
		}

		public final boolean onMarkerClick(Marker marker)
		{
			return false;
		}

		private final RoutePhotoActivity3 activity;
	}

	static final class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener
	{

		InfoWindowClickListener(RoutePhotoActivity3 activity)
		{
			this.activity = activity;
		}

		public final void onInfoWindowClick(Marker marker)
		{
			String snippet = marker.getSnippet();
			if(snippet != null && !"".equals(snippet))
				return;
		}

		private final RoutePhotoActivity3 activity;
	}
}
