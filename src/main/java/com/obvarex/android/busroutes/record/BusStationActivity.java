/*
 * Collects one bus stop's passenger counts and returns them to the calling activity; at the
 * starting stop it also collects the route, driver and plate. onCreate reads the station type
 * extra into stationType, hides the rows that type does not use and focuses the first count field
 * it uses. On confirm, onClick builds the count and description arrays for that type, checks the
 * driver name, then finishes with the result extras.
 */
package com.obvarex.android.busroutes.record;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.ToastUtils;

/**
 * 活动：站点信息录入。始发站录入上行数及线路、司机、车牌；中间站录入上、下行数；终点站录入下行数。
 * 传入：intent extra whichStation = STATION_STARTING / STATION_INTERMEDIATE / STATION_TERMINAL
 * 传出：结果intent extra upDownNumber=int[2]，busRouteDesc=String[3]（线路、司机、车牌），stationDesc=站点描述
 */
public class BusStationActivity extends FragmentActivity implements View.OnClickListener{

	private TextView hintView;
	private EditText upNumberInput;
	private EditText downNumberInput;
	private EditText descInput;
	/**
	 * Set in onCreate and read again in onClick. Any value other than the three known strings
	 * leaves every row visible, and confirm then returns counts {0, 0} and three null
	 * descriptions.
	 */
	private String stationType;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_bus_station);

		hintView=(TextView)findViewById(R.id.tvStationHint);
		descInput=(EditText)findViewById(R.id.etDesc1);	
		upNumberInput=(EditText)findViewById(R.id.etUp);
		downNumberInput=(EditText)findViewById(R.id.etDown);	
		
		EditText etDriver=(EditText)findViewById(R.id.etDriverName);	
		// Prefills the name saved by the last confirmed starting stop, or leaves it empty the
		// first time.
		etDriver.setText(AppUtils.getDefaultPrefString(this, "pref_nickname_by_aid", ""));
		
		Intent intent=getIntent();
	    stationType = intent.getStringExtra("com.obvarex.android.busroutes.whichStation");
	    if(stationType.equals("STATION_STARTING")){
	    	hintView.setText(R.string.starting_station);
	    	findViewById(R.id.llDown).setVisibility(View.GONE);	 
	    	upNumberInput.requestFocus();
	    }else if(stationType.equals("STATION_INTERMEDIATE")){
	    	hintView.setText(R.string.intermediate_station);
	    	findViewById(R.id.llRouteDesc).setVisibility(View.GONE);
	    	downNumberInput.requestFocus();
	    }else if(stationType.equals("STATION_TERMINAL")){
	    	hintView.setText(R.string.terminal_station);
	    	findViewById(R.id.llUp).setVisibility(View.GONE);
	    	findViewById(R.id.llRouteDesc).setVisibility(View.GONE);
	    	downNumberInput.requestFocus();		    	
	    }
	    
	    // Keeps the soft keyboard open so the focused count field can be typed into at once.
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	    findViewById(R.id.btnCancel).setOnClickListener(this);
	    findViewById(R.id.btnConfirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){

		case R.id.btnConfirm:

			int[] upDownNumber=new int[2];
			String[] busRouteDesc=new String[3];

			// Index 0 holds the up count and index 1 the down count. The field this type does not
			// collect is set to -1, unlike a blank field, which the getters turn into 0.
			if(stationType.equals("STATION_STARTING")){
				upDownNumber[0]=getUpNumber();				
				upDownNumber[1]=-1;						

				String etRouteName=AppUtils.sanitizeText(((EditText)findViewById(R.id.etRouteName)).getText().toString());
				String etDriverName=AppUtils.sanitizeText(((EditText)findViewById(R.id.etDriverName)).getText().toString());
				String etBusLicense=AppUtils.sanitizeText(((EditText)findViewById(R.id.etBusLicense)).getText().toString());
				busRouteDesc[0]= etRouteName;	
				busRouteDesc[1]= etDriverName;					
				busRouteDesc[2]= etBusLicense;					

			}else if(stationType.equals("STATION_INTERMEDIATE")){
				upDownNumber[0]=getUpNumber();	
				upDownNumber[1]=getDownNumber();
				busRouteDesc[0]="";
				busRouteDesc[1]="";					
				busRouteDesc[2]="";	
			}else if(stationType.equals("STATION_TERMINAL")){
				upDownNumber[0]=-1;	
				upDownNumber[1]=getDownNumber();
				busRouteDesc[0]="";
				busRouteDesc[1]="";					
				busRouteDesc[2]="";
			}
			
			if(stationType.equals("STATION_STARTING")){
				// Only the starting stop needs a driver name. If the name is empty after
				// sanitizing, the screen stays open with a hint and no result is sent.
				if(busRouteDesc[1].equals("")){
					((EditText)findViewById(R.id.etDriverName)).setSelection(0);
					ToastUtils.showToastWithDuration(this, R.string.hint_input_driver_name, Toast.LENGTH_SHORT);
					return;
				}else{
					// 记住司机名，下次自动填入
					AppUtils.setDefaultPrefString(this, "pref_nickname_by_aid", busRouteDesc[1]);
				}
			}			
			
			Intent i = new Intent();
			i.putExtra("com.obvarex.android.busroutes.upDownNumber", upDownNumber);
			i.putExtra("com.obvarex.android.busroutes.busRouteDesc", busRouteDesc);
			i.putExtra("com.obvarex.android.busroutes.stationDesc", AppUtils.sanitizeText(descInput.getText().toString()));
			// The result code is 2, not RESULT_OK, which is -1.
			setResult(2, i);
			finish();	
			break;
		// Cancel returns RESULT_CANCELED with no extras, so the caller gets no counts.
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

	}

	/**
	 * Trims the up field and parses it. Blank text, non-numeric text, or a value outside int range
	 * (for example "12a" or "99999999999") gives 0. A signed value such as "-3" is returned
	 * unchanged as -3.
	 */
	private int getUpNumber(){
		int ret=0;
		String buf= upNumberInput.getText().toString().trim();
		if("".equals(buf)){

		}else{
			int q=0;
			try {
				q=Integer.parseInt(buf);
				ret=q;
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}
	/**
	 * Reads the down field using the same rules as getUpNumber.
	 */
	private int getDownNumber(){
		int ret=0;
		String buf= downNumberInput.getText().toString().trim();
		if("".equals(buf)){

		}else{
			int q=0;
			try {
				q=Integer.parseInt(buf);
				ret=q;
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}

	
}
