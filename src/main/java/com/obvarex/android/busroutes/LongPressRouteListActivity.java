/*
 * Shows a dialog-style menu of actions for a route long-pressed in a list, for a marker's info
 * window, or for naming a new marker, and returns the user's choice to the caller as a result code
 * plus extras. The intent's action extra decides which option rows stay visible. Each row either
 * finishes at once with a code (share 5, follow 12, speed chart 6) or hides the other rows, opens
 * the content panel and sets the mode field. The confirm button then branches on mode to build the
 * result (delete 3, edit 4, navigate 7, export 8, adjust 9). The route-list action can also
 * trigger a row's click through the action_type extra at the end of onCreate, so every listener
 * must be registered before that block.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LongPressRouteListActivity extends FragmentActivity implements View.OnClickListener
{
    //layout elements
    private LinearLayout shareLayout, followLayout, editLayout, speedChartLayout, navigateLayout, deleteLayout,
            outputLayout, markerColorLayout, adjustLayout, navigationModeLayout, exportInfoLayout;
    private ImageView driveIcon, bikeIcon, walkIcon;
    private TextView editLabel, deleteLabel, outputLabel, adjustLabel, navigateLabel, hintLabel, shareHint1View, shareHint2View, routeTypeView;
    private EditText nameInput, routeNameInput, routeDescInput, speedThresholdInput, routeStartInput, routeEndInput;
    private LinearLayout contentLayout;
    private Button confirmButton;
    private CheckBox shareCheckBox;
    private Spinner routeTypeSpinner, arrowFrequencySpinner;

    //variables
    private long startTime, endTime;
    private Context context;
    private Resources resources;
    private FirebaseAnalytics analytics;
    /**
     * Chosen by a row handler and read by the confirm button; while it stays empty, confirm does
     * nothing.
     */
    private String mode = "";
    private InputMethodManager inputMethodManager;
    private String routeName;
    private String action;
    /**
     * Stays -1 until setMarkerColor runs, which only the marker paths call, so a route edit never
     * sends a color.
     */
    private int markerColorId=-1;
    private String[] routeTypeNames;
    /**
     * Spinner position plus 10, set by the route type spinner's listener; 0 until that listener
     * first fires.
     */
    private int routeType;
    /**
     * Holds the spinner position, not a frequency value, and -1 when the spinner reports no
     * selection.
     */
    private int arrowFrequency=-1;
    private String nickname;
    private String navigationMode; //navigationMode: driving, walking, or bicycling

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the forced locale already
        // applied.
        if (MyApplication.alwaysEnglish) AppUtils.forceEnglish(LongPressRouteListActivity.this);
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_longpress_routelist);
        Log.d("BusRoutes","LongPressRouteList:onCreate---");
        context=this;
        resources =getResources();
        final Intent intent=getIntent();

        analytics=FirebaseAnalytics.getInstance(this);
        inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        action=intent.getStringExtra("com.obvarex.android.busroutes.intentExtraName_action");
        // Missing extras become empty strings, so the later equals checks and routeName.length()
        // never meet null.
        if(action==null) action="";
        routeName=intent.getStringExtra("com.obvarex.android.busroutes.intentExtraName_routeName");
        if(routeName==null) routeName="";

        //layout elements
        shareLayout=findViewById(R.id.llShare);
        // The follow and adjust rows start hidden, but the action_type block can still run their
        // handlers through performClick, which ignores visibility.
        followLayout=findViewById(R.id.llFollow); followLayout.setVisibility(View.GONE);
        editLayout=findViewById(R.id.llEdit);
        speedChartLayout=findViewById(R.id.llSpeedChart);
        outputLayout=findViewById(R.id.llOutput);
        deleteLayout=findViewById(R.id.llDelete);
        markerColorLayout=findViewById(R.id.llMarkerColor);
        adjustLayout=findViewById(R.id.llAdjust); adjustLayout.setVisibility(View.GONE);
        navigateLayout=findViewById(R.id.llNavigate);
        navigationModeLayout=findViewById(R.id.llNavigationMode);
        driveIcon=findViewById(R.id.ivDrive);
        bikeIcon=findViewById(R.id.ivBike);
        walkIcon=findViewById(R.id.ivWalk);
        outputLabel=findViewById(R.id.tvOutput);
        deleteLabel=findViewById(R.id.tvDelete);
        editLabel=findViewById(R.id.tvEdit);
        navigateLabel=findViewById(R.id.tvNavigate);
        contentLayout=findViewById(R.id.llContent);
        hintLabel=findViewById(R.id.tvHint);
        nameInput=findViewById(R.id.etName);
        confirmButton=findViewById(R.id.btnConfirm);
        shareCheckBox=findViewById(R.id.cbxShare);
        shareHint1View=findViewById(R.id.tvInAppShareHint1);
        shareHint2View=findViewById(R.id.tvInAppShareHint2);
        adjustLabel= findViewById(R.id.tvAdjust);

        exportInfoLayout=findViewById(R.id.llExportInfo);
        routeNameInput=findViewById(R.id.etRouteName);
        routeDescInput=findViewById(R.id.etRouteDesc);
        routeTypeView=findViewById(R.id.tvRouteType);
        routeStartInput=findViewById(R.id.etRouteStart);
        routeEndInput=findViewById(R.id.etRouteEnd);
        // Both time fields are handled by this activity's onClick, which opens a date-time picker
        // for each one.
        routeStartInput.setOnClickListener(this);
        routeEndInput.setOnClickListener(this);

        //route type
        routeTypeNames=getResources().getStringArray(R.array.route_type_arrays);
        routeTypeSpinner=findViewById(R.id.spRouteType);
        routeTypeSpinner.setAdapter(new RouteTypeIconAdapter(this));
        routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adv, View v, int i, long id) {
                String st="route type selected---";
                Log.d("BusRoutes",st);
                // Stored type = position + 10, so position 0 gives 10 and position 3 gives 13; the
                // edit handler reverses this with rt - 10.
                routeType=i+10;
                routeTypeView.setText(routeTypeNames[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        //speed threshold
        speedThresholdInput=findViewById(R.id.etSpeedThreshold);

        //arrow frequency
        arrowFrequencySpinner=findViewById(R.id.spArrowFrequency);
        String[] items=getResources().getStringArray(R.array.arrow_display_frequency_arrays);
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowFrequencySpinner.setAdapter(adapter);
        arrowFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adv, View v, int i, long id) {
                arrowFrequency = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {arrowFrequency = -1;}
        });
        // Sets the field directly as well as the spinner, so it already holds 3 before the
        // spinner's listener first reports.
        arrowFrequency=3;
        arrowFrequencySpinner.setSelection(arrowFrequency);

        // Start with only the option rows showing; a row handler opens the content panel when the
        // user picks an action.
        contentLayout.setVisibility(View.GONE);
        findViewById(R.id.tvNavigationHint).setVisibility(View.GONE);
        shareCheckBox.setVisibility(View.GONE);
        shareHint1View.setVisibility(View.GONE);
        shareHint2View.setVisibility(View.GONE);
        exportInfoLayout.setVisibility(View.GONE);
        hintLabel.setText(routeName);
        nameInput.setText(routeName);
        nickname=AppUtils.getDefaultPrefString(this, "pref_nickname_by_aid", "");

        //show the second share hint only while sharing is checked
        shareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean b) {
                shareHint2View.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //analytics event
                Bundle bundle=new Bundle();
                // Each analytics event records the device id and the current time in milliseconds.
                bundle.putString("aid",AppUtils.getDeviceId(context));
                bundle.putLong("time",System.currentTimeMillis());
                analytics.logEvent("Route_Delete",bundle);

                // Colors the chosen row's underline and label in the title color to mark it as the
                // active action.
                findViewById(R.id.lineDelete).setBackgroundResource(R.color.dialog_title_color);
                deleteLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));

                // The confirmation text names a route or a marker depending on where the dialog
                // came from; any other action keeps the label as it is.
                if ("action_longpress_routelist".equals(action)) {
                    deleteLabel.setText(R.string.deleteRouteHint);
                } else if("action_click_infowindow".equals(action)){
                    deleteLabel.setText(R.string.deleteMarkerHint);
                }
                shareLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
                navigationModeLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                // Delete needs no text input, so only the hint and the confirm button stay in the
                // panel.
                nameInput.setVisibility(View.GONE);
                confirmButton.setText(R.string.delete);
                mode="delete";
            }
        });

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //analytics event
                Bundle bundle=new Bundle();
                bundle.putString("aid",AppUtils.getDeviceId(context));
                bundle.putLong("time",System.currentTimeMillis());
                analytics.logEvent("Route_Edit",bundle);

                findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
                editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));

                deleteLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
                navigationModeLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                hintLabel.setVisibility(View.GONE);

                // Route edits use the route info table, and marker edits use the single name field
                // with the color picker.
                if("action_longpress_routelist".equals(action)) {
                    mode="editRoute";
                    nameInput.setVisibility(View.GONE);
                    findViewById(R.id.tlRouteInfo).setVisibility(View.VISIBLE);
                    // Requires MyApplication.selectedRoute to be set before the edit runs; the
                    // route's values prefill the form.
                    String routeDesc=MyApplication.selectedRoute.getRouteDesc();
                    int rt=MyApplication.selectedRoute.getRouteType();
                    routeName=MyApplication.selectedRoute.getRouteName();//routeName now holds the selected route's name

                    String rtName="";
                    // The label index is rt - 10, so a stored type below 10, or beyond the array,
                    // leaves the label empty; for example rt = 12 gives routeTypeNames[2].
                    if(rt-10>=0 && rt-10<routeTypeNames.length)
                        rtName=routeTypeNames[rt-10];
                    // Maps a stored type to a spinner position: values outside 0 to length+9
                    // become 0, 1 becomes 6, 2–5 become 8–11, 10 and above drop by 10, and 0 and
                    // 6–9 stay as they are. For example rt = 3 gives position 9 and rt = 14 gives
                    // position 4.
                    int rtRev=(rt>=0 && rt<routeTypeNames.length+10)?rt:0;//make sure not out of range
                    if(rtRev==1)
                        rtRev=6;
                    else if(rtRev>=2 && rtRev<=5)
                        rtRev+=6;
                    else if(rtRev>=10)
                        rtRev-=10;

                    // Once the spinner reports this position, its listener sets routeType to
                    // position + 10 and replaces the label, so rt = 3 comes back as 19 unless the
                    // user picks another type.
                    routeTypeSpinner.setSelection (rtRev);

                    routeNameInput.setText(routeName);
                    routeNameInput.requestFocus();
                    routeDescInput.setText(routeDesc);
                    routeTypeView.setText(rtName);
                    // Keeping the times in fields lets the pickers start from them and lets
                    // confirm check that the start is earlier than the end.
                    startTime=MyApplication.selectedRoute.getStartTime();
                    endTime=MyApplication.selectedRoute.getEndTime();
                    routeStartInput.setText(AppUtils.formatTimestamp(startTime,19));
                    routeEndInput.setText(AppUtils.formatTimestamp(endTime,19));

                    Log.d("BusRoutes","route info set...");
                }
                else if ("action_click_infowindow".equals(action)) {
                    mode="editMarker";
                    nameInput.setVisibility(View.VISIBLE);
                    nameInput.requestFocus();
                    // Puts the cursor after the prefilled name so typing appends to it.
                    if(routeName.length()>0)
                        nameInput.setSelection(routeName.length());
                    findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);//show marker color selector
                    // Defaults to 0 when the extra is missing, which highlights the first circle.
                    int mcid=getIntent().getIntExtra("com.obvarex.android.busroutes.intentExtraName_markerColorId", 0);
                    setMarkerColor(mcid);
                }
                confirmButton.setText(R.string.save);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share needs no input in this dialog; the caller acts on result code 5.
                setResult(5);
                finish();
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Own routes follow at once. Shared routes need a feature permission, which is
                // used up here; without one, RewardActivity opens and this dialog stays open.
                if(intent.getBooleanExtra("com.obvarex.android.busroutes.isMyOwnRoute",false)){
                    setResult(12);//follow own route
                    finish();
                }
                else if(!AppUtils.hasFeaturePermission(context)) {
                    startActivity(new Intent(context,RewardActivity.class));
                }
                else {
                    AppUtils.consumeFeaturePermission(context);//follow shared route
                    setResult(12);
                    finish();
                }
            }
        });

        speedChartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(6);
                finish();
            }
        });

        outputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check feature permission
                if(!AppUtils.hasFeaturePermission(context)) {
                    startActivity(new Intent(context,RewardActivity.class));
                    return;
                }

                findViewById(R.id.lineOutput).setBackgroundResource(R.color.dialog_title_color);

                outputLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));

                shareLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
                navigationModeLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                exportInfoLayout.setVisibility(View.VISIBLE);
                nameInput.setVisibility(View.GONE);
                hintLabel.setVisibility(View.GONE);

                confirmButton.setText(R.string.export);
                mode="export";

                //provide default settings
                String exportType=AppUtils.getPrefString(context,"pref_export_type","GPX");
                // Any saved type other than GPX or KML selects KMZ, and any destination other than
                // PHONE selects Google Drive.
                if(exportType.equals("GPX"))    ((RadioButton)findViewById(R.id.rbGpx)).setChecked(true);
                else if(exportType.equals("KML")) ((RadioButton)findViewById(R.id.rbKml)).setChecked(true);
                else ((RadioButton)findViewById(R.id.rbKmz)).setChecked(true);

                String exportTo=AppUtils.getPrefString(context,"pref_export_to","PHONE");
                if(exportTo.equals("PHONE"))    ((RadioButton)findViewById(R.id.rbPhone)).setChecked(true);
                else ((RadioButton)findViewById(R.id.rbGoogleDrive)).setChecked(true);
            }
        });

        navigateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.lineNavigate).setBackgroundResource(R.color.dialog_title_color);
                navigateLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));

                deleteLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                hintLabel.setVisibility(View.GONE);
                nameInput.setVisibility(View.GONE);

                confirmButton.setText(R.string.confirm);
                mode="navigate";

                // Runs onClick for the drive icon, which sets navigationMode to "driving" and
                // highlights the car; without it, confirming before tapping an icon would send a
                // null mode.
                driveIcon.performClick();//this will set the default navigationMode=driving
            }
        });

        adjustLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //analytics event
                Bundle bundle=new Bundle();
                bundle.putString("aid",AppUtils.getDeviceId(context));
                bundle.putLong("time",System.currentTimeMillis());
                analytics.logEvent("Route_Adjust",bundle);

                findViewById(R.id.lineAdjust).setBackgroundResource(R.color.dialog_title_color);
                adjustLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));

                editLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
                navigationModeLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                hintLabel.setVisibility(View.GONE);
                nameInput.setVisibility(View.GONE);

                findViewById(R.id.llAdjust2).setVisibility(View.VISIBLE);

                // The arrow settings below apply to the selected route, so the dialog closes when
                // there is none.
                if (MyApplication.selectedRoute == null) finish();

                // Looks for the first entry equal to 0 in this integer array and falls back to
                // position 3. The position found is applied to the spinner whose entries come from
                // arrow_display_frequency_arrays, so the two arrays are read position by position.
                int[] afVals=getResources().getIntArray(R.array.arrow_display_frequency2_arrays);

                //preselect the frequency entry whose value is 0, else the fourth entry
                int afIndex=3;
                for (int i=0; i<afVals.length; i++) {
                    if (afVals[i] == 0) {
                        afIndex=i;
                        break;
                    }
                }
                arrowFrequencySpinner.setSelection(afIndex);
                // A blank threshold is sent as 0 on confirm, because the parse there fails.
                speedThresholdInput.setText("");

                confirmButton.setText(R.string.confirm);
                mode="adjust";
            }
        });

        findViewById(R.id.ivDrive).setOnClickListener(this);
        findViewById(R.id.ivBike).setOnClickListener(this);
        findViewById(R.id.ivWalk).setOnClickListener(this);

        findViewById( R.id.btnCancel ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById( R.id.btnConfirm ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any mode that matches no branch, such as "share" or the empty start value,
                // leaves the dialog open.
                if("delete".equals(mode)) {
                    setResult(3);
                    finish();
                }
                else if("editRoute".equals(mode)){
                    // Equal or reversed times are rejected with a toast and the dialog stays open
                    // so they can be corrected.
                    if(startTime>=endTime){
                        ToastUtils.showToastWithDuration(context,R.string.error_date_time,Toast.LENGTH_SHORT);
                    }
                    else{
                        Intent data=new Intent();
                        // Both text fields pass through AppUtils.sanitizeText before they are
                        // returned; the times and the type go back unchanged.
                        data.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", AppUtils.sanitizeText(routeNameInput.getText().toString()));
                        data.putExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc", AppUtils.sanitizeText(routeDescInput.getText().toString()));
                        data.putExtra("com.obvarex.android.busroutes.intentExtraName_routeBegin", startTime);
                        data.putExtra("com.obvarex.android.busroutes.intentExtraName_routeEnd", endTime);
                        data.putExtra("com.obvarex.android.busroutes.intentExtraName_routeType1", routeType);
                        setResult(4, data);
                        finish();
                    }
                }
                else if("newMarkerName".equals(mode) ||
                        "editMarker".equals(mode)){
                    Intent data=new Intent();
                    data.putExtra("com.obvarex.android.busroutes.intentExtraName_markerName", AppUtils.sanitizeText(nameInput.getText().toString()));
                    // Both marker paths return the same code 4 as the route edit; the caller can
                    // tell them apart by which extras are present.
                    data.putExtra("com.obvarex.android.busroutes.intentExtraName_markerColorId", markerColorId);
                    setResult(4, data);
                    finish();
                }
                else if ("navigate".equals(mode)) {
                    Intent data=new Intent();
                    data.putExtra("com.obvarex.android.busroutes.navigationMode",navigationMode);
                    setResult(7,data);
                    finish();
                }
                else if("share".equals(mode)){
                    //nothing to confirm for share
                }
                else if("export".equals(mode)){
                    String exportTo,exportType;
                    // KML is the fallback, used when neither the GPX nor the KMZ button is
                    // checked.
                    exportType="KML";
                    if(((RadioButton)findViewById(R.id.rbGpx)).isChecked()) exportType="GPX";
                    else if(((RadioButton)findViewById(R.id.rbKmz)).isChecked()) exportType="KMZ";
                    exportTo="PHONE";
                    if(((RadioButton)findViewById(R.id.rbGoogleDrive)).isChecked()) exportTo="GOOGLEDRIVE";

                    //remember the chosen settings
                    AppUtils.setPrefString(context,"pref_export_type",exportType);
                    AppUtils.setPrefString(context,"pref_export_to",exportTo);

                    //use up the feature permission
                    AppUtils.consumeFeaturePermission(context);

                    Intent data=new Intent();
                    data.putExtra("com.obvarex.android.busroutes.exportType",exportType);
                    data.putExtra("com.obvarex.android.busroutes.exportTo",exportTo);
                    setResult(8,data);
                    finish();
                }else if("adjust".equals(mode)) {
                    // Any text that is not an integer, including empty input, yields 0; "15"
                    // yields 15.
                    int speedThreshold=0;
                    try{
                        speedThreshold=Integer.parseInt(speedThresholdInput.getText().toString());
                    }catch(Exception e){
                        //keep 0 when the input is not a number
                    }

                    Intent data=new Intent();
                    data.putExtra("com.obvarex.android.busroutes.speedThreshold",speedThreshold);
                    // Sends the spinner position, which is -1 if the spinner reported nothing
                    // selected.
                    data.putExtra("com.obvarex.android.busroutes.arrowFrequency",arrowFrequency);
                    setResult(9,data);
                    finish();
                }
            }
        });

        //run action
        if("action_longpress_routelist".equals(action)) {
            // Navigation is offered only from a marker's info window, never from the route list.
            navigateLayout.setVisibility(View.GONE);
            String action_type = intent.getStringExtra("com.obvarex.android.busroutes.intentExtraName_action_type");
            if("share".equals(action_type)){
                shareLayout.performClick();
            }else if("follow".equals(action_type)){
                followLayout.performClick();
            }else if("edit".equals(action_type)){
                editLayout.performClick();
            }else if("delete".equals(action_type)){
                deleteLayout.performClick();
            }else if("export".equals (action_type)){
                outputLayout.performClick();
            }else if("adjust".equals (action_type)){
                adjustLayout.performClick();
            }else if("shareAndDelete".equals(action_type)){
                // Leaves only share and delete visible (follow already starts hidden).
                followLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
            }else if("shareAndFollowAndDelete".equals(action_type)){
                // Leaves share, follow and delete visible; follow becomes visible only if the
                // layout or other code shows it.
                editLayout.setVisibility(View.GONE);
                adjustLayout.setVisibility(View.GONE);
                speedChartLayout.setVisibility(View.GONE);
                outputLayout.setVisibility(View.GONE);
                navigateLayout.setVisibility(View.GONE);
            }
        }else if("action_click_infowindow".equals(action)){
            // A marker offers only edit, navigate and delete, and its edit label is set to the
            // plain "edit" text.
            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            editLabel.setText(R.string.edit);
        }else if("action_new_markername".equals(action)){
            // Naming a new marker skips the menu and opens the name panel at once, with an empty
            // field and the default name shown as a hint.
            findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
            editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
            editLabel.setText(R.string.marker_name);
            nameInput.setText("");
            nameInput.setHint(routeName);
            findViewById(R.id.tvNavigationHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);//show marker color selector
            // Color index 0 is preselected, so markerColorId is 0 unless the user picks another
            // circle.
            setMarkerColor(0);

            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            navigateLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            navigationModeLayout.setVisibility(View.GONE);//hide the navigation mode layout
            hintLabel.setVisibility(View.GONE);
            confirmButton.setText(R.string.save);
            mode="newMarkerName";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the new-marker path opens the keyboard: focus is requested now, and the toggle runs
        // 300 ms later on a Timer thread.
        if ("action_new_markername".equals(action)) {
            nameInput.requestFocus();//show the soft keyboard shortly after
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 300);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.etRouteStart:
                // The picker opens at the current start time and, once a date is set, updates both
                // the field used on confirm and the shown text.
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                startTime=date.getTime();
                                routeStartInput.setText(AppUtils.formatTimestamp(startTime,19));
                            }
                        })
                        .setInitialDate(new Date(startTime))
                        .build()
                        .show();
                break;
            case R.id.etRouteEnd:
                // Works the same way for the end time; the start-before-end check happens only on
                // confirm, not here.
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                endTime=date.getTime();
                                routeEndInput.setText(AppUtils.formatTimestamp(endTime,19));
                            }
                        })
                        .setInitialDate(new Date(endTime))
                        .build()
                        .show();
                break;
            case R.id.ivDrive:
                // The chosen mode's icon turns black and the other two turn grey, so exactly one
                // looks selected.
                navigationMode = "driving";
                driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_black_24dp));
                bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
                walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
                break;
            case R.id.ivBike:
                navigationMode = "bicycling";
                driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
                bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_black_24dp));
                walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
                break;
            case R.id.ivWalk:
                navigationMode = "walking";
                driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
                bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
                walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_black_24dp));
                break;
            default:
                break;
        }
    }

    private float[] markerHues={210,240,180,120,300,30,0,330,270,60};
    private float[] markerHueTable={210,240,180,120,300,30,0,330,270,60};

    /**
     * Rebuilds the row of five color circles with the circle at colorIndex in its "2" variant and
     * records the index in markerColorId. An index outside 0–4 is still recorded but highlights no
     * circle. Tapping a circle calls this again with that circle's index, and tapping the one
     * already selected does nothing.
     */
    private void setMarkerColor(int colorIndex) {
        // One LayoutParams instance, centered with weight 1, is shared by all five circles so they
        // spread evenly across the row.
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity= Gravity.CENTER;
        layoutParams.weight=1f;

        markerColorId=colorIndex;
        // Clearing first stops repeated calls from stacking extra rows of circles.
        markerColorLayout.removeAllViews();
        int drawableId=R.drawable.red_circle;
        for(int i=0;i<5;++i){
            ImageView iv=new ImageView(context);
            iv.setLayoutParams(layoutParams);
            switch(i){
                case 0:
                    drawableId=(colorIndex==0)?R.drawable.red_circle2:R.drawable.red_circle;
                    break;
                case 1:
                    drawableId=(1==colorIndex)?R.drawable.green_circle2:R.drawable.green_circle;
                    break;
                case 2:
                    drawableId=(2==colorIndex)?R.drawable.blue_circle2:R.drawable.blue_circle;
                    break;
                case 3:
                    drawableId=(3==colorIndex)?R.drawable.redblue_circle2:R.drawable.redblue_circle;
                    break;
                case 4:
                    drawableId=(4==colorIndex)?R.drawable.greenblue_circle2:R.drawable.greenblue_circle;
                    break;
            }
            iv.setImageResource(drawableId);
            markerColorLayout.addView(iv);
            // The listener needs a final copy of the loop index to know which circle it belongs
            // to.
            final int capturedIndex=i;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(capturedIndex!=markerColorId)
                        setMarkerColor(capturedIndex);
                }
            });
        }
    }
}
