/*
 * Runs the main map screen and holds the state that the listener and panel classes of this package
 * read and write directly: the latest fixes, recording times, the current route drawing, panel
 * flags and markers. onCreate opens the database, reads the unit settings and wires the views.
 * Once the map is ready, it sets up the panels and redraws any recording in progress. Fixes arrive
 * through LocationReceiver between onResume and onPause, and GPL is restarted with a new interval
 * on those transitions and on every recording change. Every screen result comes back through
 * onActivityResult, which routes it by request code.
 */
package com.obvarex.android.busroutes.record;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.GPL;
import com.obvarex.android.busroutes.LongPressRouteListActivity;
import com.obvarex.android.busroutes.MarkerShareActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.PayActivity3;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteMapDrawer;
import com.obvarex.android.busroutes.RoutePlanningActivity2;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.RouteShareActivity;
import com.obvarex.android.busroutes.StatActivity;
import com.obvarex.android.busroutes.SpeedChartActivity;
import com.obvarex.android.busroutes.SendLocationActivity;
import com.obvarex.android.busroutes.UploadBusRoutesActivity;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.bean.StationBean;
import com.obvarex.android.busroutes.io.gpx.GpxExporter;
import com.obvarex.android.busroutes.io.kml.KmlWriter2;
import com.obvarex.android.busroutes.io.kmz.KmzWriter;
import com.obvarex.android.busroutes.io.sync2.GoogleDriveExporter;
import com.obvarex.android.busroutes.entrance.RouteListActivity;
import com.obvarex.android.busroutes.group.GroupActivity;
import com.obvarex.android.busroutes.io.ImportActivity;
import com.obvarex.android.busroutes.io.sync2.SyncAndRestoreActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The main screen: the map with the live position readouts, the map settings panel, and the
 * panels for recording, routes and markers. Its larger listeners are classes of their own in this package.
 */
public class MainActivity4 extends AppCompatActivity implements LocationSource {

	Context context;
	GoogleMap map;
	BusRouteDatabase db;
	/**
	 * Set only when open succeeded, so onDestroy closes only what was opened.
	 */
	private boolean dbOpened;
	RouteService routeService;
	private FirebaseAnalytics analytics;
	private LocalBroadcastManager localBroadcastManager;
	private LocationReceiver locationReceiver;
	private Intent locationServiceIntent;

