/*
 * Shares the device's current location from a screen opened with a starting fix in its Intent. The
 * user can either send a one-time link or register a live broadcast. Fixes come in from the
 * location service as local broadcasts while the screen is visible; onResume asks that service for
 * an interval of 1, and onPause hands it a background interval. A once-a-second handler tick
 * cycles a waiting hint until the first fix, then enables the send button. A live-broadcast
 * request goes to RouteService with this activity's handler, and the reply lands in the same
 * handler, which stores the broadcast settings in preferences and opens a share chooser.
 */
package com.obvarex.android.busroutes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the send button and its own checked-change listener for the
 * mode radio group.
 */
public class SendLocationActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

    private Context context;
    /**
     * Last known fix; both onCreate and the location receiver overwrite it together with the four
     * derived fields below, so the shared text always describes one fix.
     */
    private Location location;
    private long locationTime;
    private String meterUnit, successText;
    private float latitude, longitude;
    private int accuracy;
    private String deviceId;
    private Button sendButton;
    private TextView locationHint;
    private ProgressBar progressBar;
    private LinearLayout oneTimeHintLayout;
    /**
     * Set in onResume and onPause; the receiver checks it before touching the hint text.
     */
    private Boolean paused=false;
    private InterstitialAdHelper interstitialAd;
    private AdView adView;
    private boolean showAds;
    private FirebaseAnalytics analytics;

    private Intent locationServiceIntent;
    private BroadcastReceiver locationReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private Intent shareIntent;
    private long startUptime;
    /**
     * Index of the waiting hint shown on the next tick; cycles 0, 1, 2, 3 and back to 0.
     */
    private int waitStep=0;
    /**
     * Must stay equal to the case 6 label in ActivityHandler, or the refresh tick would fall into
     * the default branch and stop rescheduling.
     */
    private final int refreshWhat = 6;
    /**
     * Static handler subclass holding the activity only weakly, so delayed tick messages queued
     * for later do not keep a finished activity reachable.
     */
    private final Handler handler = new ActivityHandler(this);
    /**
     * Wall-clock time of the last live-broadcast request; the handler reads it to build the saved
     * begin time and the shared link.
     */
    long sendTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);
        Log.d("BusRoutes", "SendLocation: onCreate---");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        //---主界面工具栏设置---
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Kept so the receiver and the static handler can reach preferences and strings through
        // the activity.
        context = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        analytics = FirebaseAnalytics.getInstance(this);// Obtain the FirebaseAnalytics instance.
        oneTimeHintLayout = (LinearLayout)findViewById(R.id.llSendOneTimeHint);
        // Hidden at start because the live-broadcast option is checked below; the checked-change
        // listener shows it again only for the one-time option.
        oneTimeHintLayout.setVisibility(View.GONE);
        RadioGroup rg = (RadioGroup)findViewById(R.id.rgSendLocation);
        rg.setOnCheckedChangeListener(this);
        RadioButton liveBroadcast = (RadioButton)findViewById(R.id.rbLiveBroadcast);
        // The listener is already attached, so this call also runs onCheckedChanged, which keeps
        // the hint layout hidden.
        liveBroadcast.setChecked(true);
        locationHint  = (TextView)findViewById(R.id.tvLocationHint);
        sendButton = (Button)findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        meterUnit = getString(R.string.mi);
        successText = getString(R.string.locationSuccess);
        deviceId = AppUtils.getDeviceId(this);
        //--- Get Received location from Intent ---
        location = getIntent().getParcelableExtra("com.obvarex.android.busroutes.intentExtraName_position");
        // The launching Intent is expected to carry the position extra; the fields below are
        // copied out so later code never has to read the Location again.
        locationTime = location.getTime();
        latitude = (float)location.getLatitude();
        longitude = (float)location.getLongitude();
        // Accuracy is truncated to whole units, so an accuracy of 0.7 becomes 0 and the plus-minus
        // suffix below is left out.
        accuracy = (int)location.getAccuracy();
        // A zero time means there is no real fix yet; the tick then shows the waiting hints
        // instead of this line.
        if(locationTime>0) {
            // The hint reads the success text, two spaces, the formatted fix time and, for
            // accuracy 25, four spaces plus "+-25" followed by the unit string.
            locationHint.setText(successText + "  " + AppUtils.formatTimeLabel(locationTime,19,true,"") +
                    (accuracy>0? ("    +-" + accuracy + meterUnit) : ""));
        }
        //--- initialize location Service ---
        locationServiceIntent = new Intent(this,GPL.class);
        //--- initialize shared Intent ---
        shareIntent= new Intent(android.content.Intent.ACTION_SEND);
        // One share Intent is reused; each send only replaces its EXTRA_TEXT before opening the
        // chooser.
        shareIntent.setType("text/plain");
        //--- Create the Location Receiver ---
        locationReceiver = new BroadcastReceiver() {
            // Local-only receiver that is registered in onResume and unregistered in onPause; it
            // refreshes the stored fix on every matching action, but updates the hint only while
            // not paused and only when the time is non-zero.
            public void onReceive(Context context, Intent intent) {
                if("com.obvarex.android.busroutes.showLocation".equals(intent.getAction())){
                    // show location
                    location = intent.getParcelableExtra("com.obvarex.android.busroutes.intentExtraName_position");
                    locationTime = location.getTime();
                    latitude = (float)location.getLatitude();
                    longitude = (float)location.getLongitude();
                    accuracy = (int)location.getAccuracy();
                    if(!paused && locationTime>0) {
                        locationHint.setText(successText + "  " + AppUtils.formatTimeLabel(locationTime,19,true,"") +
                                (accuracy>0? ("    +-" + accuracy + meterUnit) : ""));
                    }
                }
            }
        };
        // ---Adview init---
        adView = (AdView) findViewById(R.id.ad);
        // The banner is loaded only when the user has no no-ads service; otherwise the view is
        // hidden, but lifecycle calls below still check showAds before pausing or resuming it.
        showAds = ! AppUtils.hasNoAdsService(this);
        if(showAds) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialListener(this));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        //---Interstitial Ad init---
        interstitialAd=null;
        // The interstitial helper is created under a separate condition, and onStop checks for
        // null before using it.
        if(AppUtils.shouldShowAds(this)) {
            interstitialAd = new InterstitialAdHelper(this, 1.0);
        }
    }

    @Override
    public void onResume() {
        //---resume adview---
        super.onResume();
        if(showAds) {
            adView.resume();
        }
        Log.d("BusRoutes", "SendLocation: onResume---");
        // Cleared before the receiver is registered, so the first broadcast after returning
        // updates the hint.
        paused = false;
        //--- Register a receiver to receive location updates ---
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvarex.android.busroutes.showLocation");
        localBroadcastManager.registerReceiver(locationReceiver, filter);
        //--- Start tracking location with interval 1 ---
        locationServiceIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", 1);
        // Starting the service again with a new interval extra is how its tracking rate changes
        // between foreground and background.
        startService(locationServiceIntent);
        //---Begin to update Location info at Activity UI---
        startUptime = SystemClock.uptimeMillis();
        // Starts the tick chain; each tick schedules the next one itself.
        handler.sendEmptyMessage(refreshWhat);
    }

    @Override
    public void onPause() {
        if(showAds) {
            adView.pause();
        }
        super.onPause();
        Log.d("BusRoutes", "SendLocation: onPause---");
        paused = true;
        // ---Unregister the location receiver---
        localBroadcastManager.unregisterReceiver(locationReceiver);
        //--- Keep tracking location with the background interval if a live broadcast begin time is saved ---
        long broadcastTime = AppUtils.getPrefLong(context, "pref_live_broadcast_begin_time",0);
        if(broadcastTime<10000){
            // With no live broadcast, the service is sent an interval of -1 instead of a
            // background rate.
            locationServiceIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", -1);
            startService(locationServiceIntent);
        } else {
            // Fallback if the preference cannot be parsed; a stored "5" gives 5, while "abc"
            // throws, is ignored and leaves 10.
            int interval=10;//default 10
            String intervalStr = AppUtils.getDefaultPrefString(this,"pref_location_interval_background","3");
            try {
                interval = Integer.valueOf(intervalStr);
            } catch (NumberFormatException nfe){}
            locationServiceIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", interval);
            startService(locationServiceIntent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The interstitial is shown only when the screen is actually closing, not when another app
        // or the share chooser covers it.
        if(isFinishing() && interstitialAd != null){
            Log.d("BusRoutes", "display Interstitial Ad-----");
            interstitialAd.showInterstitial();
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed whether or not ads were shown; when hidden, the view was never loaded.
        adView.destroy();
        super.onDestroy();
        Log.d("BusRoutes", "SendLocation: onDestroy---");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the toolbar's up button reach
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d("BusRoutes", "SendLocation:home pressed------");
            // The up arrow closes this screen; the item is still passed to the superclass
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    static final class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        public ActivityHandler(SendLocationActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            // A cleared reference means the activity was collected; the message is then only
            // logged and, for ticks, the chain ends because nothing is rescheduled.
            SendLocationActivity activity = (SendLocationActivity) this.activityRef.get();
            if (activity != null) {
                long delay=1000;
                long currentTime;
                switch (msg.what) {
                    case 6: {
                        // A locationTime of 0 means no fix has arrived yet. Once it is non-zero,
                        // each tick enables the send button, unless a live-broadcast request is
                        // still waiting for its reply (progress bar shown).
                        if(activity.locationTime==0){
                            // show waitForLocation Hint
                            if(activity.waitStep==0){
                                activity.locationHint.setText(R.string.waitForLocation0);
                            }else if(activity.waitStep==1){
                                activity.locationHint.setText(R.string.waitForLocation1);
                            }else if(activity.waitStep==2){
                                activity.locationHint.setText(R.string.waitForLocation2);
                            }else if(activity.waitStep==3){
                                activity.locationHint.setText(R.string.waitForLocation3);
                            }
                            activity.waitStep = (activity.waitStep+1)%4;
                        } else if (activity.progressBar.getVisibility() != View.VISIBLE) {
                            activity.sendButton.setEnabled(true);
                        }
                        // Keeps ticks aligned to the start time: with startUptime 5000 and now
                        // 7350, elapsed 2350 leaves 350, so the delay is 650 and the next tick
                        // lands at 8000.
                        currentTime = SystemClock.uptimeMillis();
                        delay = 1000 - (currentTime - activity.startUptime) % 1000;
                        activity.handler.sendEmptyMessageDelayed(activity.refreshWhat, delay);
                        break;
                    }
                    // Reply to the live-broadcast request, carrying a ResponseBean; only error
                    // code 0 with exactly one saved record counts as success, and any other record
                    // count is silently ignored.
                    case 98:{
                        ResponseBean responseBean = (ResponseBean)msg.obj;
                        if(responseBean.getErrorCode()==0) {
                            switch (responseBean.getRecordsNumber()) {
                                case 0:
                                    Log.e("BusRoutes", "Failed to save live broadcast------");
                                    activity.showSnackbar(activity.getString(R.string.failed_save_live_broadcast));
                                    break;
                                case 1:
                                    Log.d("BusRoutes", "Succeed to save live broadcast------");
                                    activity.logEvent("Success_Live_broadcast");
                                    activity.showSnackbar(activity.getString(R.string.succeed_save_live_broadcast));
                                    // Save live broadcast begin-time, interval and number in preferences
                                    AppUtils.setPrefLong(activity.context, "pref_live_broadcast_begin_time", activity.sendTime);
                                    // The interval of 60 matches the ",60" sent in the encrypted
                                    // request and the itv value in the shared link.
                                    AppUtils.setPrefInt(activity.context, "pref_live_broadcast_interval", 60);
                                    AppUtils.setPrefInt(activity.context, "pref_live_broadcast_number", 0);
                                    // The link carries the device id, interval, begin time and
                                    // language, so a viewer can look up this broadcast; it is
                                    // saved so it can be shared again later.
                                    String urlText = "[Live from " + activity.context.getString(R.string.app_name) + "]  http://br.sharelocation.example/liveb.html?a=" + activity.deviceId +
                                            "&itv=60&bt=" + activity.sendTime + "&l=" + AppUtils.getLanguageCode();
                                    AppUtils.setPrefString(activity.context, "pref_live_broadcast_url", urlText);
                                    activity.shareIntent.putExtra(Intent.EXTRA_TEXT, urlText);
                                    activity.startActivity(Intent.createChooser(activity.shareIntent, urlText));
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            Log.e("BusRoutes", "Error of start live broadcast:" + responseBean.getMessage());
                            activity.showSnackbar("Error:" + responseBean.getMessage());
                        }
                        // Whatever the outcome, the wait ends here: re-enabling the button and
                        // hiding the progress bar lets the tick keep the button enabled again.
                        activity.sendButton.setEnabled(true);
                        activity.progressBar.setVisibility(View.GONE);
                    }
                    break;
                    // No-connection result: shows the connect hint and ends the wait like the
                    // success path.
                    case 199:
                        // no Internet Connection
                        activity.showSnackbar(activity.getString(R.string.connect_to_internet));
                        activity.sendButton.setEnabled(true);
                        activity.progressBar.setVisibility(View.GONE);
                        break;
                    // The reply could not be parsed: shows an error and ends the wait the same
                    // way.
                    case 198:
                        activity.showSnackbar(activity.getString(R.string.error_parsing_response));
                        activity.sendButton.setEnabled(true);
                        activity.progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                }
            }else{
                Log.e("BusRoutes", "SLA: WeakReference is GCed====");
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only toggles the explanatory hint; the chosen mode itself is read from the radio buttons
        // at click time.
        switch (checkedId){
            case R.id.rbSendOneTime:
                oneTimeHintLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rbLiveBroadcast:
                oneTimeHintLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnSend:{
                RadioButton oneTime = (RadioButton)this.findViewById(R.id.rbSendOneTime);
                // Mode is decided by which radio button is checked when the button is pressed, not
                // by a stored field.
                if(oneTime.isChecked()) {
                    logEvent("Action_Send_message");
                    // send location to others
                    String shareText = "[" + context.getString(R.string.app_name) + "]  http://mt.sharelocation.example/pt.html?ll=" + latitude + "," +  longitude +
                            "&t=" + locationTime + "&a=" + accuracy + "&hl=" + AppUtils.getLanguageCode();
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, shareText));
                    // The one-time share needs no reply, so the screen closes right after opening
                    // the chooser; onStop then shows the interstitial if one exists.
                    finish();
                } else if(((RadioButton)this.findViewById(R.id.rbLiveBroadcast)).isChecked()) {
                    logEvent("Action_Live_broadcast");
                    long broadcastTime = AppUtils.getPrefLong(context, "pref_live_broadcast_begin_time",0);
                    // A stored begin time means a broadcast is already running, so no second
                    // request is sent.
                    if(broadcastTime > 10000){
                        showSnackbar(getString(R.string.hint_now_in_live));
                        break;
                    }
                    // Check Internet Connection
                    if(!AppUtils.isNetworkConnected(context)){
                        showSnackbar(getString(R.string.connect_to_internet));
                        break;
                    }
                    // Showing the progress bar also stops the tick from re-enabling the button
                    // until the handler receives a result.
                    sendButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // Captured before encryption so the same value goes into the request, the
                    // saved begin time and the shared link.
                    sendTime = System.currentTimeMillis();
                    String encryptedText="";
                    try {
                        // The payload is the device id, send time and interval 60 joined by
                        // commas.
                        encryptedText = AesEncryptor.encrypt("BusRoutes", deviceId + "," + String.valueOf(sendTime) + ",60");
                    } catch(Exception ee){
                        Log.e("BusRoutes", "encrypt error", ee);
                        break;
                    }
                    AppUtils.setPrefString(context, "pref_live_broadcast_encrypted", encryptedText);//save encrypted preferenceValue to preference
                    RouteService routeService = new RouteService(context);
                    // The reply is delivered through this activity's weak-reference handler, so it
                    // is ignored if the activity is gone.
                    routeService.handler = handler;
                    routeService.doLiveBroadcast(1, encryptedText);
                }
                break;
            }
            default:{

            } break;
        }
    }

    /**
     * Each analytics event carries the device id and the current wall-clock time.
     */
    private void logEvent(String id){
        Bundle bundle = new Bundle();
        bundle.putString("aid",AppUtils.getDeviceId(context));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(id, bundle);
    }

    private void showSnackbar(String text){
        // Anchored to the container view, so that view must exist in the activity's layout.
        Snackbar.make(findViewById(R.id.container), text, Snackbar.LENGTH_SHORT).show();
    }

}
