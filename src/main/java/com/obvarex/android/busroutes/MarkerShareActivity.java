/*
 * Shares the markers held in MyApplication.markers with a chosen group by posting them as JSON to
 * the route service. onCreate shows the marker titles, opens the database and fills a spinner with
 * groups; picking a group stores its id and enables the share button. Sharing needs a nickname
 * (saved to preferences the first time), a selected group and a network connection, and then
 * enqueues an OkHttp call with a ShareCallback built on shareRequester, whose handler field is
 * this activity's ActivityHandler. That handler turns codes 93, 198 and 199 into progress and
 * snackbar updates. The group button opens GroupActivity, and the spinner is reloaded when that
 * activity returns.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.alibaba.fastjson.JSON;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.group.GroupActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Deprecation warnings are suppressed for Resources.getColor(int), which supplies the status bar
 * color.
 */
@SuppressWarnings("deprecation")
public class MarkerShareActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Spinner positions index straight into this list, so it must stay in the same order as the
	 * names given to the adapter.
	 */
	private ArrayList<GroupBean> groups;

	private Context context;
	private ConnectivityManager connectivityManager;
	private String aid;
	private String nickname;
	private BusRouteDatabase groupManager;
	private Spinner groupSpinner;
	private Button groupButton, shareButton;
	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * -1 means no group is chosen yet; the share click refuses any negative value.
	 */
	private long selectedGroupId = -1;
    private RouteService shareRequester;
    private InterstitialAdHelper interstitialAd;
    private FirebaseAnalytics analytics;


    /**
     * Created with no looper argument while the activity is constructed on the main thread, so its
     * messages run on the UI thread, where views can be touched.
     */
    private final Handler handler = new ActivityHandler(this);


	/**
	 * The handler is static and refers to the activity only through a weak reference, so pending
	 * messages do not keep a closed activity in memory; once the activity is collected, a message
	 * is logged and dropped.
	 */
	static final class ActivityHandler extends Handler {
		private final WeakReference activityRef;

		public ActivityHandler(MarkerShareActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			MarkerShareActivity activity = (MarkerShareActivity)activityRef.get();
			if(activity == null) {
				Log.e("BusRoutes", "MarkerShare: WeakReference is GCed====");
				return;
			}

			switch (msg.what) {
				// The bar switches from indeterminate to full. An error code of 0 counts as
				// success and puts the record count into the formatted hint; otherwise the server
				// message is shown.
				case 93: // Share markers callback
					activity.progressBar.setIndeterminate(false);
					activity.progressBar.setMax(100);
					activity.progressBar.setProgress(100);
					ResponseBean response = (ResponseBean)msg.obj;
					if(response.getErrorCode() == 0) {
						Log.d("BusRoutes", "Succeed to Share markers:" + response.getRecordsNumber());
						activity.showSnackbar(activity.getString(R.string.hint_markers_shared, response.getRecordsNumber()));
					} else {
						Log.e("BusRoutes", "Share markers Error:" + response.getMessage());
						activity.showSnackbar("Error of share markers:" + response.getMessage());
					}
					break;
				// On both failure codes the share button is enabled again and the progress bar
				// hidden, so the user can retry without picking the group again.
				case 198:// error when parsing response
					activity.showSnackbar(activity.getString(R.string.error_parsing_response));
					activity.shareButton.setEnabled(true);
					activity.progressBar.setVisibility(View.GONE);
					break;
				case 199:// upload failed
					activity.showSnackbar("Uploading failed. Please connect to Internet");
					activity.shareButton.setEnabled(true);
					activity.progressBar.setVisibility(View.GONE);
					break;

				default:
					Log.v("BusRoutes", "Unhandled message: " + msg.what);
					break;
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(MyApplication.alwaysEnglish) {
			AppUtils.forceEnglish(this);
		}
		
		setContentView(R.layout.activity_marker_share);

		Log.d("BusRoutes", "MarkerShareActivity onCreate()---");
		
		// A status bar color takes effect only when the translucent-status flag is cleared and the
		// window is allowed to draw system bar backgrounds.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		context = this;
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		//Initialise the statistics tracker
        analytics = FirebaseAnalytics.getInstance(this);

		groupManager = new BusRouteDatabase(this);
		// The database is opened here and closed through the static BusRouteDatabase.close in
		// onDestroy.
		groupManager.open();
		
		aid = AppUtils.getDeviceId(this);
		
		// A stored, non-blank nickname hides the name field, and the share click reuses it without
		// asking again.
		nickname = AppUtils.getDefaultPrefString(this, "pref_nickname_by_aid", "").trim();
		if(nickname.length() > 0) findViewById(R.id.tlMyName).setVisibility(View.GONE);
        shareRequester = new RouteService(context);
        // The service's handler is pointed at this activity's handler, and the ShareCallback
        // created on each share is built around this same service.
        shareRequester.handler = handler;

		groupSpinner = (Spinner)findViewById(R.id.spGroup);

		groupButton = (Button)findViewById(R.id.btnGroup);
		shareButton = (Button)findViewById(R.id.btnShare);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressText = (TextView)findViewById(R.id.tvProgress);

		groupButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		// Sharing stays disabled until the spinner listener records a group.
		shareButton.setEnabled(false);
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		
		//Load selected markers
		int size = MyApplication.markers.size();
		// Assumes at least one marker: titles are joined with ", " and the last two characters are
		// cut, so titles A and B give "A, B, ", which becomes "A, B"; the capacity is only an
		// initial guess.
		StringBuilder sb = new StringBuilder(50 * size);
		for(int i=0; i < size; i++) {
			sb.append(MyApplication.markers.get(i).getTitle()).append(", ");
		}
		String names = sb.toString();
		((TextView) findViewById(R.id.tvMarkerNames)).setText(names.substring(0,names.length()-2));
		
		loadGroups();
		
		// The helper is created only when AppUtils.shouldShowAds allows it, so onPause checks it
		// for null.
		interstitialAd = null;
        if(AppUtils.shouldShowAds(this)) {
            interstitialAd = new InterstitialAdHelper(this, 0.35);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// isFinishing is true only when the activity is closing for good, so the interstitial
		// appears on leaving the screen and not on every pause.
		if(isFinishing() && interstitialAd != null) {
            Log.d("BusRoutes", "display Interstitial Ad-----");
            interstitialAd.showInterstitial();
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("BusRoutes", "MarkerShare:onStop---");
		handler.removeMessages(82);
		handler.removeMessages(85);
	}

	@Override
	public void onDestroy() {
		// BusRouteDatabase.close is static, and the null check ties it to the open call made in
		// onCreate.
		if (groupManager != null) {
			BusRouteDatabase.close();
		}
		super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	if(item.getItemId() == android.R.id.home) {
    		Log.d("BusRoutes" , "MarkerShare:home pressed---");
    		finish();
    	}
    	
    	return  super.onOptionsItemSelected(item);
    }
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGroup:

			Intent intent = new Intent(this, GroupActivity.class);
			// Request code 193 is matched in onActivityResult so the group list can be refreshed
			// when GroupActivity returns.
			startActivityForResult(intent, 193);

			break;

		case R.id.btnShare:

			// nameValid becomes false only when no nickname is stored and the typed name is blank
			// after trimming; a typed name is saved so later visits hide the field.
			boolean nameValid = true;
			if(nickname.length() > 0) {
			} else {
				String name = ((TextInputEditText) findViewById(R.id.tetMyName)).getText()
						.toString().trim();
				if (name.length() > 0) {
					nickname = name;
					AppUtils.setDefaultPrefString(this, "pref_nickname_by_aid", nickname);
				} else {
					showSnackbar("Please input your name.");
					nameValid = false;
				}
			}

			if (nameValid) {
				// Runs after the name check, so a missing group is reported only once a name is
				// available.
				if (selectedGroupId < 0) {
					showSnackbar(getString(R.string.select_group_hint));
					return;
				}
				
				// Without a connection nothing is sent and the button state is left unchanged.
				if(AppUtils.isNetworkConnected(connectivityManager)) {
					//Log the share event
			        Bundle analyticsData = new Bundle();
			        analyticsData.putString("aid", aid);
			        analyticsData.putLong("time", System.currentTimeMillis());
			        analytics.logEvent("Share_markers", analyticsData);
					
					// The handler re-enables this button only after a failed request; otherwise
					// only selecting a spinner item does.
					shareButton.setEnabled(false);
				// The bar stays indeterminate until the handler receives a result code.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);

				// submit data to share
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						JSON.toJSONString(MyApplication.markers));
				// Only the nickname is URL-encoded; for group id 12 and nickname "Ann Lee" the
				// query ends with "?gi=12&ai=" followed by the device id and "&nn=Ann%20Lee". The
				// body is the whole marker list serialised to JSON.
				String url = RouteService.baseUrl + "shareMarkersToGroup.jsp";
				Request request = new Request.Builder()
						.url(url + "?gi=" + String.valueOf(selectedGroupId) + "&ai=" + aid + "&nn=" + Uri.encode(nickname))
						.method("POST", body)
						.build();
				// enqueue returns at once and the call runs off the UI thread.
				RouteService.httpClient.newCall(request).enqueue(new ShareCallback(shareRequester));
				} else { // no connection found
					showSnackbar(getString(R.string.connect_to_internet));
				}
				
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("BusRoutes", "MarkerShare:onActivityResult---");
		switch (requestCode) {
		// The groups are reloaded whatever result GroupActivity returned, so any changes made
		// there show up in the spinner.
		case 193: // from GroupActivity

			// Refresh the spinner
			loadGroups();

			break;
		}
	}

	// load data from database and update the spinner.=========================================
	private void loadGroups() {
		// The list is replaced on every load, and the spinner listener below reads from whichever
		// list is current.
		groups = BusRouteDatabase.getGroups();
		
		ArrayList<String> groupNames = new ArrayList<>();
		for (int i=0; i< groups.size(); i++) {
			groupNames.add(groups.get(i).getGroupName());
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_item, groupNames);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(dataAdapter);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a group records its id, enables sharing and resets the progress bar
				// left over from an earlier share.
				selectedGroupId = groups.get(position).getSgid();
				shareButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// Select the first group.
		if (groupNames.size() > 0) {
            // Selecting position 0 makes the listener store the first group's id and enable
            // sharing; with no groups, nothing is selected and selectedGroupId is not changed.
            groupSpinner.setSelection(0);
        }
	}
	
	private void showSnackbar(String message) {
       // The snackbar is anchored to R.id.container and shown briefly.
       Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT).show();
	}
}