	TextView tvStepInfo;
	// what 16 hides the step text; 98 and 199 answer the end of a live broadcast (RouteService.doLiveBroadcast)
	final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		// The callback returns true for every message, so any what value is consumed here, whether
		// it matched or not.
		if (msg.what == 16) tvStepInfo.setVisibility(View.GONE);
		else if (msg.what == 98) onLiveBroadcastEnded();
		else if (msg.what == 199) showMessage(getString(R.string.connect_to_internet));
		return true;
	});
	/**
	 * One entry per step of the last directions drawn, in step order; each step polyline's tag is
	 * its index here.
	 */
	List<RouteRecord> routeSteps;
	/**
	 * Five decimal places for both latitude and longitude readouts: 48.1234567 shows as 48.12346.
	 */
	DecimalFormat coordinateFormat = new DecimalFormat("##0.00000");

	/**
	 * Kept in step with the panel's visibility by the settings button and hideSettingsPanel.
	 */
	boolean settingsPanelShown;
	View settingsPanel;
	Intent launchIntent;	//started by the ShareLiveLinkListener button
	Intent routeIntent;	//to LongPressRouteListActivity

	/**
	 * pickedMarker is the tap-to-mark marker until it is named or dropped; infoWindowMarker is the
	 * one whose info window was tapped; positionMarker is moved on each recorded fix when set.
	 */
	Marker clickedMarker, pickedMarker, infoWindowMarker, positionMarker;
	BitmapDescriptor positionMarkerStyle;
	boolean pickingLocation;
	/**
	 * satelliteMode is true only for the hybrid map type and picks which point list is drawn and
	 * which fix the camera centres on.
	 */
	boolean satelliteMode, trafficEnabled, nightMode;

	// the latest fix: index 0 raw, index 1 adjusted ("ao")
	int locationUpdateCount;
	Location[] locations = new Location[2];
	long locationTime;
	double[] latitudes = new double[2], longitudes = new double[2];
	float speedKmh, bearing, accuracy, altitude, routeDistance, maxSpeed;
	TextView tvTime, tvLatitude, tvLongitude, tvLongitude2, tvSpeed, tvAltitude;
	String timeFormatStyle;
	/**
	 * altitudeUnitFactor is 1 for distance unit 1 and 3.28 otherwise; it scales the altitude after
	 * altitudeOffset has been added.
	 */
	float speedLimit, altitudeOffset, altitudeUnitFactor;
	private String distanceUnit, speedUnit, unitSettings;	//unitSettings: the units the lists show

	// recording: active while recordStartTime>0 and recordStopTime==0
	long recordStartTime, recordStopTime;
	RouteMapDrawer currentRoute;
	LocationSource.OnLocationChangedListener locationTracker;	//fed with each fix while recording
	LocationSource.OnLocationChangedListener locationChangedListener;	//the map's my-location layer
	/**
	 * followLocation mirrors the always-center checkbox; rotateWithBearing lets LocationReceiver
	 * turn the camera to the fix's bearing.
	 */
	boolean cameraRestored, followLocation, rotateWithBearing;

	// recording (start, pause, stop, stations): the "Recording" methods at the end
	static final int REQUEST_STATION = 130, REQUEST_TERMINAL_STATION = 131, REQUEST_SAVE_ROUTE = 132;
	TripChartController tripChart;
	long recordRouteId;	//the tBusRoute row of the route being recorded, once it has one
	private Button btnRecord, btnPause, btnStation;

	// set by RecordPanel before it opens LongPressRouteListActivity
	BusRouteBean longPressedRoute;
	SharedRouteBean longPressedSharedRoute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main4);
		context = this;
		analytics = FirebaseAnalytics.getInstance(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		locationReceiver = new LocationReceiver(this);
		locationServiceIntent = new Intent(this, GPL.class);

		// A failed open leaves dbOpened false and shows a dialog whose only button closes the
		// screen; the rest of onCreate still runs in the meantime.
		db = new BusRouteDatabase(this);
		try {
			db.open();
			dbOpened = true;
		} catch (SQLException ex) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.db_error)
					.setCancelable(false).setPositiveButton(R.string.ok, new DatabaseErrorListener(this)).show();
		}
		routeService = new RouteService(this);
		// This one intent is reused for several request codes, and each caller overwrites its
		// action and name extras before starting it.
		routeIntent = new Intent(this, LongPressRouteListActivity.class);

		// Runs before the readouts and the trip chart are set up, because they read distanceUnit
		// and the limits it sets.
		readSettings();
		timeFormatStyle = getString(R.string.yesterday);

		tvTime = findViewById(R.id.tvTime);
		tvLatitude = findViewById(R.id.tvLatitude);
		tvLongitude = findViewById(R.id.tvLongitude);
		tvLongitude2 = findViewById(R.id.tvLongitude2);
		tvSpeed = findViewById(R.id.tvSpeed);
		tvAltitude = findViewById(R.id.tvAltitude);
		tvStepInfo = findViewById(R.id.tvStepInfo);
		// initRecording needs the record buttons from the layout and the distance unit from
		// readSettings, so it comes after both.
		initRecording(savedInstanceState);
		CheckBox cbxAlwaysCenter = findViewById(R.id.cbxAlwaysCenter);
		// Read from the checkbox as laid out or restored, then kept in step by its listener.
		followLocation = cbxAlwaysCenter.isChecked();
		cbxAlwaysCenter.setOnCheckedChangeListener((button, checked) -> followLocation = checked);
		findViewById(R.id.tvMapTab).setOnClickListener(v -> showMapTab());
		findViewById(R.id.tvMenu).setOnClickListener(v -> {
			PopupMenu menu = new PopupMenu(this, v);
			menu.inflate(R.menu.menu_main4);
			menu.setOnMenuItemClickListener(this::onOptionsItemSelected);
			menu.show();
		});

		// map settings panel, with the kept settings
		settingsPanel = findViewById(R.id.llSettingsPanel);
		// The panel's clicks, touches and GestureDetector-driven swipes each go to their own
		// listener class.
		settingsPanel.setOnClickListener(new SettingsPanelClickSwallower(this));
		settingsPanel.setOnTouchListener(new SettingsPanelTouchListener(this, new GestureDetector(this, new SettingsPanelSwipeListener(this))));
		findViewById(R.id.btnCloseSettings).setOnClickListener(new CloseSettingsClickListener(this));
		findViewById(R.id.btnBuyPlanning).setOnClickListener(new BuyPlanningListener(this));
		findViewById(R.id.btnSettings).setOnClickListener(v -> {
			settingsPanel.setVisibility(View.VISIBLE);
			settingsPanelShown = true;
		});
		// Type 4 is hybrid and 3 is terrain; any other stored value checks the default button.
		int mapType = AppUtils.getPrefInt(this, "pref_map_type", GoogleMap.MAP_TYPE_NORMAL);
		satelliteMode = AppUtils.getPrefBoolean(this, "pref_is_satellite", false);
		trafficEnabled = AppUtils.getPrefBoolean(this, "pref_is_traffic", false);
		nightMode = AppUtils.getPrefBoolean(this, "pref_night_mode", false);
		RadioGroup rgMapType = findViewById(R.id.rgMapType);
		rgMapType.check(mapType == 4 ? R.id.rbMapTypeSatellite : mapType == 3 ? R.id.rbMapTypeTerrain : R.id.rbMapTypeDefault);
		rgMapType.setOnCheckedChangeListener(new MapTypeChangeListener(this));
		((CompoundButton) findViewById(R.id.cbxTraffic)).setChecked(trafficEnabled);
		((CompoundButton) findViewById(R.id.cbxTraffic)).setOnCheckedChangeListener(new TrafficSwitchListener(this));
		((CompoundButton) findViewById(R.id.cbxNightMode)).setChecked(nightMode);
		((CompoundButton) findViewById(R.id.cbxNightMode)).setOnCheckedChangeListener(new NightModeSwitchListener(this));

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
			// Everything that needs the map runs from this callback, so map is non-null from here
			// on; code that may run earlier tests it for null.
			map = googleMap;
			map.setOnPolylineClickListener(new StepPolylineClickListener(this));
			map.setOnMarkerClickListener(new MarkerClickListener(this));
			map.setOnInfoWindowClickListener(new InfoWindowClickListener(this));
			map.setOnCameraIdleListener(new PickedMarkerCameraIdleListener(this));
			map.setOnMapClickListener(new TapToMarkMapClickListener(this));
			// This activity is the map's location source, so the my-location dot follows the fixes
			// LocationReceiver passes on through activate's listener.
			map.setLocationSource(this);
			// Without the location permission setMyLocationEnabled throws SecurityException; it is
			// caught so the rest of the map setup still runs.
			try {
				map.setMyLocationEnabled(true);
			} catch (SecurityException ex) {}
			applyMapType(mapType);
			applyTraffic();
			applyNightMode();
			setupPanels();
			drawCurrentRoute();
		});

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; the dialog offers the system location settings or does
		// nothing.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.location_off_hint)
					.setPositiveButton(R.string.settings, new LocationSettingsListener(this))
					.setNegativeButton(R.string.cancel, new LocationOffCancelListener(this)).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; ids not listed here go to the superclass.
		if (item.getItemId() == R.id.action_route_lists) {
			startActivity(new Intent(this, RouteListActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_groups) {
			startActivity(new Intent(this, GroupActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_import) {
			startActivity(new Intent(this, ImportActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_sync) {
			// Request 114: when a restore brought back routes, onActivityResult reloads the lists.
			startActivityForResult(new Intent(this, SyncAndRestoreActivity.class), 114);
			return true;
		}
		if (item.getItemId() == R.id.action_stat) {
			startActivity(new Intent(this, StatActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_share_markers) {
			recordPanel.collectSelectedMarkers();	// into MyApplication.markers, which MarkerShareActivity shares
			if (MyApplication.markers.size() > 0) startActivity(new Intent(this, MarkerShareActivity.class));
			else Toast.makeText(this, R.string.hint_tap_mark, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (item.getItemId() == R.id.action_send_location) {
			// Without a fix yet, an empty GPS Location is sent, so the extra is never null.
			startActivity(new Intent(this, SendLocationActivity.class).putExtra("com.obvarex.android.busroutes.intentExtraName_position",
					locations[0] != null ? locations[0] : new Location(LocationManager.GPS_PROVIDER)));
			return true;
		}
		if (item.getItemId() == R.id.action_route_planning) {
			planRoute();
			return true;
		}
		if (item.getItemId() == R.id.action_upload_routes) {
			startActivity(new Intent(this, UploadBusRoutesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The units and limits from Settings, read on create and again on resume; true when the units changed. */
	private boolean readSettings() {
		// Both units default to 1; formatSpeed reads distance units 2 and 3 as miles and nautical
		// miles.
		distanceUnit = AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
		speedUnit = AppUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
		MyApplication.distanceUnit = distanceUnit;
		MyApplication.useYards = AppUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles");
		speedLimit = AppUtils.getPrefFloat(this, "pref_max_speed_threshold", 80f);
		altitudeOffset = AppUtils.getPrefFloat(this, "pref_altitude_calibration", 0f);
		altitudeUnitFactor = "1".equals(distanceUnit) ? 1f : 3.28f;
		String before = unitSettings;
		// The three settings joined into one string show a change cheaply: 1, 1 and false give
		// 11false. The first call returns true because before is null.
		unitSettings = distanceUnit + speedUnit + MyApplication.useYards;
		return !unitSettings.equals(before);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back from Settings, or from screens that added, restored, renamed or deleted routes: the lists follow
		boolean unitsChanged = readSettings();
		// recordPanel is null until the map is ready, so an early resume reloads nothing; the
		// routes-changed flag is cleared either way.
		if (recordPanel != null && (unitsChanged || MyApplication.myRoutesChanged)) recordPanel.reloadAll();
		MyApplication.myRoutesChanged = false;
		showLiveBar();
		// Registered here and unregistered in onPause, so fixes reach the readouts only while this
		// screen is in front.
		localBroadcastManager.registerReceiver(locationReceiver, new IntentFilter("com.obvarex.android.busroutes.showLocation"));
		startLocationService("pref_location_interval_foreground", "1");
	}

	@Override
	protected void onPause() {
		if (recordPanel != null) recordPanel.saveSelectedMarkerIds();
		localBroadcastManager.unregisterReceiver(locationReceiver);
		// While recording or broadcasting live, GPL keeps going at the background interval; else it stops (-1).
		if (AppUtils.getPrefLong(this, "ROUTE_BEGIN_TIME", 0) > 0 || AppUtils.getPrefLong(this, "pref_live_broadcast_begin_time", 0) >= 10000) {
			startLocationService("pref_location_interval_background", "3");
		} else {
			locationServiceIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", -1);
			startService(locationServiceIntent);
		}
		super.onPause();
	}

	/** While a live broadcast runs (as GPL tells it), the bar that shares its link (ShareLiveLinkListener) or ends it (EndLiveBroadcastListener). */
	void showLiveBar() {
		// Tested on every resume and after a broadcast ends, so the bar follows the preference
		// rather than any in-memory flag.
		boolean live = AppUtils.getPrefLong(this, "pref_live_broadcast_begin_time", 0) >= 10000;
		findViewById(R.id.llLiveBar).setVisibility(live ? View.VISIBLE : View.GONE);
		if (!live) return;
		String url = AppUtils.getPrefString(this, "pref_live_broadcast_url", "");
		// The chooser's title is the link itself; the intent is kept for ShareLiveLinkListener.
		launchIntent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), url);
		findViewById(R.id.btnShareLive).setOnClickListener(new ShareLiveLinkListener(this));
		// The encrypted value is read now and held by the listener, so a later change to the
		// preference takes effect only once showLiveBar runs again.
		findViewById(R.id.btnEndLive).setOnClickListener(new EndLiveBroadcastListener(this, AppUtils.getPrefString(this, "pref_live_broadcast_encrypted", "")));
	}

	/** Asks the server to end the broadcast (operation 0) of the encrypted "aid,beginTime,interval" that started it. */
	void endLiveBroadcast(String encrypted) {
		// The handler is set before the call so the reply messages reach this screen's main-looper
		// handler.
		routeService.handler = handler;
		routeService.doLiveBroadcast(0, encrypted);
	}

	/** The server ended it: GPL uploads no more and its notification goes back to locating or recording. */
	private void onLiveBroadcastEnded() {
		// A begin time of 0 falls below the 10000 bound, which hides the bar and lets onPause stop
		// GPL unless a recording is running.
		AppUtils.setPrefLong(this, "pref_live_broadcast_begin_time", 0);
		AppUtils.setPrefInt(this, "pref_live_broadcast_number", 0);
		showLiveBar();
		startLocationService("pref_location_interval_foreground", "1");
	}

	/** Starts GPL with the interval (s) kept in the given setting. */
	private void startLocationService(String key, String defaultValue) {
		// The default is parsed first so that an unparsable setting falls back to it: a stored abc
		// under pref_location_interval_foreground gives 1.
		int interval = Integer.parseInt(defaultValue);
		try {
			interval = Integer.parseInt(AppUtils.getDefaultPrefString(this, key, defaultValue));
		} catch (NumberFormatException ex) {}
		locationServiceIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", interval);
		startService(locationServiceIntent);
	}

	@Override
	protected void onDestroy() {
		// Drops any pending what 16 messages, which would otherwise touch tvStepInfo after the
		// screen is gone.
		handler.removeMessages(16);
		if (dbOpened) BusRouteDatabase.close();
		super.onDestroy();
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The map hands over its my-location listener when the layer starts; LocationReceiver
		// feeds it while it is non-null.
		locationChangedListener = listener;
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
	}

	/** Meters by pref_distance_unit, as the route lists show them. */
	String formatDistance(float meter) {
		// A throwaway drawer is made just to reach its formatter.
		return new RouteMapDrawer(map).formatDistance(meter);
	}

	/** Speed in km/h as text by the unit prefs (labels as GPL speaks them): km/h, mi/h or knot, or the pace when pref_speed_unit is "2". */
	String formatSpeed(float kmh) {
		// The factors turn km/h into mi/h (0.621371) or knots (0.5399568): 36 km/h with distance
		// unit 2 shows 22.4mi/h.
		float factor = "2".equals(distanceUnit) ? 0.621371f : "3".equals(distanceUnit) ? 0.5399568f : 1f;
		String unit = "2".equals(distanceUnit) ? "mi" : "3".equals(distanceUnit) ? "nm" : "km";
		if ("2".equals(speedUnit)) {
			// Pace is minutes per unit: 12 km/h gives 60 / 12 = 5.0min/km. Below 0.001 km/h a dash
			// is shown instead of a huge pace.
			return kmh < 0.001f ? "-" : new DecimalFormat("##0.0").format(60f / (kmh * factor)) + "min/" + unit;
		}
		return new DecimalFormat("##0.0").format(kmh * factor) + ("2".equals(distanceUnit) ? "mi/h" : "3".equals(distanceUnit) ? "knot" : "km/h");
	}

	void showMapTab() {
		findViewById(R.id.llMyRoutesList).setVisibility(View.GONE);
		findViewById(R.id.llMarkerList).setVisibility(View.GONE);
		findViewById(R.id.llGroupRoutesList).setVisibility(View.GONE);
		findViewById(R.id.tvHintOfNothing).setVisibility(View.GONE);
	}

	void showMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	void logEvent(String id) {
		Bundle bundle = new Bundle();
		bundle.putString("aid", AppUtils.getDeviceId(context));
		bundle.putLong("time", System.currentTimeMillis());
		analytics.logEvent(id, bundle);
	}

	void hideSettingsPanel(View panel) {
		panel.setVisibility(View.GONE);
		settingsPanelShown = false;
	}

	/** 1 default, 3 terrain, 4 satellite (hybrid); the current route is drawn from the list that fits the map. */
	void applyMapType(int type) {
		// Set even before the map exists, so the first fix and the recorded route already use the
		// matching list.
		satelliteMode = (type == GoogleMap.MAP_TYPE_HYBRID);
		if (map == null) return;
		map.setMapType(type);
		if (currentRoute != null && currentRoute.polyline != null) {
			// Hybrid draws list 0, the raw points; every other type draws list 1.
			currentRoute.polyline.setPoints(currentRoute.routePoints.get(satelliteMode ? 0 : 1));
		}
	}

	void applyTraffic() {
		if (map != null) map.setTrafficEnabled(trafficEnabled);
	}

	void applyNightMode() {
		if (map != null) map.setMapStyle(nightMode ? MapStyleOptions.loadRawResourceStyle(this, R.raw.map_night) : null);
	}

	void movePositionMarker(LatLng position, BitmapDescriptor style) {
		// Needs positionMarker to be set; LocationReceiver checks that before calling.
		positionMarker.setPosition(position);
		if (style != null) positionMarker.setIcon(style);
	}

	/** Centres the camera on the latest fix; a zoom below 0 keeps the zoom. */
	void centerCamera(float zoom) {
		if (map == null) return;
		// Hybrid centres on fix 0 and every other type on fix 1, the same choice as the drawn
		// line.
		int i = satelliteMode ? 0 : 1;
		LatLng target = new LatLng(latitudes[i], longitudes[i]);
		map.animateCamera(zoom < 0 ? CameraUpdateFactory.newLatLng(target) : CameraUpdateFactory.newLatLngZoom(target, zoom));
	}

	void rotateCamera(float bearing) {
		if (map != null) map.moveCamera(CameraUpdateFactory.newCameraPosition(
				CameraPosition.builder(map.getCameraPosition()).bearing(bearing).build()));
	}

	/** Before a new tap-to-mark: the earlier unsaved marker goes. */
	void removePickedMarker() {
		if (pickedMarker != null) {
			pickedMarker.remove();
			pickedMarker = null;
		}
	}

	/** Before a new tap-to-mark: the camera stops following the position. */
	void stopFollowing() {
		((CheckBox) findViewById(R.id.cbxAlwaysCenter)).setChecked(false);
	}

	RouteMapDrawer drawRoute(BusRouteBean route) {
		RouteMapDrawer drawer = new RouteMapDrawer(map);
		drawer.drawPolyline(map, AppUtils.getPrefInt(this, "pref_route_line_color", AppUtils.blueColor), 10);
		drawer.routePoints = BusRouteDatabase.getPositionLatLngs(route.getStartTime(), route.getEndTime());
		drawer.stops = BusRouteDatabase.getRoutePoints(route.getRid());
		drawer.zoomToRoute(map, satelliteMode, findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight());
		return drawer;
	}

	RouteMapDrawer drawSharedRoute(SharedRouteBean route) {
		RouteMapDrawer drawer = new RouteMapDrawer(map);
		drawer.drawPolyline(map, AppUtils.getPrefInt(this, "pref_route_line_color", AppUtils.blueColor), 10);
		// A shared route has one point list, so each point goes into both lists and either map
		// mode draws it.
		for (LocationBean l : route.getLocationList()) {
			LatLng point = new LatLng(l.getLatitude(), l.getLongitude());
			drawer.routePoints.get(0).add(point);
			drawer.routePoints.get(1).add(point);
		}
		drawer.zoomToRoute(map, satelliteMode, findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight());
		return drawer;
	}

	/**
	 * Local and shared routes draw their stations the same way through drawStationList.
	 */
	ArrayList<Marker> drawStations(BusRouteBean route) {
		return drawStationList(route.getStationList());
	}

	ArrayList<Marker> drawSharedStations(SharedRouteBean route) {
		return drawStationList(route.getStationList());
	}

	private ArrayList<Marker> drawStationList(List<StationBean> stations) {
		ArrayList<Marker> markers = new ArrayList<>();
		// A null list, or no map yet, gives an empty list rather than null, so callers can always
		// iterate the result.
		if (stations == null || map == null) return markers;
		for (StationBean station : stations) {
			markers.add(map.addMarker(new MarkerOptions().position(new LatLng(station.getLatitude(), station.getLongitude()))
					.title(station.getDescription())));
		}
		return markers;
	}

	Marker drawMarker(MarkerBean marker) {
		// The colour index picks a hue from AppUtils.markerHues, and the snippet is the make time;
		// a non-empty snippet is what lets InfoWindowClickListener act on the marker.
		return map.addMarker(new MarkerOptions().position(new LatLng(marker.getLatitude(), marker.getLongitude()))
				.title(marker.getTitle()).snippet(AppUtils.formatTimestamp(marker.getMakeTime(), 16)).icon(BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[marker.getColor()])));
	}

	// ---- The panels: the three list tabs, tap to mark, the action sheet's results, following a route ----

	RecordPanel recordPanel;
	RouteOverlay routeOverlay;

	/** Once the map is ready: the route, marker and group lists, the kept marker selection and a followed route. */
	void setupPanels() {
		// Called only from the map callback, so recordPanel stays null until the map is ready; the
		// resume and result handlers test for that.
		recordPanel = new RecordPanel(this, db);
		recordPanel.refresh();
		recordPanel.restoreSelectedMarkers();
		View.OnClickListener tabClick = v -> recordPanel.selectTab(v.getId());
		findViewById(R.id.tvMyRoutesList).setOnClickListener(tabClick);
		findViewById(R.id.tvMarkerList).setOnClickListener(tabClick);
		findViewById(R.id.tvGroupRoutesList).setOnClickListener(tabClick);
		findViewById(R.id.btnExportKml).setOnClickListener(v -> recordPanel.exportKml());
		// followRoute moves the camera and adds an overlay, so it needs the map, which is set by
		// now.
		followRoute();
	}

	/** Tap to mark: the marker just placed is named and coloured on the action sheet (request 106). */
	void askMarkerName() {
		// The chosen name and colour come back as result 4 under request 106 and are handled in
		// onNewMarkerName.
		routeIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_new_markername");
		routeIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", getString(R.string.marker_name));
		startActivityForResult(routeIntent, 106);
	}

	/** Draws the route MyApplication.recordMode asks to follow: LOCAL with its markers, SHARED its line. */
	void followRoute() {
		// Any earlier overlay is cleared first so only one followed route shows; an unknown mode
		// or a missing route returns with nothing drawn.
		if (routeOverlay != null) routeOverlay.clear();
		routeOverlay = null;
		ArrayList<LatLng> points = new ArrayList<>();
		if (MyApplication.recordMode == RouteScope.LOCAL && MyApplication.selectedRoute != null) {
			points = BusRouteDatabase.getPositionLatLngs(MyApplication.selectedRoute.getStartTime(),
					MyApplication.selectedRoute.getEndTime()).get(satelliteMode ? 0 : 1);
		} else if (MyApplication.recordMode == RouteScope.SHARED && MyApplication.selectedSharedRoute != null) {
			for (LocationBean l : BusRouteDatabase.getSharedLocations(MyApplication.selectedSharedRoute.getSrid()))
				points.add(new LatLng(l.getLatitude(), l.getLongitude()));
		} else {
			return;
		}
		routeOverlay = new RouteOverlay(this, map, db, 0, points.size());
		routeOverlay.routePoints = points;
		routeOverlay.polyline.setPoints(points);
		routeOverlay.drawMarkers();
		LatLngBounds bounds = RouteOverlay.boundsOf(points);
		// A null bounds leaves the camera where it is; 50 is the padding in pixels.
		if (bounds != null) map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
				findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight(), 50));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Recording and planning results are handled before the panel check, so they work even
		// before the map is ready.
		onRecordingResult(requestCode, resultCode, data);
		onPlanningResult(requestCode, resultCode, data);
		// The marker and route handlers below need recordPanel, which exists only once the map is
		// ready.
		if (recordPanel == null) return;
		if (requestCode == 106) onNewMarkerName(resultCode, data);
		else if (requestCode == 105 || requestCode == 118) onMarkerAction(requestCode == 105, resultCode, data);
		else if (requestCode == 122) onMyRouteAction(resultCode, data);
		else if (requestCode == 123) onGroupRouteAction(resultCode);
		else if (requestCode == 114 && resultCode == RESULT_OK && data.getIntExtra("com.obvarex.android.busroutes.restoreCount", 0) > 0) recordPanel.reloadAll();
	}

	/** 4 saves the picked marker to tMarker under the name and colour given; anything else drops it. */
	private void onNewMarkerName(int resultCode, Intent data) {
		// With no picked marker there is nothing to name, so the result is ignored.
		if (pickedMarker == null) return;
		if (resultCode != 4) {
			removePickedMarker();
			return;
		}
		String name = data.getStringExtra("com.obvarex.android.busroutes.intentExtraName_markerName");
		int color = data.getIntExtra("com.obvarex.android.busroutes.intentExtraName_markerColorId", 0);
		long time = System.currentTimeMillis();
		pickedMarker.setTitle(name);
		pickedMarker.setSnippet(AppUtils.formatTimestamp(time, 16));
		// The colour id indexes markerHues, so it must be a valid index into that array.
		pickedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[color]));
		recordPanel.saveMarker(pickedMarker, name, color, time);
		pickedMarker = null;
	}

	/** A marker's info window (105) or its list row (118): 4 rename and recolour, 3 delete, 7 navigate. */
	private void onMarkerAction(boolean fromMap, int resultCode, Intent data) {
		// From the map, the id comes from the tapped marker through MarkerIdRegistry; from the
		// list, it is the selected row's id, and the marker is looked up the other way.
		long mid = fromMap ? MarkerIdRegistry.getMarkerId(infoWindowMarker) : recordPanel.selectedMarkerId;
		Marker marker = fromMap ? infoWindowMarker : MarkerIdRegistry.getMarker(mid);
		MarkerBean bean = null;
		// The whole list is scanned; if an id appeared twice, the last match would become both the
		// bean and the selection.
		for (int i = 0; i < recordPanel.markers.size(); i++) {
			if (recordPanel.markers.get(i).getMid() == mid) {
				bean = recordPanel.markers.get(i);
				recordPanel.selectedMarkerIndex = i;
				recordPanel.selectedMarkerId = mid;
			}
		}
		if (resultCode == 4) {
			String name = data.getStringExtra("com.obvarex.android.busroutes.intentExtraName_markerName");
			int color = data.getIntExtra("com.obvarex.android.busroutes.intentExtraName_markerColorId", 0);
			// The database and the list change only when the bean was found; the map marker is
			// updated on its own when it exists.
			if (bean != null) {
				BusRouteDatabase.updateMarker(mid, name, color);
				bean.setTitle(name);
				bean.setColor(color);
				recordPanel.markersAdapter.notifyDataSetChanged();
			}
			if (marker != null) {
				marker.setTitle(name);
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[color]));
			}
		} else if (resultCode == 3 && bean != null) {
			recordPanel.removeSelectedMarker();
		} else if (resultCode == 7) {
			// Prefers the live marker's position over the stored bean's.
			LatLng to = marker != null ? marker.getPosition() : new LatLng(bean.getLatitude(), bean.getLongitude());
			// The travel mode from the result's navigationMode extra is appended as given.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination="
					+ to.latitude + "," + to.longitude + "&travelmode="
					+ data.getStringExtra("com.obvarex.android.busroutes.navigationMode"))));
		}
	}

	/** My routes tab, request 122: 3 delete, 4 edit, 5 share, 6 speed chart, 8 export, 12 follow. */
	private void onMyRouteAction(int resultCode, Intent data) {
		// Without a long-pressed route the result is dropped.
		BusRouteBean route = longPressedRoute;
		if (route == null) return;
		if (resultCode == 3) {
			BusRouteDatabase.deleteRoute(route.getRid());
			// Markers made between the route's start and end are deleted along with it.
			BusRouteDatabase.deleteMarkersInRange(route.getStartTime(), route.getEndTime());
			showMessage(getString(R.string.routeDeleted) + route.getRouteName());
			recordPanel.reloadAll();
		} else if (resultCode == 4) {
			String name = data.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeName");
			String desc = data.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc");
			long begin = data.getLongExtra("com.obvarex.android.busroutes.intentExtraName_routeBegin", 0);
			long end = data.getLongExtra("com.obvarex.android.busroutes.intentExtraName_routeEnd", 0);
			// An empty name is refused with a hint, and nothing is saved.
			if ("".equals(name)) {
				showMessage(getString(R.string.giveRouteNameHint));
				return;
			}
			// A route under 1000 in duration gets only a new name and description; a longer one
			// also gets the new begin, end and a photo count for that span.
			if (route.getDuration() < 1000) {
				BusRouteDatabase.updateRouteName(route.getRid(), name, desc);
			} else {
				BusRouteDatabase.updateRouteSummary(route.getRid(), name, desc, begin, end,
						AppUtils.countPhotos(getContentResolver(), begin, end));
			}
			BusRouteDatabase.updateRouteType(route.getRid(),
					data.getIntExtra("com.obvarex.android.busroutes.intentExtraName_routeType1", route.getRouteType()));
			// A route whose srid is above 1000 is also renamed through RouteService, with this
			// device's id.
			if (route.getSrid() > 1000) routeService.renameSharedRoute(route.getSrid(), AppUtils.getDeviceId(this), name, desc);
			// The selection is reloaded from the database so it reflects the edit.
			MyApplication.selectedRoute = BusRouteDatabase.getRouteById(route.getRid());
			recordPanel.reloadAll();
		} else if (resultCode == 5) {
			startActivity(new Intent(this, RouteShareActivity.class).putExtra("com.obvarex.android.busroutes.routeSrid", route.getSrid()));
		} else if (resultCode == 6) {
			// A route of 10 or less in distance, or with a top speed below 0.1, gets a hint
			// instead of a chart.
			if (route.getDistance() <= 10f || route.getMaxSpeed() < 0.1) {
				showMessage(getString(R.string.no_speed));
				return;
			}
			startActivity(new Intent(this, SpeedChartActivity.class)
					.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", route.getRouteName())
					.putExtra("com.obvarex.android.busroutes.intentExtraName_routeSpeed", route.getAverageSpeed())
					.putExtra("com.obvarex.android.busroutes.intentExtraName_routeTime", new long[]{route.getStartTime(), route.getEndTime()}));
		} else if (resultCode == 8) {
			MyApplication.selectedRoute = route;
			String type = data.getStringExtra("com.obvarex.android.busroutes.exportType");
			if ("GOOGLEDRIVE".equals(data.getStringExtra("com.obvarex.android.busroutes.exportTo"))) {
				// Drive export takes precedence over the type, which is passed lower-cased: KML
				// becomes kml.
				new GoogleDriveExporter(this, db, type.toLowerCase()).writeFile();
			} else if ("GPX".equals(type)) {
				GpxExporter.exportRoute(this);
			} else if ("KML".equals(type)) {
				KmlWriter2 writer = new KmlWriter2(this, db);
				writer.writeKml();
				writer.close();
			} else if ("KMZ".equals(type)) {
				new KmzWriter(this, db).startWriting();
			}
		} else if (resultCode == 12) {
			// Following switches to local mode and redraws through followRoute.
			MyApplication.recordMode = RouteScope.LOCAL;
			MyApplication.selectedRoute = route;
			followRoute();
		}
	}

	/** Group routes tab, request 123: 3 removes the route from the group's list, 5 shares it. */
	private void onGroupRouteAction(int resultCode) {
		SharedRouteBean route = longPressedSharedRoute;
		if (route == null) return;
		// Only a delete that marks at least one row updates the screen: the group overlays are
		// cleared and that group's list is shown again.
		if (resultCode == 3 && BusRouteDatabase.markGroupRouteDeleted(route.getSgid(), route.getSrid()) > 0) {
			showMessage(getString(R.string.routeDeleted) + route.getRouteName());
			recordPanel.clearGroupRouteOverlays();
			recordPanel.showGroupRoutes(route.getSgid());
		} else if (resultCode == 5) {
			startActivity(new Intent(this, RouteShareActivity.class).putExtra("com.obvarex.android.busroutes.routeSrid", route.getSrid()));
		}
	}

	// ---- Recording: start, pause and resume, stations, stop and naming the route ----

	/** From onCreate: the record buttons and the trip chart; a recording GPL still runs is picked up again, with its route. */
	private void initRecording(Bundle savedInstanceState) {
		// The prefs written by setRecordingPrefs outlive the screen, so a recording started
		// earlier resumes here with its start and pause times.
		recordStartTime = AppUtils.getPrefLong(this, "ROUTE_BEGIN_TIME", 0L);
		recordStopTime = AppUtils.getPrefLong(this, "PAUSE_FROM_TIME", 0L);
		// A saved state's id wins; a fresh start during a running recording reads ROUTE_ID
		// instead, and otherwise the id stays 0.
		if (savedInstanceState != null) recordRouteId = savedInstanceState.getLong("recordRouteId");
		else if (recordStartTime > 0L) recordRouteId = AppUtils.getPrefLong(this, "ROUTE_ID", 0L);
		tripChart = new TripChartController(this, recordStartTime, "1".equals(distanceUnit), AppUtils.shouldShowAds(this));
		if (recordStartTime > 0L) tripChart.addLocations(BusRouteDatabase.getLocations(recordStartTime, 0L));
		else tripChart.reset();
		locationTracker = location -> tripChart.addLocation(location);
		btnRecord = findViewById(R.id.btnRecord);
		btnPause = findViewById(R.id.btnPause);
		btnStation = findViewById(R.id.btnStation);
		// One button does three things: it starts when idle, opens the terminal station once the
		// route has a row, and otherwise stops straight away.
		btnRecord.setOnClickListener(v -> {
			if (recordStartTime == 0L) startRecording();
			else if (recordRouteId > 0L) openStation("STATION_TERMINAL", REQUEST_TERMINAL_STATION);
			else stopRecording();
		});
		// Toggles: with no stop time it pauses, otherwise it resumes.
		btnPause.setOnClickListener(v -> pauseRecording(recordStopTime == 0L));
		// Before a route row exists, the first station is the starting one, and saving it creates
		// the row in saveStation.
		btnStation.setOnClickListener(v -> openStation(recordRouteId > 0L ? "STATION_INTERMEDIATE" : "STATION_STARTING", REQUEST_STATION));
		updateRecordButtons();
	}

	private void updateRecordButtons() {
		btnRecord.setText(recordStartTime > 0L ? R.string.record_stop : R.string.record_start);
		btnPause.setText(recordStopTime > 0L ? R.string.record_resume : R.string.record_pause);
		btnPause.setEnabled(recordStartTime > 0L);
		btnStation.setEnabled(recordStartTime > 0L);
	}

	/** GPL reads these prefs on each fix (ROUTE_ID only a main screen made again); it rewrites its notification (locating, recording, live) on each start command. */
	private void setRecordingPrefs() {
		AppUtils.setPrefLong(this, "ROUTE_BEGIN_TIME", recordStartTime);
		AppUtils.setPrefLong(this, "PAUSE_FROM_TIME", recordStopTime);
		AppUtils.setPrefLong(this, "ROUTE_ID", recordRouteId);
		// Restarting GPL makes it pick up the new prefs, and the buttons' text and state follow.
		startLocationService("pref_location_interval_foreground", "1");
		updateRecordButtons();
	}

	private void startRecording() {
		recordStartTime = System.currentTimeMillis();
		recordStopTime = 0L;
		recordRouteId = 0L;
		// The totals GPL adds to are zeroed before the prefs go out, so the new trip starts from 0
		// distance and 0 top speed.
		AppUtils.setPrefFloat(this, "ROUTE_DISTANCE", 0f);
		AppUtils.setPrefFloat(this, "MAX_SPEED", 0f);
		AppUtils.setPrefInt(this, "pref_voice_speak_times", 0);
		AppUtils.setPrefFloat(this, "pref_voice_frequency_setting_distance", 0f);
		setRecordingPrefs();
		tripChart.setTripStart(recordStartTime);
		// drawCurrentRoute draws nothing until the map exists; the map callback calls it again.
		drawCurrentRoute();
	}

	/** While paused GPL adds no fix, and recordStopTime (the pause time) keeps LocationReceiver from growing the track. */
	private void pauseRecording(boolean pause) {
		// A pause stores the current time and a resume stores 0, which LocationReceiver's test
		// treats as recording again.
		recordStopTime = pause ? System.currentTimeMillis() : 0L;
		setRecordingPrefs();
	}

	/** The track recorded so far, from tPosition; LocationReceiver adds each new fix to it. */
	void drawCurrentRoute() {
		if (map == null || recordStartTime == 0L) return;
		// The drawer is reused across calls, but its points are always reloaded from the database.
		if (currentRoute == null) currentRoute = new RouteMapDrawer(map);
		currentRoute.drawPolyline(map, AppUtils.redColor, 10);
		currentRoute.routePoints = BusRouteDatabase.getPositionLatLngs(recordStartTime, 0L);
		currentRoute.polyline.setPoints(currentRoute.routePoints.get(satelliteMode ? 0 : 1));
	}

	private void openStation(String whichStation, int requestCode) {
		// whichStation tells BusStationActivity which kind of station is being added; its result
		// returns under the given request code.
		startActivityForResult(new Intent(this, BusStationActivity.class)
				.putExtra("com.obvarex.android.busroutes.whichStation", whichStation), requestCode);
	}

	/** A station at the latest fix; the starting station makes the route's row with its route, driver and plate. */
	private void saveStation(Intent data) {
		int[] upDownNumber = data.getIntArrayExtra("com.obvarex.android.busroutes.upDownNumber");
		// Only the first station saved in a recording creates the route row; the id also goes to
		// prefs so a recreated screen keeps it.
		if (recordRouteId <= 0L) {
			recordRouteId = BusRouteDatabase.saveRoute(data.getStringArrayExtra("com.obvarex.android.busroutes.busRouteDesc"), recordStartTime);
			AppUtils.setPrefLong(this, "ROUTE_ID", recordRouteId);
		}
		// Without any fix yet an empty Location is used, so the station gets zero coordinates and
		// time.
		Location at = locations[0] != null ? locations[0] : new Location("");
		BusRouteDatabase.saveStation(upDownNumber, data.getStringExtra("com.obvarex.android.busroutes.stationDesc"), at.getLatitude(), at.getLongitude(), (float) at.getAltitude(),
				at.getSpeed(), at.getBearing(), at.getAccuracy(), at.getTime(), System.currentTimeMillis());
	}

	/** Stop: the route's stats go to its tBusRoute row; then SaveRouteInfoActivity names it, unless auto-save is on. */
	private void stopRecording() {
		long beginTime = recordStartTime, endTime = System.currentTimeMillis();
		float distance = AppUtils.getPrefFloat(this, "ROUTE_DISTANCE", 0f);
		// For example 5000 m over 1,800,000 ms gives 3600 × 5000 / 1800000 = 10 km/h.
		float averageSpeed = 3600f * distance / (endTime - beginTime);	//km/h
		int up = 0, down = 0;
		// Each station between the start and now adds its up and down counts, and one to the
		// station total.
		List<StationBean> stations = BusRouteDatabase.getStations(beginTime, endTime);
		for (StationBean station : stations) {
			up += Math.max(station.getUp(), 0);	//-1: a count the station does not take
			down += Math.max(station.getDown(), 0);
		}
		// A recording with no station has no row yet, so an unnamed one is made here before the
		// stats are written.
		if (recordRouteId <= 0L) recordRouteId = BusRouteDatabase.saveRoute(new String[]{"", "", ""}, beginTime);
		BusRouteDatabase.updateRouteStats(recordRouteId, endTime, endTime - beginTime, distance, averageSpeed,
				AppUtils.getPrefFloat(this, "MAX_SPEED", 0f), up, down, stations.size());
		// Both times go to 0 before setRecordingPrefs, so GPL and LocationReceiver stop treating
		// the trip as active.
		recordStartTime = recordStopTime = 0L;
		setRecordingPrefs();
		tripChart.reset();
		MyApplication.myRoutesNeedRefresh = true;
		if (recordPanel != null) recordPanel.reloadAll();
		// With auto-save on, the route keeps the stats just written and the name it already had;
		// otherwise the naming screen answers under REQUEST_SAVE_ROUTE.
		if (!AppUtils.getDefaultPrefBoolean(this, "pref_auto_save_route_when_stopped")) {
			startActivityForResult(new Intent(this, SaveRouteInfoActivity.class)
					.putExtra("com.obvarex.android.busroutes.intentExtraName_routeSpeed", averageSpeed)
					.putExtra("com.obvarex.android.busroutes.intentExtraName_routeBegin", beginTime), REQUEST_SAVE_ROUTE);
		}
	}

	/** SaveRouteInfoActivity: 1 names the route, -2 drops it, -1 keeps it as it is. */
	private void saveRouteInfo(int resultCode, Intent data) {
		if (resultCode == -2) {
			BusRouteDatabase.deleteRoute(recordRouteId);
		} else if (resultCode == 1) {
			String name = data.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeName");
			// An empty name keeps the one already stored in the row.
			if ("".equals(name)) name = BusRouteDatabase.getRouteById(recordRouteId).getRouteName();
			BusRouteDatabase.updateRouteName(recordRouteId, name, data.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc"));
			BusRouteDatabase.updateRouteType(recordRouteId, data.getIntExtra("com.obvarex.android.busroutes.intentExtraName_routeType1", 0));
		}
		if (recordPanel != null) recordPanel.reloadAll();
	}

	private void onRecordingResult(int requestCode, int resultCode, Intent data) {
		// A station is saved only on result 2, but the terminal request stops the recording
		// whatever the result, so backing out of it still stops.
		if ((requestCode == REQUEST_STATION || requestCode == REQUEST_TERMINAL_STATION) && resultCode == 2) saveStation(data);
		if (requestCode == REQUEST_TERMINAL_STATION) stopRecording();
		else if (requestCode == REQUEST_SAVE_ROUTE) saveRouteInfo(resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept across recreation; initRecording prefers it over the ROUTE_ID pref.
		outState.putLong("recordRouteId", recordRouteId);
	}

	// ---- Route planning: the selected markers to RoutePlanningActivity2, its directions drawn step by step ----

	static final int REQUEST_PLANNING = 140;
	private final ArrayList<Polyline> directionLines = new ArrayList<>();

	/** The quota in tGoogleChargePermission: the trial row untouched, or uses left of the trial and the bought packs. */
	static boolean hasPlanningLeft() {
		// Either a trial permission or a positive count of bought uses allows planning.
		return BusRouteDatabase.hasTrialPermission() || BusRouteDatabase.getTotalFeatureNumber() > 0;
	}

	/** From the menu: with uses left and two or more places (the position and the selected markers), RoutePlanningActivity2 picks the mode, start and end; with none left the pack (BuyPlanningListener) is offered. */
	void planRoute() {
		// With no uses left, a snackbar offers the pack, and no markers are collected.
		if (!hasPlanningLeft()) {
			Snackbar.make(findViewById(R.id.map), R.string.no_planning_left, Snackbar.LENGTH_LONG)
					.setAction(R.string.pay_buy_planning, new BuyPlanningListener(this)).show();
			return;
		}
		if (recordPanel == null) return;	//the map is not ready yet
		recordPanel.collectSelectedMarkers();
		// the latest fix goes first, as RoutePlanningActivity2 expects it: a start or an end, never a waypoint
		if (locations[0] != null) MyApplication.markers.add(0, new MarkerBean(0, locations[0].getLatitude(),
				locations[0].getLongitude(), getString(R.string.current_position), 0, locations[0].getTime()));
		// For example, a fix plus one selected marker makes two entries, which is enough.
		if (MyApplication.markers.size() < 2) {
			showMessage(getString(R.string.hint_select_two_markers));
			return;
		}
		startActivityForResult(new Intent(this, RoutePlanningActivity2.class), REQUEST_PLANNING);
	}

	/** Result 10 carries navigationParams [mode, from, to, waypoints, desc]; DirectionsClient runs off the main thread. */
	private void onPlanningResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PLANNING || resultCode != 10) return;
		String[] params = data.getStringArrayExtra("com.obvarex.android.busroutes.navigationParams");
		// The fetch runs on a new thread; drawing goes back to the UI thread because it touches
		// the map and the views.
		new Thread(() -> {
			// The waypoint separator | is sent encoded as %7C.
			Document doc = DirectionsClient.fetchDirections(params[1], params[2], params[0], params[3].replace("|", "%7C"));
			runOnUiThread(() -> drawDirections(doc, params[0], params[4]));
		}).start();
	}

	/** Each step of the reply becomes a polyline tagged with its index, and a RouteRecord in routeSteps for StepPolylineClickListener; a reply counts one use. */
	void drawDirections(Document doc, String mode, String desc) {
		// A null reply means the fetch failed and a reply with no steps means no route; neither
		// counts as a use.
		if (doc == null || doc.getElementsByTagName("step").getLength() == 0) {
			showMessage(getString(doc == null ? R.string.network_error : R.string.no_directions));
			return;
		}
		// Counted before drawing, once per reply that has steps.
		BusRouteDatabase.saveFeatureUsage("planning", desc);
		// Earlier direction lines are removed so only the newest plan shows.
		for (Polyline line : directionLines) line.remove();
		directionLines.clear();
		routeSteps = new ArrayList<>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			NodeList nodes = steps.item(i).getChildNodes();
			RouteRecord step = new RouteRecord();
			step.travelMode = mode;
			step.distance = stepValue(nodes, "distance");	//m
			step.duration = stepValue(nodes, "duration");	//s
			LatLng start = DirectionsClient.parseLatLng(child(nodes, "start_location"));
			LatLng end = DirectionsClient.parseLatLng(child(nodes, "end_location"));
			step.startLat = start.latitude;
			step.startLng = start.longitude;
			step.endLat = end.latitude;
			step.endLng = end.longitude;
			routeSteps.add(step);
			// Steps alternate blue and red so neighbouring steps can be told apart; the lines are
			// clickable for StepPolylineClickListener.
			Polyline line = map.addPolyline(new PolylineOptions().addAll(DirectionsClient.decodePolyline(
					child(child(nodes, "polyline").getChildNodes(), "points").getTextContent()))
					.width(12).color(i % 2 == 0 ? AppUtils.blueColor : AppUtils.redColor).clickable(true));
			// The tag is the step's index into routeSteps.
			line.setTag(i);
			directionLines.add(line);
		}
		// b[0] and b[1] form the south-west corner and b[2] and b[3] the north-east one, the order
		// LatLngBounds takes.
		double[] b = DirectionsClient.parseBounds(doc);
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(b[0], b[1]), new LatLng(b[2], b[3])),
				findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight(), 50));
		showMessage(getString(R.string.planning_total, desc, formatDistance(DirectionsClient.totalDistance(doc)),
				AppUtils.formatDurationHms(DirectionsClient.totalDuration(doc))));
	}

	private static Node child(NodeList nodes, String name) {
		// findChildIndex gives the position of the named child within nodes; calls chain to walk
		// step, distance, value.
		return nodes.item(DirectionsClient.findChildIndex(nodes, name));
	}

	private static int stepValue(NodeList nodes, String name) {
		// Parses the integer in the named child's value child:
		// <distance><value>1234</value></distance> gives 1234.
		return Integer.parseInt(child(child(nodes, name).getChildNodes(), "value").getTextContent());
	}

	// ---- Listeners of the dialogs and buttons above ----

	/**
	 * This dialog button runs no action of its own.
	 */
	static final class LocationOffCancelListener implements DialogInterface.OnClickListener {
		final MainActivity4 activity;

		LocationOffCancelListener(final MainActivity4 activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(final DialogInterface dialogInterface, final int which) {
		}
	}

	static final class LocationSettingsListener implements DialogInterface.OnClickListener {
		final MainActivity4 activity;

		LocationSettingsListener(final MainActivity4 activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(final DialogInterface dialogInterface, final int which) {
			// Opens the system location settings screen so the user can turn on a location source.
			this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		}
	}

	static final class ShareLiveLinkListener implements View.OnClickListener {
		final MainActivity4 activity;

		ShareLiveLinkListener(final MainActivity4 activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(final View view) {
			// Starts whatever launchIntent the activity holds. It must be set before this click.
			this.activity.startActivity(this.activity.launchIntent);
		}
	}

	static final class EndLiveBroadcastListener implements View.OnClickListener {
		final MainActivity4 activity;
		final String value;

		EndLiveBroadcastListener(final MainActivity4 activity, final String value) {
			this.activity = activity;
			this.value = value;
		}

		@Override
		public final void onClick(final View view) {
			// Ends the live broadcast whose encrypted value was captured at construction.
			this.activity.endLiveBroadcast(this.value);
		}
	}

	static final class BuyPlanningListener implements View.OnClickListener {
		final MainActivity4 activity;

		BuyPlanningListener(final MainActivity4 activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(final View view) {
			// Opens PayActivity3 with the activity's stored context field, not the clicked view's
			// context.
			this.activity.startActivity(new Intent(this.activity.context, PayActivity3.class));
		}
	}
}
