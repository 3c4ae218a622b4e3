/*
 * Hosts the route list screen, a ViewPager of up to three tabs (my routes, group routes, all
 * routes) whose count and order come from the group and global preference switches read in
 * onCreate. On Android 6 and later the route database opens only once storage permission is
 * granted; without it the activity finishes. Search in the action bar filters whichever list
 * fragments exist, and collapsing it redraws the ad row positions and reloads every list. The
 * fragment fields are filled by the pager adapter and read back by search and menu handlers.
 * ActivityHandler and the progress and snackbar helpers let other code drive the overlay and
 * messages.
 */
package com.obvarex.android.busroutes.entrance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.obvarex.android.busroutes.AllAppsActivity;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.FeedbackActivity2;
import com.obvarex.android.busroutes.HelpActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.PayActivity2;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.SettingsActivity3;
import com.obvarex.android.busroutes.ToastUtils;
import com.obvarex.android.busroutes.group.GroupActivity;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Acts as both the expand listener and the query listener of the search menu item, so search state
 * and list filtering stay in this activity.
 */
public class RouteListActivity extends AppCompatActivity implements
        MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener{

    /**
     * Same object as this, kept so anonymous listeners and dialogs can use it without
     * RouteListActivity.this.
     */
    private Context context;
    private InputMethodManager inputMethodManager;
    private SharedPreferences prefs;
    /**
     * Read in onCreate and again in onResume, but tabCount and the pager are built only in
     * onCreate, so new values reach the tabs only when the activity is recreated.
     */
    private boolean globalTracksAllowed;
    private boolean groupTracksAllowed;
    private boolean yardsAndMiles;

    /**
     * Patterns "##0", "##0.0" and "##0.00" give whole, one-decimal and two-decimal output for
     * formatDistance.
     */
    private DecimalFormat wholeMetersFormat, oneDecimalFormat, twoDecimalFormat;
    /**
     * Preference value choosing the unit family in formatDistance: "1" gives m/km, "2" gives mi or
     * yds, "3" gives nm; any other value yields an empty string.
     */
    private String distanceUnit;
    private ProgressBar progressBar;
    private View progressLayout;
    private FirebaseAnalytics analytics;
    private SearchView searchView;
    private String searchQuery;

    public ConnectivityManager connectivityManager;
    public RouteService routeService;

    /**
     * Built once in onCreate; its getCount is tabCount.
     */
    RouteListActivity.SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;

    // -1 (no extra row) until chooseAdPositions runs; fragments restored in super.onCreate read
    // them before that.
    protected int myAdPosition=-1, groupAdPosition=-1, globalAdPosition=-1;

    /**
     * Storage code 11 is requested in onCreate; code 12 is only handled in
     * onRequestPermissionsResult.
     */
    private final int storagePermissionRequestCode=11, locationPermissionRequestCode=12;
    private final int defaultTab=2;
    /**
     * Stays null until initDatabase runs, which on Android 6 and later waits for the storage
     * grant.
     */
    protected BusRouteDatabase database=null;
    /**
     * Between 1 and 3: starts at 3 and loses one for each of the group and global switches that is
     * off.
     */
    private int tabCount=0;
    /**
     * These three are null until the pager adapter creates or restores the matching fragment, so
     * every user checks for null first.
     */
    public MyRoutesFragment myRouteFragment=null;
    private GroupRouteListFragment groupRouteFragment=null;
    private AllRoutesFragment globalRouteFragment=null;
    /**
     * Holds the activity through a WeakReference inside ActivityHandler, so queued messages do not
     * keep a destroyed activity alive.
     */
    public final Handler handler = new RouteListActivity.ActivityHandler(this);
    /**
     * True while the search action view is expanded.
     */
    protected boolean searchExpanded=false;
    // Set when a caller wants onListDisplayed after My routes is drawn; nothing sets it here.
    protected boolean notifyListDisplayed=false;
    /**
     * Guards showProgress so the overlay and its click listener are set up once per showing; it is
     * cleared only when the user taps the overlay after hideProgress.
     */
    private boolean progressShowing=false;

    public RouteListActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the forced locale.
        if (MyApplication.alwaysEnglish) AppUtils.forceEnglish(this);
        setContentView(R.layout.activity_route_list);
        context=this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        routeService=new RouteService(context);
        // On Lollipop and later the status bar draws its own background in the app color instead
        // of staying translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        // Below Android 6 the permission is granted at install, so the database opens at once; on
        // 6 and later it opens here only if already granted, otherwise in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequestCode);
            }else{
                initDatabase();
            }
        }else{
            initDatabase();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        wholeMetersFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat= new DecimalFormat("##0.00");

        //read configurations on app settings
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        distanceUnit= prefs.getString("pref_distance_unit", "1");
        yardsAndMiles= prefs.getBoolean("pref_yards_and_miles", false);
        boolean dcimInPhotoPath= prefs.getBoolean("pref_dcim_in_photo_path", false);
        globalTracksAllowed= prefs.getBoolean("pref_global_tracks_allowed", false);
        groupTracksAllowed= prefs.getBoolean("pref_group_tracks_allowed", false);
        // For example, with group off and global on, tabCount is 2 and tab 1 becomes the all
        // routes list.
        tabCount=3;
        if (!groupTracksAllowed) tabCount--;
        if (!globalTracksAllowed) tabCount--;

        // Published to static fields on MyApplication so code without this activity can format
        // distances and build photo paths the same way.
        MyApplication.distanceUnit=distanceUnit;
        MyApplication.useYards=yardsAndMiles;
        MyApplication.dcimInPhotoPath =dcimInPhotoPath;

        // Called before the adapter is attached so the first fragments it makes see positions
        // already chosen.
        chooseAdPositions();
        // Set up the ViewPager with the sections adapter.
        pagerAdapter = new RouteListActivity.SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // Only page selection matters here; scroll and state callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int i, float fv, int pp){;}
            @Override
            public void onPageScrollStateChanged(int i){
            }
            @Override
            public void onPageSelected(int i){
                AlertDialog dlg;
                int iShowPrivacy;
                // In both branches the checked index is the all routes tab: index 2 when the group
                // tab sits at 1, index 1 when it does not.
                if (groupTracksAllowed){
                    if (i==2) {
                        iShowPrivacy=AppUtils.getPrefInt(context, "pref_show_privacy_info", 0 );
                        Log.d("BusRoutes", "iShowPrivacy="+iShowPrivacy);
                        // The stored count shows the notice at most twice: first visit reads 0,
                        // shows and stores 1; the second reads 1, shows and stores 2; after that
                        // the test fails.
                        if (iShowPrivacy<2){
                            AppUtils.setPrefInt(context, "pref_show_privacy_info", iShowPrivacy+1);
                            // Not cancelable, so it closes only through OK, whose listener does
                            // nothing beyond the default dismissal.
                            dlg = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme))
                                    .setTitle(R.string.privacy_title)
                                    .setMessage(getString(R.string.privacy_info))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create();
                            dlg.show();
                        }                    }
                }else{
                    if (i==1) {
                        iShowPrivacy=AppUtils.getPrefInt(context, "pref_show_privacy_info", 0 );
                        Log.d("BusRoutes", "iShowPrivacy="+iShowPrivacy);
                        if (iShowPrivacy<2) {
                            AppUtils.setPrefInt(context, "pref_show_privacy_info", iShowPrivacy+1);
                            dlg = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme))
                                    .setTitle(R.string.privacy_title)
                                    .setMessage(getString(R.string.privacy_info))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create();
                            dlg.show();
                        }
                    }
                }
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // The 3 is passed with the display density to AppUtils.scaleFloat, and the result is cut
        // to whole pixels.
        tabLayout.setSelectedTabIndicatorHeight((int) AppUtils.scaleFloat(getResources().getDisplayMetrics().density, 3));
        // With only my routes shown there is a single page, so the tab strip is hidden.
        tabLayout.setVisibility(!globalTracksAllowed && !groupTracksAllowed ? View.GONE : View.VISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressLayout=findViewById(R.id.flProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the app-indexing view action; onStop ends an action built the same way, so the
        // two calls stay paired.
        FirebaseUserActions.getInstance().start(buildAppIndexAction());
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("BusRoutes", "RLA onResume-----");
        // Set to 10 while this screen is in front; onPause changes it to -100 and onActivityResult
        // sets 10 again.
        MyApplication.activityState=10;
        // Preferences are read again because the settings screen may have changed them while this
        // activity was paused.
        distanceUnit= prefs.getString("pref_distance_unit", "1");
        yardsAndMiles= prefs.getBoolean("pref_yards_and_miles", false);
        globalTracksAllowed= prefs.getBoolean("pref_global_tracks_allowed", false);
        groupTracksAllowed= prefs.getBoolean("pref_group_tracks_allowed", false);
        MyApplication.distanceUnit=distanceUnit;
        MyApplication.useYards=yardsAndMiles;
        logEvent("resume_route_list");
    }

    @Override
    public void onPause(){
        MyApplication.activityState=-100;
        Log.d("BusRoutes", "RLA onPause---");
        super.onPause();
    }

    @Override
    public void onStop() {
        FirebaseUserActions.getInstance().end(buildAppIndexAction());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(database!=null){
            // Closes through the static BusRouteDatabase.close, only when this activity opened a
            // database.
            BusRouteDatabase.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored rather than read
        // at index 0.
        if (grantResults.length==0) return;
        switch (requestCode) {
            // Storage is required: on denial the user gets a hint and the activity finishes, since
            // the lists cannot load without the database.
            case storagePermissionRequestCode: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDatabase();
                } else {
                    // permission denied
                    ToastUtils.showToastWithDuration(context, R.string.storage_permission_denied_hint, Toast.LENGTH_LONG);
                    finish();
                    return;
                }
                break;
            }
            case locationPermissionRequestCode:{
                // i walks grantResults in step with permissions, since both arrays use the same
                // order.
                int i=0;
                for (String p:permissions){
                    if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                            ToastUtils.showToastWithDuration(context, R.string.location_permission_denied_hint, Toast.LENGTH_LONG);
                        }
                    }else if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        if (grantResults[i]==PackageManager.PERMISSION_GRANTED){
                            initDatabase();
                        }else{
                            ToastUtils.showToastWithDuration(context, R.string.storage_permission_denied_hint, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                    i++;
                }
                break;
            }
            default:{
                break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_list, menu);
        MenuItem searchItem = menu.findItem(R.id.miSearch);
        searchItem.setOnActionExpandListener(this);
        // getActionView may return null, so query handling is attached only when a SearchView is
        // there.
        searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setFocusable(true);
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.miDownload: {
                Intent intent = new Intent(this, AllAppsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.miGroup: {
                Intent intent = new Intent(this, GroupActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.miFeedback:{
                Intent intent = new Intent(this, FeedbackActivity2.class);
                startActivity(intent);
                return true;
            }
            case R.id.miHelp:{
                Intent intent=new Intent(this, HelpActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.miNoAds:{
                Intent intent = new Intent(this, PayActivity2.class);
                startActivity(intent);
                return true;
            }
            case R.id.miSetting:{
                Intent intent=new Intent(this, SettingsActivity3.class);
                // Request code 116 makes onActivityResult recreate the screen when settings return
                // RESULT_OK.
                startActivityForResult(intent, 116);
                return true;
            }
            case R.id.miSearch: {
                // Opens the search field by hand: un-iconifying and requesting focus shows the
                // text box and keyboard.
                if (searchView!=null) {
                    Log.d("BusRoutes", "SearchView pop soft keyboard: 1");
                    searchView.setIconifiedByDefault(true);
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                }
                return true;
            }
            case android.R.id.home:{
                Log.d("BusRoutes", "RLA:home pressed---");
                // Up closes the screen outright instead of going to a parent activity.
                this.finish();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public final boolean onSupportNavigateUp () {
        // Routes the toolbar Up arrow through the same back handling as the hardware key.
        onBackPressed(); // allow back key pressed
        return true;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Log.d("BusRoutes", "RLA: onBackPressed-----");
    }

    /**
     * Each analytics event carries the device id from AppUtils and the current time in
     * milliseconds under "aid" and "time".
     */
    public final void logEvent(String sMsg){
        Bundle b=new Bundle();
        b.putString("aid", AppUtils.getDeviceId(context));
        b.putLong("time", System.currentTimeMillis());
        analytics.logEvent(sMsg, b);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and each keystroke run the same filter, so the lists follow the query as it is
        // typed.
        searchQuery = query;
        applySearchFilter();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searchQuery = query;
        applySearchFilter();
        return true;
    }

    /**
     * Each list is filtered through its adapter's Filter, and its ad field is set to -1 so
     * filtered results show no ad row; the group and global lists are touched only when their tab
     * is enabled.
     */
    protected final void applySearchFilter(){
        Log.d("BusRoutes", "Search string:"+searchQuery);
        if (myRouteFragment!=null && myRouteFragment.routeAdapter!=null) {
            myRouteFragment.routeAdapter.getFilter().filter(searchQuery);
            myRouteFragment.adRowPosition=-1;
        }
        if (groupTracksAllowed){
            if (groupRouteFragment!=null && groupRouteFragment.adapter!=null) {
                groupRouteFragment.adapter.getFilter().filter(searchQuery);
                groupRouteFragment.adPosition=-1;
            }
        }
        if (globalTracksAllowed){
            if (globalRouteFragment!=null && globalRouteFragment.adapter!=null) {
                globalRouteFragment.adapter.getFilter().filter(searchQuery);
                globalRouteFragment.iAdPosition=-1;
            }
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (item.getItemId() == R.id.miSearch) {
            Log.d("BusRoutes", "SearchView expanded:");
            searchExpanded = true;
            if (globalTracksAllowed) {
                if (globalRouteFragment!=null) {
                    // Clicking the all routes choice and hiding the chooser row makes the search
                    // run over all routes rather than a sub-selection.
                    globalRouteFragment.tvAllRoutes.performClick();
                    globalRouteFragment.routesChooseLayout.setVisibility(View.GONE);
                }
            }
        }
        // Returning true lets the expansion happen.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (item.getItemId()==R.id.miSearch) {
            View currentFocus=null;
            Log.d("BusRoutes", "SearchView collapsed.");
            searchExpanded = false;
            // The keyboard is hidden from whichever view holds focus; with no focused view there
            // is no window token to pass, so the step is skipped.
            if (inputMethodManager.isActive()){
                currentFocus=getCurrentFocus();
                if (currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            // Ad positions are drawn again before the lists reload, so reloaded lists may put
            // the ad row elsewhere.
            chooseAdPositions();
            // The lists were filtered while search was open, so each is reloaded in full.
            if (myRouteFragment != null) {
                Log.d("BusRoutes", "redisplay my route list ----");
                myRouteFragment.refreshRouteData();
            }
            if (groupTracksAllowed) {
                if (groupRouteFragment != null) {
                    Log.d("BusRoutes", "redisplay group route list ----");
                    groupRouteFragment.reloadSharedRoutes();
                }
            }
            if (globalTracksAllowed){
                if (globalRouteFragment != null) {
                    Log.d("BusRoutes", "redisplay global route list ----");
                    globalRouteFragment.routesChooseLayout.setVisibility(View.VISIBLE);
                    // Undoes the expand step: the chooser row returns with all routes selected
                    // before the reload.
                    globalRouteFragment.setSelectedTab(R.id.tvAllRoutes);
                    globalRouteFragment.reloadRoutes();
                }
            }
        }
        // Returning true lets the collapse happen.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        Log.d("BusRoutes", "RLA:onActivityResult---");
        MyApplication.activityState=10;
        // Request 114 returns a restore count under com.obvarex.android.busroutes.restoreCount;
        // the list is redrawn only when at least one item came back.
        if (requestCode==114) {
            if (resultCode==RESULT_OK) {
                int iCount=i.getIntExtra("com.obvarex.android.busroutes.restoreCount",0);
                if (myRouteFragment!=null && iCount>0){
                    myRouteFragment.displayRouteList();
                }
            }
        }else if(requestCode==116){
            Log.d("BusRoutes", "RLA:onActivityResult---setting");
            // The tabs follow the group and global settings, so the screen is built again with them.
            if (resultCode==RESULT_OK) recreate();
        }else if(requestCode==192){
            // Request 192 is only logged.
            Log.d("BusRoutes", "RLA:onActivityResult---feature_permission");
        }
    }

    /**
     * Called from onCreate or after the storage grant; the instance is closed in onDestroy.
     */
    private void initDatabase(){
        database=new BusRouteDatabase(this);
        database.open();
        Log.d("BusRoutes", "RLA:DB is ready---");
    }

    /**
     * Input is in meters. Metric: 850 gives "850m", 1500 gives "1.50km", 25000 gives "25.0km".
     * Imperial switches to one decimal at 10 miles (16093.4 m), so 1000 gives "0.62mi"; with yards
     * on, distances under one mile (1609.34 m) use yards, so 1000 gives "1094yds". Nautical
     * switches to one decimal at 10 nm (18520 m).
     */
    public final String formatDistance(float actualDistance){
        String sResult="";
        if ("1".equals(distanceUnit)){
            if (actualDistance<1000) sResult= wholeMetersFormat.format(actualDistance)+"m";
            else if (actualDistance<10*1000) sResult= twoDecimalFormat.format(actualDistance/1000)+"km";
            else sResult = oneDecimalFormat.format(actualDistance/1000)+"km";
        }else if ("2".equals(distanceUnit)){
            if (yardsAndMiles){
                if (actualDistance<1609.34f) sResult= wholeMetersFormat.format(actualDistance*1.0936133f)+"yds";
                else if (actualDistance<16093.4f) sResult= twoDecimalFormat.format(actualDistance/1000*0.621371f)+"mi";
                else sResult= oneDecimalFormat.format(actualDistance/1000*0.621371f)+"mi";
            }else{
                if (actualDistance<16093.4f) sResult= twoDecimalFormat.format(actualDistance/1000*0.621371f)+"mi";
                else sResult= oneDecimalFormat.format(actualDistance/1000*0.621371f)+"mi";
            }
        }else if ("3".equals(distanceUnit)){
            if (actualDistance<18520.0f) sResult= twoDecimalFormat.format(actualDistance/1000*0.5399568f)+"nm";
            else sResult= oneDecimalFormat.format(actualDistance/1000*0.5399568f)+"nm";
        }
        return sResult;
    }

    /**
     * Repeated calls while showing only change the message. The overlay gets a click listener that
     * does nothing, so it takes the touch and the views beneath cannot be clicked.
     */
    public final void showProgress(String sMessage){
        if (progressShowing==false){
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressShowing=true;
            progressLayout.setOnClickListener(new View.OnClickListener(){   //eat click event and do nothing
                @Override
                public void onClick(View v){
                }
            });
        }
        ((TextView)findViewById(R.id.tvProgressMessage)).setText(sMessage);
    }

    /**
     * The overlay stays visible with a full bar; the new listener lets a tap hide it and clear
     * progressShowing, so the next showProgress sets it up again.
     */
    public final void hideProgress(){
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
        progressLayout.setOnClickListener(new View.OnClickListener(){   //a click now dismisses the progress layout
            @Override
            public void onClick(View v){
                Log.d("BusRoutes", "RouteListActivity: flProgress.onClick()===");
                progressLayout.setVisibility(View.GONE);
                progressShowing=false;
            }
        });
    }

    /**
     * -1 means no ad row in that list; all three stay -1 when ads are not to be shown.
     */
    private void chooseAdPositions(){
        myAdPosition=-1;
        groupAdPosition=-1;
        globalAdPosition=-1;
        // Ads off leaves all three at -1.
        if (!AppUtils.shouldShowAds(context)) return;
        // One random draw sets both lists: r below 0.4 gives my 1 and global 2, below 0.8 gives 3
        // and 1, otherwise 4 and 0; e.g. r = 0.5 gives my 3, global 1. The group list, when
        // enabled, always uses 0.
        double r=Math.random();
        if (r<0.4) { myAdPosition = 1; } else if (r<0.8) { myAdPosition=3; }else { myAdPosition=4; }
        if (groupTracksAllowed) { groupAdPosition=0; }
        if (globalTracksAllowed) { if (r<0.4) { globalAdPosition=2; } else if (r<0.8) { globalAdPosition=1; } else { globalAdPosition=0; }}
    }

    /**
     * Empty hook for subclasses; see notifyListDisplayed.
     */
    protected void onListDisplayed(){
    }

    public final void showSnackbar(int iMsgId){
        // Short snackbar anchored to the main_content view; the text variant below does the same
        // for a String.
        Snackbar.make(findViewById(R.id.main_content), iMsgId, Snackbar.LENGTH_SHORT).show();
    }

    public final void showSnackbarText(String sMsg){
        Snackbar.make(findViewById(R.id.main_content), sMsg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Tab index depends on the switches: 0 is always my routes; 1 is group when enabled, otherwise
     * all routes; 2 is all routes only when both are on.
     */
    public final class SectionsPagerAdapter extends FragmentPagerAdapter{
        SectionsPagerAdapter(FragmentManager fm){
            super(fm);
        }
        @Override
        public Fragment getItem(int i){
            Fragment fragment=null;
            switch (i){
                case 0:{
                    myRouteFragment= MyRoutesFragment.newInstance("", "");
                    fragment=myRouteFragment;
                    break;
                }
                case 1:{
                    if (groupTracksAllowed) {
                        groupRouteFragment=GroupRouteListFragment.newInstance("", "");
                        fragment=groupRouteFragment;
                    }else if (globalTracksAllowed) {
                        globalRouteFragment=AllRoutesFragment.newInstance("","");
                        fragment=globalRouteFragment;
                    }
                    break;
                }
                case 2:{
                    if (groupTracksAllowed && globalTracksAllowed) {
                        globalRouteFragment = AllRoutesFragment.newInstance("", "");
                        fragment = globalRouteFragment;
                    }
                    break;
                }
            }
            return fragment;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int i){
            Fragment fragment=(Fragment) super.instantiateItem(container, i);
            // A fragment the manager restored after the screen was made again comes back without
            // getItem, so the fields are set from it here.
            if (fragment instanceof MyRoutesFragment) myRouteFragment=(MyRoutesFragment) fragment;
            else if (fragment instanceof GroupRouteListFragment) groupRouteFragment=(GroupRouteListFragment) fragment;
            else if (fragment instanceof AllRoutesFragment) globalRouteFragment=(AllRoutesFragment) fragment;
            return fragment;
        }
        @Override
        public long getItemId(int i){
            // Each list keeps its own id whichever tabs are on, so a restored fragment goes back to
            // its own tab: with the group tab off, the all routes tab at index 1 has id 2.
            return (i==1 && !groupTracksAllowed) ? 2 : i;
        }
        @Override
        public CharSequence getPageTitle(int i){
            // Titles are uppercased in the default locale, matching the order used by getItem.
            Locale l = Locale.getDefault();
            switch (i) {
                case 0:{
                    return getString(R.string.myRoute).toUpperCase(l);
                }
                case 1:{
                    if (groupTracksAllowed){
                        return getString(R.string.groupRoutes).toUpperCase(l);
                    }else if (globalTracksAllowed){
                        return getString(R.string.allRoutes).toUpperCase(l);
                    }
                    break;
                }
                case 2:{
                    if (groupTracksAllowed && globalTracksAllowed){
                        return getString(R.string.allRoutes).toUpperCase(l);
                    }
                    break;
                }
            }
            return null;
        }
        @Override
        public int getCount(){
            // Fixed at onCreate; a switch change takes effect through recreate.
            return tabCount;
        }
    }

    static final class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        public ActivityHandler(RouteListActivity activity){
            activityRef=new WeakReference(activity);
        }

        @Override
        public final void handleMessage(Message msg){
            RouteListActivity a=(RouteListActivity) activityRef.get();
            if(a!=null){
                switch (msg.what){
                    case 97:{
                        a.hideProgress();
                        break;
                    }
                    default:{
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        return;
                    }
                }
            }else{
                Log.e("BusRoutes", "RLA: WeakReference is GCed====");
            }
        }
    }

    /**
     * Same name and address each time, so the end call in onStop matches the start in onStart.
     */
    private static Action buildAppIndexAction() {
        return Actions.newView("RouteList", "http://www.routes.example");
    }

}
