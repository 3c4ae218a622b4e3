/*
 * Shows a form for naming, describing and typing a recorded route and returns the answers through
 * setResult. The route type is preselected from the average speed in the intent, and the name hint
 * is built from the route's begin time. Save returns code 1 with the fields as extras and stores
 * the auto-save preference; Back returns -1 and Discard returns -2, both without data.
 */
package com.obvarex.android.busroutes.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteTypeIconAdapter;

public class SaveRouteInfoActivity extends Activity {
	private Context activityContext;

	private CheckBox autoSaveCheckBox;
	private EditText routeNameInput;
	private EditText routeDescInput;
	private TextView routeTypeView;
	private Spinner routeTypeSpinner;
	private int routeTypeCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApplication.alwaysEnglish) {
			AppUtils.forceEnglish(this);
		}
		setContentView(R.layout.activity_save_route_name);

		Log.d("BusRoutes","SaveRouteName:onCreate---");

		// Kept so the Save listener can pass the activity as a Context, since this inside the
		// listener refers to the listener.
		activityContext = this;

		routeNameInput = (EditText) findViewById(R.id.etRouteName);
		routeDescInput = (EditText) findViewById(R.id.etRouteDesc);
		routeTypeView = (TextView) findViewById(R.id.tvRouteType);

		//for route type selection
		final String routeTypeNames [] = getResources().getStringArray(R.array.route_type_arrays);
		routeTypeSpinner = (Spinner) findViewById(R.id.spRouteType);
		routeTypeSpinner.setAdapter(new RouteTypeIconAdapter(this));
		routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public final void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
				// routeTypeCode is assigned only here, as the spinner position plus 10; position
				// 6, for example, gives 16.
				routeTypeCode = position+10;
				routeTypeView.setText(routeTypeNames[position]);
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//get average speed of the route
		Intent myIntent = getIntent();
		// A missing extra reads as 0 and falls into the first band below.
		float averageSpeed = myIntent.getFloatExtra("com.obvarex.android.busroutes.intentExtraName_routeSpeed", 0);
		Log.d("BusRoutes","averageSpeed="+averageSpeed);
		// The speed bands select spinner positions 0, 1, 6, 7, 9 and 11. For example, 20 is not
		// below 15 but is below 30, so position 6 is chosen. The label is set directly here, and
		// route_type_arrays must hold at least 12 names for position 11.
		if (averageSpeed < 6.0f){
			routeTypeSpinner.setSelection(0);
			routeTypeView.setText(routeTypeNames[0]);
		} else if (averageSpeed < 15.0f){
			routeTypeSpinner.setSelection(1);
			routeTypeView.setText(routeTypeNames[1]);
		} else if (averageSpeed < 30.0f){
			routeTypeSpinner.setSelection(6);
			routeTypeView.setText(routeTypeNames[6]);
		} else if (averageSpeed < 60.0f){
			routeTypeSpinner.setSelection(7);
			routeTypeView.setText(routeTypeNames[7]);
		} else if (averageSpeed < 150.0f){
			routeTypeSpinner.setSelection(9);
			routeTypeView.setText(routeTypeNames[9]);
		} else {
			routeTypeSpinner.setSelection(11);
			routeTypeView.setText(routeTypeNames[11]);
		}


		// use the route's begin time to form the hint name
		long t = myIntent.getLongExtra("com.obvarex.android.busroutes.intentExtraName_routeBegin",0);
		// With no begin time, t is 0 and the layout's own hint stays.
		if (t > 0){
			String prefix = getString(R.string.yesterday);
			String timeLabel = AppUtils.formatTimeLabel(t, 16, false, prefix );
			String proposedName = getString(R.string.routeNameBeginFrom) + " " + timeLabel;
			routeNameInput.setHint(proposedName);
		}

		autoSaveCheckBox = (CheckBox) findViewById(R.id.cbxAutoSaveNextTime);

		View button = findViewById(R.id.btnDiscard);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(-2, null);
				SaveRouteInfoActivity.this.finish();
			}
		});
		View button2 = findViewById(R.id.btnBack);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//exit without saving and without discarding
				setResult(-1, null);
				SaveRouteInfoActivity.this.finish();
			}
		});
		View button3 = findViewById(R.id.btnSave);
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The auto-save choice is written only when Save is pressed; Back and Discard
				// leave the stored preference unchanged.
				AppUtils.setDefaultPrefBoolean(activityContext, "pref_auto_save_route_when_stopped", autoSaveCheckBox.isChecked());
				Intent resultData = new Intent();
				Log.d("BusRoutes","route type4:"+AppUtils.sanitizeText(routeTypeView.getText().toString().trim()));
				// The name and description are trimmed before sanitizeText, and the type label
				// goes through the same steps for routeType2.
				String routName =AppUtils.sanitizeText(routeNameInput.getText().toString().trim());
				String routDesc = AppUtils.sanitizeText(routeDescInput.getText().toString().trim());

				resultData.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", routName);
				resultData.putExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc", routDesc);
				resultData.putExtra("com.obvarex.android.busroutes.intentExtraName_routeType1", routeTypeCode);
				resultData.putExtra("com.obvarex.android.busroutes.intentExtraName_routeType2",AppUtils.sanitizeText(routeTypeView.getText().toString().trim()));
				// shareChecked is always sent as false.
				resultData.putExtra("com.obvarex.android.busroutes.intentExtraName_shareChecked", false);
				SaveRouteInfoActivity.this.setResult(1, resultData);
				SaveRouteInfoActivity.this.finish();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus moves to the name field each time the activity resumes.
		routeNameInput.requestFocus();
	}

}
