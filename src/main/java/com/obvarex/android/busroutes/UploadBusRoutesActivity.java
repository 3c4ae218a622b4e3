/*
 * Uploads the user's not-yet-shared bus routes one at a time, driven by messages on a handler. The
 * Upload button checks the network and a feature permission, spends one permission use, loads
 * routes not shared since the stored group join time, sets uploadIndex to 0 and posts message 115.
 * Message 115 prepares the route at uploadIndex and either hands it to the uploader or skips it.
 * Messages 111, 198 and 199 record an outcome, advance uploadIndex and post 115 again, until the
 * index reaches uploadCount and the button is re-enabled. A banner ad follows the activity
 * lifecycle.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UploadBusRoutesActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Cursor into the upload list and its size; only the handler advances uploadIndex, one step
     * per route.
     */
    int uploadIndex, uploadCount;
    ArrayList<BusRouteBean> routes;
    private Context context;
    private BusRouteDatabase routeDb;
    private RouteService uploader;
    private TextView hint1View, hint2View, hint3View;
    /**
     * Failure lines collected for the third hint view; the text only grows for the life of the
     * activity.
     */
    private String logText;
    private boolean adEnabled;
    private AdView adView;
    private FirebaseAnalytics analytics;
    private InterstitialAdHelper interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_bus_routes);
        context = this;

        analytics = FirebaseAnalytics.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        routeDb = new BusRouteDatabase(this);
        routeDb.open();

        uploader = new RouteService(this);
        // The uploadHandler field initializer runs when the activity is constructed, so the
        // handler is already non-null here.
        uploader.handler = uploadHandler;

        hint1View = (TextView)findViewById(R.id.tvHint1);
        hint2View = (TextView)findViewById(R.id.tvHint2);
        hint3View = (TextView)findViewById(R.id.tvHint3);
        logText = "";

        findViewById(R.id.btnUpload).setOnClickListener(this);

        adView=(AdView)findViewById(R.id.ad);
        // The banner shows unless the no-ads check passes; the separate shouldShowAds check below
        // decides the interstitial.
        adEnabled = !AppUtils.hasNoAdsService(this);
        if (adEnabled) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        interstitialAd = null;
        if (AppUtils.shouldShowAds(this)) {
            interstitialAd = new InterstitialAdHelper(this, 1.0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adEnabled)
            adView.resume();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause, mirroring onResume, which resumes it after
        // super.onResume.
        if (adEnabled)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isFinishing() && interstitialAd!=null) {
            Log.d("BusRoutes", "display Interstitial Ad-----");
            interstitialAd.showInterstitial();
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed even when ads are disabled, because the view was still found and only hidden.
        adView.destroy();
        super.onDestroy();
        if (routeDb!=null)
            routeDb.close();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpload:
                if (!AppUtils.isNetworkConnected(context)) {
                    showMessage(getString(R.string.connect_to_internet));
                    return;
                }
                if (!AppUtils.hasFeaturePermission(context)) {
                    startActivity(new Intent(this, RewardActivity.class));
                    return;
                }
                // A permission use is spent before the join-time check and the route query, so it
                // is used up even if nothing gets uploaded.
                AppUtils.consumeFeaturePermission(context);

                // The button stays disabled for the whole upload loop, and each early return below
                // enables it again.
                findViewById(R.id.btnUpload).setEnabled(false);
                long attendTime = AppUtils.getPrefLong(context, "pref_attend_group_time", 0L);
                // A join time of 10000 or less means no group was joined.
                if (attendTime <= 10000) {
                    showMessage(getString(R.string.hint_join_group_first));
                    findViewById(R.id.btnUpload).setEnabled(true);
                    return;
                }
                // Routes are selected relative to the join time and kept in routes for the handler
                // to walk through.
                routes = routeDb.getUnsharedRoutes(attendTime);
                uploadCount = routes.size();
                if (uploadCount == 0) {
                    setHintText(getString(R.string.hint_no_routes));
                    findViewById(R.id.btnUpload).setEnabled(true);
                    return;
                }
                uploadIndex = 0;
                uploadHandler.sendEmptyMessage(115);
                break;
        }
    }

    /**
     * Declared after onCreate but initialized at construction, before any lifecycle call.
     */
    private final Handler uploadHandler = new UploadHandler(this);

    /**
     * The handler is static and holds the activity through a WeakReference, so queued messages
     * don't keep a closed activity alive; if the activity is gone, the message is logged and
     * dropped, which ends the loop.
     */
    static final class UploadHandler extends Handler {
        private final WeakReference activityRef;
        public UploadHandler(UploadBusRoutesActivity activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public final void handleMessage(Message msg) {
            UploadBusRoutesActivity activity = (UploadBusRoutesActivity)activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 111:
                        ResponseBean response = (ResponseBean)msg.obj;
                        Log.d("BusRoutes", "Response:"+response.getErrorCode()+","+response.getMessage());
                        // Error code 0 means the message text is a JSON route; a positive srid
                        // marks the route as shared in the database.
                        if (response.getErrorCode() == 0) {
                            try {
                                BusRouteBean busRoute = JSON.parseObject(response.getMessage(), BusRouteBean.class);
                                long srid = busRoute.getSrid();
                                Log.d("BusRoutes", "rid:" + busRoute.getRid() + ", srid:" + srid);
                                if (srid > 0) {
                                    // The id is written only while the database is still open, but
                                    // the hint reports success either way.
                                    if (activity.routeDb != null && BusRouteDatabase.isOpen()) {
                                        activity.routeDb.updateRouteUploadId(busRoute.getRid(), srid);
                                    }
                                    activity.setHintText(activity.getString(R.string.succeed_to_upload));
                                } else {
                                    Log.e("BusRoutes", "Failed to query the uploaded route.");
                                    // Failures are appended to logText, so the third hint lists
                                    // every failed route by its start time.
                                    String errorText = activity.getString(R.string.hint_fail_upload, AppUtils.formatTimestamp(activity.routes.get(activity.uploadIndex).getStartTime(), 19));
                                    activity.setHintText(errorText);
                                    activity.logText = activity.logText + errorText + "\n";
                                    activity.hint3View.setText(activity.logText);
                                }
                                activity.uploadIndex++;
                                activity.uploadHandler.sendEmptyMessage(115);
                            } catch (JSONException e) {
                                Log.e("BusRoutes", "JSONException:" + response.getMessage(), e);
                                activity.setHintText("JSONException:" + response.getMessage());
                                activity.uploadIndex++;
                                activity.uploadHandler.sendEmptyMessage(115);
                            }
                        } else {
                            Log.e("BusRoutes", "Error of upload bus route:" + response.getMessage());
                            activity.setHintText("Error of upload bus route:" + response.getMessage());
                            activity.uploadIndex++;
                            activity.uploadHandler.sendEmptyMessage(115);
                        }
                        break;
                    // A failed request also goes on with the next route.
                    case 199:
                        activity.setHintText(activity.getString(R.string.network_error));
                        activity.uploadIndex++;
                        activity.uploadHandler.sendEmptyMessage(115);
                        break;
                    case 198:
                        activity.setHintText(activity.getString(R.string.error_parsing_response));
                        activity.uploadIndex++;
                        activity.uploadHandler.sendEmptyMessage(115);
                        break;
                    case 115:
                        // Each 115 message handles exactly one route, and an index past the end
                        // finishes the run.
                        if (activity.uploadIndex < activity.uploadCount) {
                            BusRouteBean busRoute = activity.routes.get(activity.uploadIndex);
                            activity.hint1View.setText(activity.getString(R.string.hint_route_name, activity.uploadIndex+1, AppUtils.formatTimestamp(busRoute.getStartTime(), 19)));
                            activity.hint2View.setText(R.string.route_uploading);
                            Log.d("BusRoutes", "stations:" + busRoute.getStationList().size() + ", markers:" + busRoute.getMarkerList().size());
                            // Points are loaded with a limit 10% above the route's max speed,
                            // truncated to int: 50 gives 55.
                            int speedLimit = (int)(busRoute.getMaxSpeed() * 1.1f);
                            busRoute.setPoints(activity.routeDb.getRoutePointsJson(busRoute.getStartTime(), busRoute.getEndTime(), speedLimit));
                            // only routes with enough points, at least two stations and ten minutes are uploaded
                            if (BusRouteDatabase.getFirstPosition(busRoute.getStartTime(), busRoute.getEndTime()).getLatitude() > -500 && busRoute.getStationList().size()>=2 && busRoute.getDuration()>=10*60*1000) {
                                // No 115 is posted here; the loop continues only when a 111, 198
                                // or 199 message arrives.
                                activity.uploader.uploadBusRoute(busRoute);
                            } else {
                                Log.d("BusRoutes", "No locations or stations to upload, or too short route duration.");
                                activity.hint2View.setText(R.string.hint_cannot_upload_route);
                                // A skipped route advances the index directly and moves on to the
                                // next one.
                                activity.uploadIndex++;
                                activity.uploadHandler.sendEmptyMessage(115);
                            }
                        } else {
                            activity.hint1View.setText(R.string.empty);
                            // The summary reports uploadCount, which counts every route attempted,
                            // including skipped and failed ones.
                            activity.setHintText(activity.getString(R.string.hint_routes_uploaded, activity.uploadCount));
                            activity.findViewById(R.id.btnUpload).setEnabled(true);
                        }
                        break;
                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        break;
                }
            } else {
                Log.e("BusRoutes", "UploadBusRoute: WeakReference is GCed===="+msg.what);
            }
        }
    }

    private void showMessage(String text) {
        Snackbar.make(findViewById(R.id.main_content), text, Snackbar.LENGTH_SHORT).show();
    }
    /**
     * Writes to the second hint line, which also shows the per-route status, so each message
     * replaces the previous one.
     */
    private void setHintText(String text) {
        hint2View.setText(text);
    }
}
