/*
 * Shows one recorded bus route, taken from MyApplication.selectedRoute, on a Google Map. The
 * screen also has a header with time, distance, speed and altitude, and the phone photos taken
 * during the route's time range, shown as a thumbnail strip and as a swipeable full-size pager.
 * onCreate reads unit preferences, loads the photos and sizes the layout. The map arrives later in
 * onMapReady, which adds the saved markers and draws the route through RouteMapDrawer. Thumbnail
 * taps, pager swipes and strip scrolling all update the shared photo state and move one photo
 * marker. Edits, deletes and exports come back through onActivityResult, and delayed or network
 * work arrives as messages on ActivityHandler.
 */
package com.obvarex.android.busroutes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Request;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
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
import com.squareup.picasso.Picasso;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.io.gpx.GpxExporter;
import com.obvarex.android.busroutes.io.kml.KmlWriter2;
import com.obvarex.android.busroutes.io.kmz.KmzWriter;
import com.obvarex.android.busroutes.io.sync2.GoogleDriveExporter;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.busroutes.record.RouteScope;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The activity is its own click, checkbox and map-ready listener, so onClick and onCheckedChanged
 * branch on view ids to tell their sources apart.
 */
public class RoutePhotoActivity2 extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnMapReadyCallback {
    private final int resultCode = 11;
    /**
     * Same value as the handler case that draws the RouteMapDrawer carried in msg.obj.
     */
    private final int msgDrawRoute = 91;
    private final int photoColumns = 6;
    private final float minScale = 1.0f;
    private final int photoPerRow = 5;

    private Activity activity;
    private Context context;
    private Resources resources;
    private ContentResolver contentResolver;
    private LayoutInflater layoutInflater;
    private TextView nameText, descText, speedText, altitudeText;
    // Google Map
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap = null;
    private UiSettings uiSettings;
    /**
     * Camera target recorded by handler message 81 after a route draw; while it is null the zoom
     * button uses the current camera target instead.
     */
    private LatLng zoomCenter;
    /**
     * Counts zoom-button presses: odd counts zoom out to level 5 and even counts return to
     * zoomLevel.
     */
    private int zoomCounter=0;
    /**
     * Zoom the button returns to if no route draw has replaced it through message 81.
     */
    private float zoomLevel = 15F;

    private BusRouteBean route;
    private long routeId;
    private String routeName;
    private String routeDesc;
    private String distanceUnitValue;
    private String speedUnitValue;
    private String distanceUnit;
    private String speedUnit;
    /**
     * Multipliers from kilometres (distanceFactor) and metres (altitudeFactor) to the chosen unit;
     * both stay 1.0 when the distance unit is "1".
     */
    private float distanceFactor, altitudeFactor;
    /**
     * Only read for distance unit "2", where distances below one mile are then shown in yards.
     */
    private boolean yardsAndMiles;
    /**
     * refreshRouteInfo swaps these when avgSpeed exceeds a positive maxSpeed, so the header never
     * shows an average above the maximum.
     */
    private float avgSpeed=0f, maxSpeed=0f;
    private float distance;
    private long duration;
    /**
     * Start time in [0] and end time in [1]; refreshRouteInfo overwrites the elements in place,
     * and marker, photo and delete queries use this range.
     */
    private long[] routeTimeRange;
    /**
     * longPressIntent serves the edit, delete, export and adjust menu items; each one only
     * overwrites its action_type extra before starting it.
     */
    private Intent longPressIntent, chartIntent;
    /**
     * Preference read in onMapReady and passed to every formatLatLng call and to drawStops.
     */
    private boolean latLngAllowed;

    private LinearLayout routeInfoLayout;
    private RelativeLayout photosLayout;
    private HorizontalScrollView smallPhotoScroll;
    private TextView photoTimeText;

    private ViewPager photoPager;
    private ViewPager.OnPageChangeListener pageListener;
    private GridView photoGrid;
    private ArrayList<PhotoBean> photos;
    /**
     * One flag per photo, in the same order as photos; shareLabel counts it and onCheckedChanged
     * updates the entry at photoIndex.
     */
    private boolean[] sharedFlags;
    private PhotoBean currentPhoto;
    private double photoLat, photoLng;
    private long photoTime;
    private int photoCount;
    /**
     * Index into photos of the selected photo; fillPhotos sets it to -1, and the touch handler and
     * onCheckedChanged check its range before using it.
     */
    private int photoIndex;
    private String photoPath = "";
    /**
     * photoPath and photoTakeTime belong to the photo whose share checkbox is on screen;
     * onCheckedChanged saves the flag under photoPath and shows photoTakeTime.
     */
    private long photoTakeTime;

    private int screenWidth, photoWidth, photoHeight;
    /**
     * thumbSize equals thumbWidth, so thumbnails are square; thumbStride is thumbWidth plus the
     * grid spacing and turns a scroll offset into a photo index.
     */
    private int thumbWidth, thumbSize, thumbMargin, thumbStride;
    /**
     * Map area passed to zoomToRoute; onCreate reduces it by the banner height or by the thumbnail
     * strip height.
     */
    private int mapHeight;
    private int lineWidth;

    private float density;
    /**
     * skipResume makes the next onResume keep the current photo adapters. routeChanged decides
     * whether leaving reports 11 or RESULT_OK.
     */
    private boolean skipResume, routeChanged;

    private AdView adView;
    /**
     * Cleared in onCreate whenever photos exist; the resume, pause and destroy ad calls all check
     * it first.
     */
    private boolean showAds;

    private DecimalFormat wholeFormat, oneDecimalFormat, twoDecimalFormat, fiveDecimalFormat;
    public GoogleApiClient googleApiClient;

    private FirebaseAnalytics analytics;
    private BusRouteDatabase routeDb;
    private RouteService routeService;
    /**
     * Handed to routeService in onCreate so it can post messages that run on this activity's
     * thread.
     */
    public final Handler handler = new ActivityHandler(this);
    /**
     * Holds the activity through a WeakReference, so a pending message, such as the camera read
     * posted 800 ms after a draw, does not keep a finished activity alive. Messages that arrive
     * after the activity is collected are only logged.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference activityRef;
        public ActivityHandler(RoutePhotoActivity2 activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            RoutePhotoActivity2 activity = (RoutePhotoActivity2)activityRef.get();
            if (activity != null) {
                // Code 54 is accepted and ignored, and codes not listed are logged and dropped.
                switch (msg.what) {
                    case 54:
                        break;
                    case 81:
                        // remember the camera after the route is drawn, for the zoom button
                        if (activity.googleMap!=null) {
                            activity.zoomLevel = activity.googleMap.getCameraPosition().zoom;
                            activity.zoomCenter = activity.googleMap.getCameraPosition().target;
                        }
                        break;
                    case 91:
                        RouteMapDrawer routeMapDrawer = (RouteMapDrawer)msg.obj;
                        activity.drawRoute(routeMapDrawer);
                        break;
                    case 92:
                        // Success means errorCode 0 with at least one record; only then, and only
                        // while the database is open, is the route's shared record removed
                        // locally.
                        ResponseBean bean = (ResponseBean)msg.obj;
                        if (bean.getErrorCode()==0 && bean.getRecordsNumber()>0) {
                            if (activity.routeDb!=null && BusRouteDatabase.isOpen()) {
                                BusRouteDatabase.deleteSharedRoute(activity.route.getRid(), activity.route.getSrid());
                                activity.showSnackbar(R.string.succeed_delete_from_internet);
                            }
                        } else {
                            activity.showSnackbar(R.string.error_delete_from_internet);
                        }
                        break;
                    // Ends the progress overlay: completeProgress fills the bar and lets the next
                    // tap dismiss it.
                    case 97:
                        activity.completeProgress();
                        break;
                    case 198:
                        activity.showSnackbar(R.string.error_parsing_response);
                        break;
                    case 199:
                        activity.showSnackbar(R.string.network_error);
                        break;
                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        return;
                }
            } else {
                Log.e("BusRoutes", "RPA2: WeakReference is GCed====");
            }
        }
    }
    /**
     * Built in onMapReady once googleMap exists; reloadRoute and drawRoute dereference it without
     * a null check.
     */
    private RouteMapDrawer routeDrawer = null;
    /**
     * A single marker for the selected photo: it is created on the first selection after the map
     * exists, then moved instead of re-added.
     */
    private Marker photoMarker = null;
    /**
     * True while the overlay from showProgress is up, so repeated calls only change the message
     * text.
     */
    private boolean progressActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so whatever it changes applies to the layout inflated below.
        if (MyApplication.alwaysEnglish) {
            AppUtils.forceEnglish(this);
        }

