/*
 * Lets the user choose a start point, a destination and a travel mode from the markers in
 * MyApplication.markers, then returns navigation parameters to the calling activity. Both spinners
 * share one adapter of marker titles. Their listeners record the chosen index, title and
 * coordinates, and enable the navigate button once both have fired. Navigate builds a
 * pipe-separated list of waypoints from every other marker and returns {mode, from, to, waypoints,
 * description} under one extra with result code 10. The code assumes the marker list is not empty,
 * because index 0 is read without a check.
 */
package com.obvarex.android.busroutes;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.bean.MarkerBean;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RoutePlanningActivity2 extends AppCompatActivity implements View.OnClickListener {
    private FirebaseAnalytics analytics;
    /**
     * The pattern "##0.000000" always gives six decimals. For example, 22.3 becomes "22.300000"
     * and -114.17 becomes "-114.170000".
     */
    private DecimalFormat coordFormat;

    private ImageView drivingIcon, bicyclingIcon, walkingIcon;
    private Button navigateButton;
    /**
     * Holds one of "driving", "bicycling" or "walking". It is set from the mode icons and is the
     * first element of the returned array.
     */
    private String travelMode;
    private String fromName="current position";
    private String toName="current position";
    private String passbyNames="";
    private Spinner fromSpinner, toSpinner;
    private InterstitialAdHelper interstitialHelper;

    private Resources resources;
    private Drawable carIconGrey, bikeIconGrey, walkIconGrey, carIconBlack, bikeIconBlack, walkIconBlack;
    private String fromCoords, toCoords;
    /**
     * Both are -1 until their spinner's listener runs. They are compared with the loop index to
     * leave the endpoints out of the waypoints.
     */
    private int fromIndex, toIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MyApplication.alwaysEnglish){
            AppUtils.forceEnglish(this);
        }
        setContentView(R.layout.activity_route_planning2);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);

        resources = getResources();
        coordFormat = new DecimalFormat("##0.000000");

        drivingIcon = findViewById(R.id.ivDriving);
        bicyclingIcon = findViewById(R.id.ivBicycling);
        walkingIcon = findViewById(R.id.ivWalking);
        drivingIcon.setOnClickListener(this);
        bicyclingIcon.setOnClickListener(this);
        walkingIcon.setOnClickListener(this);

        navigateButton = findViewById(R.id.btnNavigate);
        // Stays disabled until both spinners have reported a selection, so fromCoords and toCoords
        // are set before they are used.
        navigateButton.setEnabled(false);
        navigateButton.setOnClickListener(this);

        fromSpinner = findViewById(R.id.spFrom);
        toSpinner = findViewById(R.id.spTo);
        populateSpinners();
        updatePassbyText();

        carIconGrey = resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp);
        bikeIconGrey = resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp);
        walkIconGrey = resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp);
        carIconBlack = resources.getDrawable(R.drawable.ic_directions_car_black_24dp);
        bikeIconBlack = resources.getDrawable(R.drawable.ic_directions_bike_black_24dp);
        walkIconBlack = resources.getDrawable(R.drawable.ic_directions_walk_black_24dp);
        // Driving is the default mode, so its icon starts black to match travelMode.
        drivingIcon.setImageDrawable(carIconBlack);
        travelMode = "driving";

        interstitialHelper = null;
        // The interstitial helper is created only when ads should be shown. Otherwise it stays
        // null and onPause shows nothing.
        if (AppUtils.shouldShowAds(this)) {
            interstitialHelper = new InterstitialAdHelper(this, 0.7);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString("aid", AppUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent("Resume_Route_Planning",bundle);

    }
    @Override
    public void onPause() {
        super.onPause();
        // isFinishing limits the ad to leaving this screen, after navigate or back, and not to a
        // temporary pause.
        if (isFinishing() && interstitialHelper != null) {
            Log.d("BusRoutes","display Interstitial Ad-----");
            interstitialHelper.showInterstitial();
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ivDriving:
                travelMode = "driving";
                drivingIcon.setImageDrawable(carIconBlack);
                bicyclingIcon.setImageDrawable(bikeIconGrey);
                walkingIcon.setImageDrawable(walkIconGrey);

                break;
            case R.id.ivBicycling:
                travelMode = "bicycling";
                drivingIcon.setImageDrawable(carIconGrey);
                bicyclingIcon.setImageDrawable(bikeIconBlack);
                walkingIcon.setImageDrawable(walkIconGrey);

                break;
            case R.id.ivWalking:
                travelMode = "walking";
                drivingIcon.setImageDrawable(carIconGrey);
                bicyclingIcon.setImageDrawable(bikeIconGrey);
                walkingIcon.setImageDrawable(walkIconBlack);

                break;
            case R.id.btnNavigate:
                int markersSize = MyApplication.markers.size();
                StringBuilder sb = new StringBuilder(markersSize*25);
                boolean shouldAppendBar = false;
                // waypoints: every marker except the selected 'from' and 'to', and the first one when it is 'current position'
                for (int i = MyApplication.markers.get(0).getTitle().equals(getString(R.string.current_position)) ? 1 : 0; i < markersSize; i++) {
                    // Example: markers [current position, A, B, C] with from=0 and to=3. The loop
                    // starts at 1 and skips 3, which gives "latA,lngA|latB,lngB". shouldAppendBar
                    // puts a bar only between entries, never before the first one.
                    if ((i!=fromIndex)&&(i!=toIndex)) {
                        if (shouldAppendBar) sb.append("|");
                        MarkerBean bean = MyApplication.markers.get(i);
                        sb.append(coordFormat.format(bean.getLatitude()));
                        sb.append(",");
                        sb.append(coordFormat.format(bean.getLongitude()));
                        shouldAppendBar = true;
                    }
                }
                // The readable summary reuses the pass-by text, so it lists all non-current
                // markers, including the chosen endpoints.
                String desc = "From:"+fromName+", To:"+toName+", Passby:"+passbyNames+", Mode:"+travelMode;
                Intent intent = new Intent();
                intent.putExtra("com.obvarex.android.busroutes.navigationParams",
                        new String[]{travelMode, fromCoords, toCoords, sb.toString(),desc});
                // The caller checks result code 10 and the extra key to read the five-element
                // array.
                setResult(10,intent);
                finish();
                break;
        }
    }
    private void populateSpinners() {
        ArrayList<String> names= new ArrayList<>();
        for (MarkerBean bean:MyApplication.markers){
            names.add(bean.getTitle());
        }

        // Titles are added in list order, so a spinner position can index MyApplication.markers
        // directly in the listeners.
        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                names
        );
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromSpinner.setAdapter(spAdapter);
        toSpinner.setAdapter(spAdapter);
        // Set to -1 before each listener is attached, so the navigate button waits until both
        // listeners have run at least once.
        fromIndex =-1;
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("BusRoutes","spFrom selected: "+i);
                fromIndex =i;
                MarkerBean bean = MyApplication.markers.get(i);
                fromName=bean.getTitle();
                fromCoords=coordFormat.format(bean.getLatitude())+","
                        +coordFormat.format(bean.getLongitude());
                if (toIndex >=0){
                    navigateButton.setEnabled(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The default route runs from the first marker to the last one.
        fromSpinner.setSelection(0);
        toIndex =-1;
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("BusRoutes","spTo selected: "+i);
                toIndex =i;
                MarkerBean bean = MyApplication.markers.get(i);
                toName=bean.getTitle();
                toCoords=coordFormat.format(bean.getLatitude())+","
                        +coordFormat.format(bean.getLongitude());
                if (fromIndex >=0){
                    navigateButton.setEnabled(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        toSpinner.setSelection(names.size()-1);

    }
    /**
     * Joins the marker titles with ", " and leaves out a leading current-position entry. Example:
     * [current position, A, B] gives "A, B" after the trailing separator is cut.
     */
    private void updatePassbyText() {
        int markersSize = MyApplication.markers.size();
        StringBuilder sbNames = new StringBuilder(markersSize*30);
        int i=0;
        String hardCodedCurrentPosition = getString(R.string.current_position);
//        'current position' is always the first one if exists
        if (MyApplication.markers.get(0).getTitle().equals(hardCodedCurrentPosition)){
            i=1;    // skip the first one 'current position'
        }
        for (; i < markersSize; i++) {
            MarkerBean bean = MyApplication.markers.get(i);
            sbNames.append(bean.getTitle());
            sbNames.append(", ");
        }
        passbyNames = sbNames.substring(0,sbNames.length()-2);    //remove last comma
        TextView tv = findViewById(R.id.tvPassby);
        tv.setText(passbyNames);
    }
}