        Log.d("BusRoutes", "RPA2: onCreate---");
        context = this;
        activity = this;
        // Check: Is Google Map OK?
        try {
            // Class.forName only checks that the maps class can be loaded; when it cannot, a
            // snackbar is shown and the activity finishes.
            Class.forName("com.google.android.gms.maps.SupportMapFragment");
            Log.d("BusRoutes", "Main:Class MapFragment installed---");
        } catch (Exception ex) {
            Log.e("BusRoutes", "No Google Map! program will exit.");
            showSnackbar(R.string.please_install_google_map);
            finish();
        }

        setContentView(R.layout.activity_route_photo23);

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // A nonzero result means Play services cannot be used: the resolution dialog is shown in a
        // fragment if one exists, otherwise the activity finishes.
        final int result = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            Log.d("BusRoutes", "Main:GooglePlayServices is NOT Available---X---");
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, result, 0);
            if (errorDialog != null) {
                Log.d("BusRoutes", "Main:errorDialog ----------");
                DialogFragmentHolder dialogFragment = new DialogFragmentHolder();
                dialogFragment.dialog = errorDialog;
                dialogFragment.show(getSupportFragmentManager(), "BusRoutes");
            } else {
                Log.d("BusRoutes", "Main:errorDialog = null, app will finish------");
                finish();
            }
        } else {
            Log.d("BusRoutes", "Main:GooglePlayServices is Available---");
        }

        // Colouring the status bar needs API 21 (Lollipop) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync returns at once and the map is delivered later to onMapReady, so the setup
        // below does not touch googleMap.
        mapFragment.getMapAsync(this);

        resources = getResources();
        contentResolver = getContentResolver();
        layoutInflater = getLayoutInflater();
        routeService = new RouteService(this);
        routeService.handler = handler;
        routeDb = new BusRouteDatabase(this);
        // Opened for the life of the activity; onDestroy closes it.
        routeDb.open();

        // Runs when the pager settles on a new photo. It records that photo's path and time, shows
        // the share label and checkbox, then creates or moves the photo marker and pans the camera
        // to it. Calling setChecked here saves nothing, because onCheckedChanged ignores changes
        // the user did not press.
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                photoIndex = position;
                PhotoBean photo = photos.get(photoIndex);
                photoPath = photo.getPath();
                photoTakeTime = photo.getTakeTime();
                boolean shared = BusRouteDatabase.isPhotoShared(photoPath);
                photoTimeText.setText(new StringBuilder(30)
                        .append(shared? shareLabel(photoIndex):"")
                        .append(AppUtils.formatTimestamp(photoTakeTime, 16)).toString());
                ((CheckBox)findViewById(R.id.cbxShare)).setChecked(shared);
                if (photoIndex>=0 && photoIndex<photos.size()) {
                    currentPhoto = photos.get(photoIndex);
                    photoLat = currentPhoto.getLatitude();
                    photoLng = currentPhoto.getLongitude();
                    photoTime = currentPhoto.getTakeTime();
                    LatLng point = new LatLng(photoLat, photoLng);
                    // The first selection after the map exists creates the marker. Later
                    // selections move it, or nothing is drawn while googleMap is still null.
                    if (photoMarker == null) {
                        if (googleMap != null) {
                            MarkerOptions options = new MarkerOptions().position(point);
                            options.icon(BitmapDescriptorFactory.defaultMarker(210.0F));
                            options.snippet(AppUtils.formatTimestamp(photoTime, 16)
                                    + AppUtils.formatLatLng(fiveDecimalFormat, photoLat, photoLng, latLngAllowed));
                            photoMarker = googleMap.addMarker(options);
                        }
                    } else {
                        photoMarker.setPosition(point);
                        photoMarker.setSnippet(AppUtils.formatTimestamp(photoTime, 16)
                                + AppUtils.formatLatLng(fiveDecimalFormat, photoLat, photoLng, latLngAllowed));
                        // Hiding and reopening the info window makes it show the new snippet
                        // straight away.
                        photoMarker.hideInfoWindow();
                        photoMarker.showInfoWindow();
                    }
                    if (googleMap != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                    }
                }
            }
        };

        smallPhotoScroll = (HorizontalScrollView) findViewById(R.id.hsvSmallPhoto);
        routeInfoLayout = (LinearLayout) findViewById(R.id.llRouteInfo);
        photosLayout = (RelativeLayout) findViewById(R.id.rlPhotos);
        // The full-size pager starts hidden; a thumbnail tap shows it and btnSwitch hides it
        // again.
        photosLayout.setVisibility(View.GONE);

        photoTimeText = (TextView) findViewById(R.id.tvPhotoTime);
        photoPager = (ViewPager) findViewById(R.id.vpPhoto);
        photoPager.addOnPageChangeListener(pageListener);
        photoGrid = (GridView) findViewById(R.id.gvPhoto);

        speedText = (TextView) findViewById(R.id.tvRouteSpeed);
        altitudeText = (TextView) findViewById(R.id.tvRouteAltitude);
        nameText = (TextView) findViewById(R.id.tvRouteName);
        descText = (TextView) findViewById(R.id.tvRouteDesc);
        routeInfoLayout.setOnClickListener(this);
        findViewById(R.id.ibSatellite).setOnClickListener(this);
        findViewById(R.id.ibZoom).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.cbxShare)).setOnCheckedChangeListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressOverlay = findViewById(R.id.flProgress);

        // The route comes from the application object, not from the intent; without one, or with
        // rid -1, the activity finishes before any route data is read.
        route = MyApplication.selectedRoute;
        if (route==null || route.getRid()==-1L) {
            finish();
            return;
        }
        routeId = route.getRid();
        if (routeId==-1) {
            finish();
            return;
        }

        // The patterns give 0, 1, 2 and 5 decimals; five decimals are used for coordinates in
        // marker snippets.
        wholeFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        fiveDecimalFormat = new DecimalFormat("##0.00000");

        // Distance unit "1" (the default) means kilometres, "2" miles and "3" nautical miles,
        // matching the unit labels set below; speed unit "2" switches speeds to pace.
        distanceUnitValue = AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        speedUnitValue = AppUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
        yardsAndMiles = AppUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles");
        Log.d("BusRoutes", "RLA:DistanceUnitValue=" + distanceUnitValue + ", SpeedUnitValue=" + speedUnitValue);
        distanceFactor = 1.0f;
        altitudeFactor = 1.0f;
        distanceUnit = "km";
        if ("2".equals(distanceUnitValue)) {
            distanceFactor = 0.621371F;
            altitudeFactor = 3.28084F;
            distanceUnit = "mi";
        } else if ("3".equals(distanceUnitValue)) {
            distanceFactor = 0.5399568F;
            altitudeFactor = 3.28084F;
            distanceUnit = "nm";
        }
        // For example, distance "2" with speed "2" gives min/mi, and distance "3" with speed "1"
        // gives knot.
        if ("2".equals(speedUnitValue)) {
            speedUnit = "min/km";
            if ("2".equals(distanceUnitValue)) {
                speedUnit = "min/mi";
            } else if ("3".equals(distanceUnitValue)) {
                speedUnit = "min/nm";
            }
        } else {
            speedUnit = "km/h";
            if ("2".equals(distanceUnitValue)) {
                speedUnit = "mi/h";
            } else if ("3".equals(distanceUnitValue)) {
                speedUnit = "knot";
            }
        }
        // The array must exist before refreshRouteInfo fills it along with the name, description
        // and speeds that the two intents below take as extras.
        routeTimeRange = new long[2];
        refreshRouteInfo();
        longPressIntent = new Intent(context, LongPressRouteListActivity.class);
        longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
        longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", routeName);
        longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc", routeDesc);
        longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeType1", route.getRouteType());
        chartIntent = new Intent(context, SpeedAltitudeChartActivity.class);
        chartIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeTime", routeTimeRange);
        chartIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", routeName);
        chartIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeSpeed", avgSpeed);

        skipResume = false;
        routeChanged = false;

        // The default of 18 stays when the stored preference is not a number; the parse error is
        // only logged.
        lineWidth = 18;
        String strValue = AppUtils.getDefaultPrefString(this, "pref_route_line_width", "18");
        try {
            lineWidth = Integer.valueOf(strValue);
            Log.d("BusRoutes", "RPA2:RouteLineWidth:" + lineWidth);
        } catch (NumberFormatException ex) {
            Log.e("BusRoutes", "", ex);
        }
        // screen size, used to lay out the map and the photos
        DisplayMetrics dm = new DisplayMetrics();
        // All sizes are in pixels from the display metrics. Photos span the full width, the map
        // gets the height less 50 scaled units, and a photo gets 24 scaled units less than the
        // map. Thumbnails are 2/9 of the width, for example 240 px on a 1080 px screen.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        final int WIDTH = dm.widthPixels;
        final int HEIGHT = dm.heightPixels;
        screenWidth = WIDTH;
        photoWidth = WIDTH;
        mapHeight = HEIGHT - (int)AppUtils.scaleFloat(density, 50);
        photoHeight = mapHeight - (int)AppUtils.scaleFloat(density, 24);
        thumbWidth = WIDTH * 2 / 9;
        thumbSize = thumbWidth;
        thumbMargin = (int)AppUtils.scaleFloat(density, 12);

        adView = (AdView) findViewById(R.id.ad);
        // Math.random() always returns less than 1.0, so that term always holds; ads also need
        // shouldShowAds and portrait orientation.
        showAds = AppUtils.shouldShowAds(this) && Math.random() < 1.0
                && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // get photos and locations for this route
        loadPhotos(routeTimeRange[0], routeTimeRange[1]);
        // When no photo is found, the list is empty and photoCount 0.
        BusRouteDatabase.updatePhotoNumber(routeId, photoCount);
        // Without photos the strip is hidden, and if ads are allowed a banner loads and takes 50
        // scaled units from the map height.
        if (photos==null || photoCount<=0) {
            smallPhotoScroll.setVisibility(View.GONE);
            if (showAds) {
                adView.setVisibility(View.VISIBLE);
                adView.setAdListener(new InterstitialListener(this));
                adView.loadAd(new AdRequest.Builder().build());
                Log.d("BusRoutes", "RPA2: AdViews---");
                mapHeight -= (int)AppUtils.scaleFloat(density, 50);
            } else {
                adView.setVisibility(View.GONE);
                Log.d("BusRoutes", "RPA2: No AdViews--");
            }
        } else {
            // With photos no banner is shown, and the map shrinks by the strip height, which is
            // the thumbnail size plus its margin.
            smallPhotoScroll.setVisibility(View.VISIBLE);
            showAds = false;
            adView.setVisibility(View.GONE);
            Log.d("BusRoutes", "RPA2: No AdViews----");
            //-- Initiate GridView for small photos
            final int PHOTO_NUMBER = photoCount;
            // Example: thumbWidth 240 and SPACE 18 give a stride of 258, so 7 photos make a
            // single-row grid 7 × 258 = 1806 px wide, which the HorizontalScrollView scrolls.
            final int SPACE = (int)AppUtils.scaleFloat(density, 6);
            thumbStride = thumbWidth+SPACE;
            //-- Small photos with horizontal scrolling.
            final int TOTAL_PHOTO_WIDTH = PHOTO_NUMBER*(thumbWidth+SPACE);
            final int TOTAL_PHOTO_HEIGHT = thumbSize+thumbMargin;
            //-- layout size
            mapHeight -= TOTAL_PHOTO_HEIGHT;
            int gravity = Gravity.CENTER_HORIZONTAL;
            //-- set layout
            if (PHOTO_NUMBER <= 4) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
                findViewById(R.id.llSmallPhoto).setLayoutParams(params);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TOTAL_PHOTO_WIDTH, TOTAL_PHOTO_HEIGHT);
            photoGrid.setLayoutParams(params);
            photoGrid.setColumnWidth(thumbWidth);
            photoGrid.setHorizontalSpacing(SPACE);
            photoGrid.setStretchMode(GridView.NO_STRETCH);
            // One column per photo keeps the grid to a single row.
            photoGrid.setNumColumns(PHOTO_NUMBER);
            photoGrid.setSelector(new ColorDrawable(Color.GRAY));
            // A thumbnail tap swaps the route header and strip for the full-size pager at that
            // photo. It then updates the same photo state, share label and marker as the page
            // listener.
            photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d("BusRoutes", "photo:" + position + " clicked---");
                    routeInfoLayout.setVisibility(View.GONE);
                    smallPhotoScroll.setVisibility(View.GONE);
                    photosLayout.setVisibility(View.VISIBLE);
                    photoIndex = position;
                    photoPager.setCurrentItem(position);
                    PhotoBean photo = photos.get(photoIndex);
                    photoPath = photo.getPath();
                    photoTakeTime = photo.getTakeTime();
                    boolean shared = BusRouteDatabase.isPhotoShared(photoPath);
                    photoTimeText.setText(new StringBuilder(30)
                            .append(shared ? shareLabel(photoIndex) : "")
                            .append(AppUtils.formatTimestamp(photoTakeTime, 16)).toString());
                    ((CheckBox) findViewById(R.id.cbxShare)).setChecked(shared);
                    if (photoIndex>=0 && photoIndex<photos.size()) {
                        currentPhoto = photos.get(photoIndex);
                        photoLat = currentPhoto.getLatitude();
                        photoLng = currentPhoto.getLongitude();
                        photoTime = currentPhoto.getTakeTime();
                        LatLng point = new LatLng(photoLat, photoLng);
                        if (photoMarker == null) {
                            if (googleMap != null) {
                                MarkerOptions options = new MarkerOptions().position(point);
                                options.icon(BitmapDescriptorFactory.defaultMarker(210.0F));
                                options.snippet(AppUtils.formatTimestamp(photoTime, 16)
                                        + AppUtils.formatLatLng(fiveDecimalFormat, photoLat, photoLng, latLngAllowed));
                                photoMarker = googleMap.addMarker(options);
                            }
                        } else {
                            photoMarker.setPosition(point);
                            photoMarker.setSnippet(AppUtils.formatTimestamp(photoTime, 16)
                                    + AppUtils.formatLatLng(fiveDecimalFormat, photoLat, photoLng, latLngAllowed));
                            photoMarker.hideInfoWindow();
                            photoMarker.showInfoWindow();
                        }
                        if (googleMap != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                        }
                    }
                }
            });
            // scrolling the thumbnails moves the photo marker along
            smallPhotoScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The marker moves only when the thumbnail at the scroll's left edge
                            // changes. For example, scrollX 600 with stride 258 gives index 2, and
                            // further moves within that stride break out early.
                            if(photoIndex!=smallPhotoScroll.getScrollX()/thumbStride) {
                                photoIndex = smallPhotoScroll.getScrollX() / thumbStride;
                            }else{break;}
                            // Scrolling past the last thumbnail can give an index beyond the list;
                            // the marker is then left where it is.
                            if (photoIndex<0 || photoIndex>=photos.size()) {
                                break;
                            }
                            currentPhoto = photos.get(photoIndex);
                            photoLat = currentPhoto.getLatitude();
                            photoLng = currentPhoto.getLongitude();
                            photoTime = currentPhoto.getTakeTime();
                            LatLng point = new LatLng(photoLat, photoLng);
                            if (photoMarker == null) {
                                if (googleMap != null) {
                                    MarkerOptions options = new MarkerOptions().position(point);
                                    options.icon(BitmapDescriptorFactory.defaultMarker(210.0F));
                                    options.snippet(AppUtils.formatTimestamp(photoTime, 16)
                                            + AppUtils.formatLatLng(fiveDecimalFormat, photoLat, photoLng, latLngAllowed));
                                    photoMarker = googleMap.addMarker(options);
                                }
                            } else {
                                photoMarker.setPosition(point);
                                photoMarker.setSnippet(AppUtils.formatTimestamp(photoTime, 16)
                                        + AppUtils.formatLatLng(fiveDecimalFormat, photoLat, photoLng, latLngAllowed));
                                photoMarker.hideInfoWindow();
                                photoMarker.showInfoWindow();
                            }
                            if (googleMap != null) {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                            }
                            break;
                    }
                    // Returning false lets the HorizontalScrollView go on handling the touch and
                    // scrolling.
                    return false;
                }
            });
            // Picasso's fetch warms its cache with the first photo at the pager's size and
            // centerInside, the same request the pager makes when it first shows it.
            Picasso.get().load(new File(photos.get(0).getPath()))
                    .resize(photoWidth, photoHeight)
                    .centerInside()
                    .fetch();

        }
        // for ads
        interstitial = null;
        // The interstitial helper exists only when shouldShowAds allows it; onPause shows it when
        // the activity is finishing.
        if (AppUtils.shouldShowAds(this)) {
            interstitial = new InterstitialAdHelper(this, 0.5);
        }
    }

    /**
     * Runs on the main thread once the map is ready, after onCreate has filled routeTimeRange
     * unless onCreate finished early. It sets gestures and controls, opens a zoomed-out camera,
     * and adds the saved markers from the route's time range. It then builds the RouteMapDrawer
     * and draws the route.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("BusRoutes", "---map ready------");
        this.googleMap = googleMap;
        if (this.googleMap!=null) {
            this.uiSettings = this.googleMap.getUiSettings();
            this.uiSettings.setZoomControlsEnabled(false);
            this.uiSettings.setCompassEnabled(true);
            this.uiSettings.setMapToolbarEnabled(false);
            this.uiSettings.setScrollGesturesEnabled(true);
            this.uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);
            this.uiSettings.setRotateGesturesEnabled(true);
            this.uiSettings.setMyLocationButtonEnabled(true);
            // Zoom level 1 shows a wide view until zoomToRoute frames the route.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.0, -40.0), 1.0F));
            // Returning false keeps the map's default marker-click behaviour.
            this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override public boolean onMarkerClick(Marker marker) {
                    return false;
                }
            });
            this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override public void onInfoWindowClick(Marker marker) {
                    String info = marker.getSnippet();
                    if (info!=null && !"".equals(info)) {
                        return;
                    }
                }
            });
            // Read before the marker loop so that every snippet built below honours it.
            this.latLngAllowed =
                    AppUtils.getDefaultPrefBoolean(this, "pref_latitude_longitude_allowed");
            //Marker Info Window format
            AppUtils.setInfoWindowAdapter(this, this.googleMap);
            // routeTimeRange is null only when onCreate finished before creating it; then no
            // markers or route are drawn.
            if (this.routeTimeRange!=null) {
                ArrayList<MarkerBean> markers = BusRouteDatabase.getMarkers(routeTimeRange[0], routeTimeRange[1]);
                Log.d("BusRoutes", "Marker count:"+markers.size());
                //add user-defined POIs to map
                for(MarkerBean markerBean : markers) {
                    double lat = markerBean.getLatitude();
                    double lng = markerBean.getLongitude();
                    int color = markerBean.getColor();
                    String title = markerBean.getTitle();
                    long makeTime = markerBean.getMakeTime();
                    // Negative colours become 0, and the index wraps around markerHues. For
                    // example, colour 7 with 5 hues uses index 2.
                    if (color<0) {
                        color = 0;
                    }
                    int index = color % AppUtils.markerHues.length;
                    MarkerOptions options = new MarkerOptions().position(new LatLng(lat, lng));
                    options.icon(BitmapDescriptorFactory.defaultMarker(AppUtils.markerHues[index]));
                    options.title(title);
                    options.snippet(AppUtils.formatTimestamp(makeTime, 16)
                            + AppUtils.formatLatLng(fiveDecimalFormat, lat, lng, latLngAllowed));
                    this.googleMap.addMarker(options);
                }
                // The drawer needs googleMap, so it is built here rather than in onCreate;
                // reloadRoute then loads the points and draws them.
                createRouteDrawer();
                reloadRoute();
            }
        } else {
            Log.e("BusRoutes", "Google map = null, app will exit------");
            showSnackbar("Please upgrade Google Play and Google Map first, then try once more.");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.activityState = 20;
        if (showAds) {
            adView.resume();
        }
        logEvent("resume_view_my_track");
        Log.d("BusRoutes", "RPA2: onResume---");
        // After onActivityResult or a configuration change the adapters are kept. Every other
        // resume, including the first one after onCreate, rebuilds them through fillPhotos.
        if (skipResume) {
            skipResume = false;
            return;
        }
        fillPhotos();
    }

    @Override
    public void onPause() {
        MyApplication.activityState = -100;
        Log.d("BusRoutes", "RoutePhoto2:onPause-------------");
        if (showAds) {
            adView.pause();
        }
        // Disconnected on every pause when present; onActivityResult reconnects it after a
        // successful request 1001.
        if (googleApiClient!=null) {
            googleApiClient.disconnect();
        }
        super.onPause();
        // The interstitial is shown only when the activity is leaving for good, not on every
        // pause.
        if (isFinishing()) {
            if (interstitial != null) {
                Log.d("BusRoutes", "display Interstitial Ad-----");
                interstitial.showInterstitial();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (showAds) {
            adView.destroy();
        }
        super.onDestroy();
        Log.d("BusRoutes", "RoutePhoto2: onDestroy---");
        // Removes the pager listener, then closes the database opened in onCreate.
        photoPager.removeOnPageChangeListener(pageListener);
        if (routeDb!=null) {
            BusRouteDatabase.close();
        }
    }

    /**
     * Android calls this before onResume when a started activity returns. Request 1001 reconnects
     * googleApiClient on success and then also reaches the result switch; request 104, from the
     * menu items, goes straight to the switch; any other request returns at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("BusRoutes", "RoutePhoto2:onActivityResult---");
        MyApplication.activityState = 20;
        // Check which request we're responding to
        if (requestCode == 1001) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Log.d("BusRoutes", "REQUEST_CODE_RESOLUTION ok---");
                if (googleApiClient!=null
                        && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            } else {
                Log.d("BusRoutes", "REQUEST_CODE_RESOLUTION not ok:"+resultCode);
            }
        } else if (requestCode!= 104) {
            return;
        }
        // Keeps the following onResume from rebuilding the adapters and resetting photoIndex.
        skipResume = true;
        switch (resultCode) {
            case 0:
                break;
            // Deletes the route and the markers in its time range, then finishes with result 11;
            // the snackbar and refresh flag appear only when a row was deleted.
            case 3:
                // delete route
                int count = BusRouteDatabase.deleteRoute(routeId);
                int delMarker = BusRouteDatabase.deleteMarkersInRange(routeTimeRange[0], routeTimeRange[1]);
                if (count>0) {
                    showSnackbar(getString(R.string.routeDeleted) + routeName);
                    Log.d("BusRoutes", "route(" + routeName + ") is deleted,  " + delMarker + " markers deleted.");
                    MyApplication.myRoutesNeedRefresh = true;
                }
                setResult(11);
                finish();
                break;
            // Edit: an empty name is refused. A route with a duration under 1000 ms can only be
            // renamed. A longer route can also get a new time range, which recounts the photos,
            // redraws the route and reloads the photo list when the count changed.
            case 4:
                // edit route
                Bundle extras = intent.getExtras();
                String newName = extras.getString("com.obvarex.android.busroutes.intentExtraName_routeName");
                String newDesc = extras.getString("com.obvarex.android.busroutes.intentExtraName_routeDesc");
                int newRouteType1 = extras.getInt("com.obvarex.android.busroutes.intentExtraName_routeType1");
                String newRouteType2 = extras.getString("com.obvarex.android.busroutes.intentExtraName_routeType2");
                long newBegin = extras.getLong("com.obvarex.android.busroutes.intentExtraName_routeBegin");
                long newEnd = extras.getLong("com.obvarex.android.busroutes.intentExtraName_routeEnd");
                if ("".equals(newName)) {
                    showSnackbar(R.string.giveRouteNameHint);
                    Log.d("BusRoutes", "route name is empty, No need to rename.");
                } else {
                    if (duration < 1000L) { //edit name only
                        BusRouteDatabase.updateRouteName(routeId, newName, newDesc);
                        showSnackbar("Only route name and desc can be edited to such route.");
                        MyApplication.myRoutesNeedRefresh = true;
                        long srid = route.getSrid();
                        // Only srid values above 1000 are renamed on the server through
                        // routeService.
                        if (srid>1000L) {
                            routeService.renameSharedRoute(srid, AppUtils.getDeviceId(context), newName, newDesc);
                        }
                        // Reloading the route from the database keeps MyApplication.selectedRoute
                        // and this activity in step with the stored name.
                        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(routeId);
                        route = MyApplication.selectedRoute;
                        refreshRouteInfo();
                        break;
                    }
                    // This local photoCount shadows the field: it counts the photos in the new
                    // range before the list itself is reloaded.
                    int photoCount = AppUtils.countPhotos(contentResolver, newBegin, newEnd);
                    BusRouteDatabase.updateRouteSummary(routeId, newName, newDesc, newBegin, newEnd, photoCount);
                    MyApplication.myRoutesNeedRefresh = true;
                    //need update route draw
                    if (routeDrawer!=null) {
                        routeDrawer.reset();
                    } else {
                        createRouteDrawer();
                    }
                    reloadRoute();
                    routeChanged = true;
                    //need update record in Internet
                    long srid = route.getSrid();
                    if (srid>1000L) {
                        routeService.renameSharedRoute(srid, AppUtils.getDeviceId(context), newName, newDesc);
                    }
                    MyApplication.selectedRoute = BusRouteDatabase.getRouteById(routeId);
                    route = MyApplication.selectedRoute;
                    refreshRouteInfo();
                    //Updating photo-list is heavy work, need only if changed
                    if (photos!=null && photoCount!=photos.size()) {
                        loadPhotos(newBegin, newEnd);
                        final int PHOTO_NUMBER = photoCount;
                        final int SPACE = (int)AppUtils.scaleFloat(density, 6);
                        thumbStride = thumbWidth+SPACE;
                        //-- Small photos with horizontal scrolling.
                        final int TOTAL_PHOTO_WIDTH = PHOTO_NUMBER * (thumbWidth + SPACE);
                        final int TOTAL_PHOTO_HEIGHT = thumbSize + thumbMargin;
                        int gravity = Gravity.CENTER_HORIZONTAL;
                        if (PHOTO_NUMBER <= 4) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
                            findViewById(R.id.llSmallPhoto).setLayoutParams(params);
                        }

                        //-- set layout
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TOTAL_PHOTO_WIDTH, TOTAL_PHOTO_HEIGHT);
                        photoGrid.setLayoutParams(params);
                        photoGrid.setColumnWidth(thumbWidth);
                        photoGrid.setHorizontalSpacing(SPACE);
                        photoGrid.setStretchMode(GridView.NO_STRETCH);
                        photoGrid.setNumColumns(PHOTO_NUMBER);
                        photoGrid.setSelector(new ColorDrawable(Color.GRAY));
                        // Called directly, because skipResume stops the following onResume from
                        // calling it.
                        fillPhotos();
                    }
                }
                break;
            // Export: PHONE writes GPX, KML or KMZ locally. GOOGLEDRIVE passes the matching
            // extension to GoogleDriveExporter and falls back to gpx for any other type.
            case 8:
                // export route
                String exportType = intent.getExtras().getString("com.obvarex.android.busroutes.exportType");
                String exportTo = intent.getExtras().getString("com.obvarex.android.busroutes.exportTo");
                Log.d("BusRoutes", "export type:"+exportType+", to:"+exportTo);
                if(exportTo.equals("PHONE")) {
                    if("GPX".equals(exportType)) {
                        logEvent("ExportGpxToLocal");
                        GpxExporter.exportRoute(this);
                    } else if("KML".equals(exportType)) {
                        logEvent("ExportKmlToLocal");
                        KmlWriter2 kmlWriter = new KmlWriter2(this, routeDb);
                        kmlWriter.writeKml();
                        kmlWriter.close();
                    } else if("KMZ".equals(exportType)) {
                        logEvent("ExportKmzToLocal");
                        KmzWriter kmzWriter = new KmzWriter(activity, routeDb);
                        kmzWriter.startWriting();
                    }
                } else if(exportTo.equals("GOOGLEDRIVE")) {
                    GoogleDriveExporter exporter;
                    if("GPX".equals(exportType)) {
                        logEvent("ExportGpxToDrive");
                        exporter = new GoogleDriveExporter(activity, routeDb, "gpx");
                    } else if("KML".equals(exportType)) {
                        logEvent("ExportKmlToDrive");
                        exporter = new GoogleDriveExporter(activity, routeDb, "kml");
                    } else if ("KMZ".equals(exportType)) {
                        logEvent("ExportKmzToDrive");
                        exporter = new GoogleDriveExporter(activity, routeDb, "kmz");
                    } else {
                        exporter = new GoogleDriveExporter(activity, routeDb, "gpx");
                    }
                    exporter.writeFile();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When this callback runs the activity was not recreated, so the next onResume is told to keep
     * the current photos and adapters.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        Log.d("BusRoutes", "RoutePhoto2: :onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        skipResume = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_photo2_1, menu);
        return true;
    }

    /**
     * Home, like back, reports 11 when routeChanged is set and RESULT_OK otherwise, before
     * finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (routeChanged) {
                    setResult(11);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                return true;
            case R.id.miFollow:
                // Sets the application-wide record mode to LOCAL before MainActivity4 opens.
                MyApplication.recordMode = RouteScope.LOCAL;
                startActivity(new Intent(activity, MainActivity4.class));
                return true;
            case R.id.miShare:
                Intent shareIntent = new Intent(activity, RouteShareActivity.class);
                shareIntent.putExtra("com.obvarex.android.busroutes.routeSrid", route.getSrid());
                startActivity(shareIntent);
                return true;
            case R.id.miSpeedChart:
                startActivity(chartIntent);
                return true;
            case R.id.miExport:
                // Export and delete-from-internet need hasFeaturePermission; without it
                // RewardActivity opens and the action is dropped.
                if (!AppUtils.hasFeaturePermission(activity)) {
                    Intent pay = new Intent(activity, RewardActivity.class);
                    startActivity(pay);
                    return true;
                }
                // The reused longPressIntent carries each request through its overwritten
                // action_type extra, and the answer comes back to onActivityResult with request
                // code 104.
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                        "export");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miEdit:
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                        "edit");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miDelete:
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                        "delete");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miAdjust:
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                        "adjust");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miDeleteFromInternet:
                if (!AppUtils.hasFeaturePermission(context)) {
                    Intent pay = new Intent(context, RewardActivity.class);
                    startActivity(pay);
                    return true;
                }
                // The dialog cannot be cancelled and has only an OK button, so OK is the only way
                // to close it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
                builder.setTitle(R.string.delete_from_internet)
                        .setMessage(route.getRouteName())
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (!AppUtils.isNetworkConnected(context)) {
                                            showSnackbar(R.string.connect_to_internet);
                                        } else {
                                            // The feature permission is used up before the request
                                            // is sent, whatever the server later answers.
                                            AppUtils.consumeFeaturePermission(context);
                                            // ask the server to delete the shared copy of this route
                                            RouteService service = routeService;
                                            String deviceId = AppUtils.getDeviceId(context);
                                            long srid = route.getSrid();
                                            Request.Builder requestBuilder = new Request.Builder();
                                            String url = RouteService.baseUrl + "deleteMySharedRoute.jsp";
                                            // The query sends srid as ri and the device id as ai;
                                            // OkHttp's enqueue runs the call off the main thread
                                            // and passes the reply to DeleteSharedRouteCallback.
                                            Request request = requestBuilder.url(url + "?ri=" + String.valueOf(srid) + "&ai=" + deviceId).build();
                                            RouteService.httpClient.newCall(request).enqueue(new DeleteSharedRouteCallback(service));
                                        }
                                    }
                                }
                        ).create().show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Leaves the full-size pager and shows the route header and thumbnail strip again.
        if (view.getId()== R.id.btnSwitch) {
            photosLayout.setVisibility(View.GONE);
            routeInfoLayout.setVisibility(View.VISIBLE);
            smallPhotoScroll.setVisibility(View.VISIBLE);
        } else if (view.getId()==R.id.ibSatellite) {
            // cycle the map type: 1 -> 2 -> 3 -> 1
            if (googleMap!=null) {
                if (googleMap.getMapType()==1) {
                    googleMap.setMapType(2);
                } else if (googleMap.getMapType()==2) {
                    googleMap.setMapType(3);
                } else if (googleMap.getMapType()==3) {
                    googleMap.setMapType(1);
                }
            }
        } else if (view.getId()==R.id.ibZoom) {
            // toggle between the route view and a wide view
            if (googleMap!=null) {
                LatLng zoomToPoint = zoomCenter;
                if (zoomCenter==null) {
                    zoomToPoint = googleMap.getCameraPosition().target;
                }
                float zoomToLevel = zoomLevel;
                ++zoomCounter;
                // The first press (count 1) zooms out to level 5 around zoomToPoint, the second
                // returns to zoomLevel, and later presses keep alternating.
                if (zoomCounter % 2 == 0) {
                    zoomToLevel = zoomLevel;
                } else {
                    zoomToLevel = 5F;
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(zoomToPoint, zoomToLevel));
            }
        } else if(view.getId()==R.id.llRouteInfo) { //show hide all
            // The speed line's visibility decides which way to toggle; on showing, the name and
            // description stay hidden when blank.
            if (speedText.getVisibility()==View.VISIBLE) {
                speedText.setVisibility(View.GONE);
                altitudeText.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);
            } else {
                speedText.setVisibility(View.VISIBLE);
                altitudeText.setVisibility(View.VISIBLE);
                nameText.setVisibility((routeName==null || "".equals(routeName.trim()))?View.GONE:View.VISIBLE);
                descText.setVisibility((routeDesc==null || "".equals(routeDesc.trim()))?View.GONE:View.VISIBLE);
            }
        }
    }

    /**
     * isPressed filters out the setChecked calls made by the page listener and the grid click, so
     * only a user tap saves a flag. A tap updates the in-memory flag, the label and the stored
     * flag for photoPath.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        if(buttonView.getId()==R.id.cbxShare) {
            // photoIndex is -1 after fillPhotos until a photo is selected; a tap before that saves
            // nothing.
            if (photoIndex<0 || photoIndex>=photos.size()) {
                return;
            }
            sharedFlags[photoIndex] = isChecked;
            photoTimeText.setText(new StringBuilder(30)
                    .append(isChecked?shareLabel(photoIndex):"")
                    .append(AppUtils.formatTimestamp(photoTakeTime, 16)).toString());
            BusRouteDatabase.savePhotoShared(photoPath, isChecked);
        }
    }

    @Override
    public void onBackPressed() {
        // Same result codes as the home button: 11 after a change, otherwise RESULT_OK. They are
        // set before super finishes the activity, which sends the result.
        if (routeChanged) {
            setResult(11);
        } else {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    private InterstitialAdHelper interstitial;

    /**
     * Every event carries the device id and the current time in milliseconds.
     */
    private void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", AppUtils.getDeviceId(context));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Copies the route's fields into the activity and refreshes the header. Example: an average of
     * 30 and a maximum of 20 are swapped to 20 and 30, while a maximum of 0 leaves both as they
     * are. A blank name or description hides its view, but a non-blank one does not show a hidden
     * view again.
     */
    private void refreshRouteInfo() {
        routeTimeRange[0] = route.getStartTime();
        routeTimeRange[1] = route.getEndTime();
        routeName = route.getRouteName();
        routeDesc = route.getRouteDesc();
        avgSpeed = route.getAverageSpeed();
        maxSpeed = route.getMaxSpeed();
        distance = route.getDistance();
        duration = route.getDuration();
        if (avgSpeed>maxSpeed && maxSpeed>0) {
            float tmp = avgSpeed;
            avgSpeed = maxSpeed;
            maxSpeed = tmp;
        }
        showRouteTimeAndSpeed();
        if (routeName!=null && !"".equals(routeName.trim())) {
            ((TextView) findViewById(R.id.tvRouteName)).setText(routeName);
        } else {
            findViewById(R.id.tvRouteName).setVisibility(View.GONE);
        }
        if (routeDesc!=null && !"".equals(routeDesc.trim())) {
            ((TextView) findViewById(R.id.tvRouteDesc)).setText(routeDesc);
        } else {
            findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
        }
    }

    /**
     * Passes the distance factor and the speed unit settings to the new drawer.
     */
    private void createRouteDrawer() {
        routeDrawer = new RouteMapDrawer(googleMap);
        routeDrawer.setSpeedSettings(distanceFactor, speedUnitValue, speedUnit);
    }

    /**
     * Loads the points through computeRouteStats and shows the altitude values held in
     * MyApplication, then draws. After drawing it reads distance and speeds back from
     * MyApplication.selectedRoute and redraws the header only when distance > 0. routeChanged is
     * set on every call, including the first one from onMapReady.
     */
    private void reloadRoute() {
        routeDrawer.routePoints = BusRouteDatabase.computeRouteStats(routeId);
        showAltitude();
        drawRoute(routeDrawer);
        //fill in the new avgSpeed and maxSpeed
        distance = MyApplication.selectedRoute.getDistance();
        maxSpeed = MyApplication.selectedRoute.getMaxSpeed();
        avgSpeed = MyApplication.selectedRoute.getAverageSpeed();
        if (distance>0) {
            showRouteTimeAndSpeed();
        }
        routeChanged = true;
    }

    /**
     * With points, draws the polyline in the preferred colour and width and frames it within
     * screenWidth × mapHeight; with none, shows a snackbar. Either way it posts message 81 after
     * 800 ms to record the camera for the zoom button, then loads and draws the stops.
     */
    private void drawRoute(RouteMapDrawer routeMapDrawer) {
        boolean isSatellite = AppUtils.getPrefBoolean(this,
                "pref_is_satellite", false);
        if (routeMapDrawer.getPointCount() > 0) {
            int color = AppUtils.getPrefInt(this,
                    "pref_route_line_color", AppUtils.blueColor);
            routeMapDrawer.drawPolyline(googleMap, color, lineWidth);
            routeMapDrawer.zoomToRoute(googleMap, isSatellite, screenWidth, mapHeight);
        } else {
            showSnackbar(R.string.noPointsInRoute);
        }
        handler.sendEmptyMessageDelayed(81, 800);
        routeMapDrawer.stops = BusRouteDatabase.getRoutePoints(routeId);
        routeMapDrawer.drawStops(isSatellite, latLngAllowed);
    }

    /**
     * Reads start, end, max and min altitude from MyApplication; reloadRoute calls it right after
     * computeRouteStats.
     */
    private void showAltitude() {
        // -9999 in startAltitude (no altitude recorded) hides the altitude line.
        if (MyApplication.startAltitude==-9999.0F) {
            findViewById(R.id.tvRouteAltitude).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvRouteAltitude))
                    .setText(getString(R.string.track_altitutde_info,
                    formatAltitude(MyApplication.startAltitude),
                    formatAltitude(MyApplication.endAltitude),
                    formatAltitude(MyApplication.maxAltitude),
                    formatAltitude(MyApplication.minAltitude)));
        }
    }

    /**
     * sharedFlags gets one entry per photo in list order; it is not rebuilt when no photo is found.
     */
    private void loadPhotos(long fromDate, long toDate) {
        // A null query result becomes an empty list, so photos is never null afterwards. For a
        // non-empty list, each photo gets its shared flag from the database, and
        // matchPhotoLocations then receives the list and the same time range to match locations by
        // date.
        Log.d("BusRoutes", "RPA2: getAllPhotosAndLocations---");
        this.photos = AppUtils.queryPhotosByDate(contentResolver, fromDate, toDate);
        if (this.photos==null) {
            this.photos = new ArrayList<PhotoBean>();
        }
        this.photoCount = this.photos.size();
        if (this.photoCount<=0) {
            return;
        }
        this.sharedFlags = new boolean[this.photoCount];
        //-- get share statuses
        String path;
        for (int i = 0; i < this.photoCount; i++) {
            path = this.photos.get(i).getPath();
            this.sharedFlags[i] = BusRouteDatabase.isPhotoShared(path);
        }
        //match photo to location by date
        BusRouteDatabase.matchPhotoLocations(fromDate, toDate, this.photos);

    }
    /**
     * Builds fresh pager and grid adapters over the current list each time, and sets photoIndex to
     * -1 so no photo counts as selected.
     */
    private void fillPhotos() {
        Log.d("BusRoutes", "RPA2: fillPhotos---");
        // With no photos the adapters are made on the empty list, so none left from before an edit
        // is shown or tapped.
        if (this.photos!=null) {
            PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(photos);
            photoPager.setAdapter(photoPagerAdapter);
            //-- Picture grid on bottom
            PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(photos);
            photoGrid.setAdapter(photoGridAdapter);
            this.photoIndex = -1;
        }
    }

    // "shared so far/shared in total" label for the photo at photoIdx
    private String shareLabel(int photoIdx) {
        // Example: flags [true, false, true, true] with photoIdx 2 give 2 shared so far and 3 in
        // total, so the label is "2/3    ". An unshared prefix gives an empty string.
        if (this.sharedFlags!=null && this.sharedFlags.length>0) {
            int shareCount = 0;
            int totalCount = 0;
            for (int i=0; i<this.sharedFlags.length; i++) {
                if (i<=photoIdx) {
                    shareCount += (this.sharedFlags[i]?1:0);
                }
                totalCount += (this.sharedFlags[i]?1:0);
            }
            if (shareCount>0 && totalCount>0) {
                return shareCount + "/" + totalCount + "    ";
            }
        }
        return "";
    }

    /**
     * The first header line shows start time, distance and duration; routes under 1000 ms of
     * duration hide the speed line.
     */
    private void showRouteTimeAndSpeed() {
        ((TextView) findViewById(R.id.tvRouteTime))
                .setText(AppUtils.formatTimestamp(routeTimeRange[0],
                        19) + "   "
                        + formatDistance(distance) + "   "
                        + AppUtils.formatHoursMinutesSeconds(duration));
        if (duration < 1000L) {
            findViewById(R.id.tvRouteSpeed).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvRouteSpeed))
                    .setText(getString(R.string.route_speed_info,
                            formatSpeed(avgSpeed), formatSpeed(maxSpeed)));
        }
    }

    /**
     * Unit "1": 850 m gives "850m", 4321 m gives "4.32km" and 12345 m gives "12.3km". The
     * two-decimal form ends at 10 km, at 10 mi for miles and at 10 nm for nautical miles.
     */
    private String formatDistance(float meters) {
        if ("1".equals(distanceUnitValue)) {
            if (meters < 1000.0F) {
                return wholeFormat.format(meters)+"m";
            }
            if (meters < 10000.0F) {
                return twoDecimalFormat.format(meters/1000.0F) + "km";
            }
            return oneDecimalFormat.format(meters/1000.0F) + "km";
        } else if ("2".equals(distanceUnitValue)) {
            if (yardsAndMiles) {
                // Yards apply below one mile: for example, 1000 m × 1.0936133 gives "1094yds".
                if (meters < 1609.34F) {
                    return wholeFormat.format(meters * 1.0936133F)+"yds";
                }
                if (meters < 16093.4F) {
                    return twoDecimalFormat.format(meters/1000.0F*0.621371F) + "mi";
                }
                return oneDecimalFormat.format(meters/1000.0F*0.621371F) + "mi";
            }
            if (meters < 16093.4F) {
                return twoDecimalFormat.format(meters/1000.0F*0.621371F) + "mi";
            }
            return oneDecimalFormat.format(meters/1000.0F*0.621371F) + "mi";
        } else if ("3".equals(distanceUnitValue)) {
            // 18520 m is 10 nm; for example, 10000 m gives 5.399568, shown as "5.40nm".
            if (meters < 18520.0F) {
                return twoDecimalFormat.format(meters/1000.0F*0.5399568F) + "nm";
            }
            return oneDecimalFormat.format(meters/ 1000.0F*0.5399568F) + "nm";
        } else {
            // Any other unit value gives an empty string.
            return "";
        }
    }

    /**
     * Speeds arrive in km/h. Pace mode divides 60 by the converted speed, so 12 km/h in kilometres
     * gives "5.0min/km". Speeds below 0.0001 give an empty string instead of dividing by almost
     * zero. Otherwise, 12 km/h in miles gives 7.456, shown as "7.5mi/h".
     */
    private String formatSpeed(float kmPerHour ) {
        if ("2".equals(speedUnitValue)) {
            if (kmPerHour < 0.0001F) {
                return "";
            } else {
                return oneDecimalFormat.format(
                        60.0F/(kmPerHour*distanceFactor))+speedUnit;
            }
        } else {
            return oneDecimalFormat.format(kmPerHour*distanceFactor)+speedUnit;
        }
    }

    /**
     * Only distance unit "2" converts to feet (100 m gives "328ft"); units "1" and "3" show
     * metres.
     */
    private String formatAltitude(float meters) {
        if ("2".equals(distanceUnitValue)) {
            return wholeFormat.format(meters* 3.28084F) + "ft";
        } else {
            return wholeFormat.format(meters) + "m";
        }
    }

    /**
     * Both snackbars attach to the constraintLayout view.
     */
    public final void showSnackbar(int messageResId) {
        Snackbar.make(findViewById(R.id.constraintLayout), messageResId, Snackbar.LENGTH_SHORT)
                .show();
    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.constraintLayout), message, -1)
                .show();

    }

    /**
     * Both views are looked up in onCreate and used only by showProgress and completeProgress.
     */
    private ProgressBar progressBar;
    private View progressOverlay;

    /**
     * The first call shows the overlay with an indeterminate bar; the empty click listener makes
     * the overlay take taps, so views beneath it get none.
     */
    public final void showProgress(String message) {
        if (!progressActive) {
            progressOverlay.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressActive = true;
            // Consume touch event
            progressOverlay.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                }
            });
        }
        ((TextView) findViewById(R.id.tvProgressMessage)).setText(message);
    }

    /**
     * Fills the bar to 100 of 100 and replaces the listener, so the next tap hides the overlay and
     * lets showProgress bring it back.
     */
    public final void completeProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
        progressOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("BusRoutes", "RouteListActivity: flProgress.onClick()===");
                progressOverlay.setVisibility(View.GONE);
                progressActive = false;
            }
        });
    }

    /**
     * Stored as the grid cell's tag, so a recycled cell finds its ImageView without another
     * lookup.
     */
    final class ViewHolder {
        ImageView imageView;
    }

    /**
     * One page per photo. Each page is a freshly inflated zoom_image_layout that Picasso fills at
     * photoWidth × photoHeight with centerInside, the same request as the prefetch in onCreate,
     * and pages the pager discards are removed from the container.
     */
    final class PhotoPagerAdapter extends PagerAdapter {

        private ArrayList<PhotoBean> photos;

        public PhotoPagerAdapter(ArrayList<PhotoBean> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, null);
            Picasso.get().load(new File(photos.get(position).getPath()))
                    .resize(photoWidth, photoHeight)
                    .centerInside()
                    .into((ZoomImageView) view.findViewById(R.id.zoom_image_view));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches its key only by
            // identity.
            return view == object;
        }
    }

    public final class PhotoGridAdapter extends BaseAdapter {
        ArrayList<PhotoBean> photos;

        public PhotoGridAdapter(ArrayList<PhotoBean> photos) {
            this.photos = photos;
        }
        @Override
        public int getCount() {
            return this.photos.size();
        }

        @Override
        public Object getItem(int i) {
            return this.photos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are simply the positions.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and loads the image on every call,
            // centre-cropped to the square thumbnail. It reads the activity's photos list, which
            // is the same list fillPhotos passed to this adapter.
            View view = null;
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.small_photo_wall_layout, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.ivSmallPhoto);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            Picasso.get().load(new File(RoutePhotoActivity2.this.photos.get(position).getPath())).resize(thumbWidth, thumbSize).centerCrop().into(holder.imageView, null);

            return view;
        }
    }
}
