/*
 * Uploads a locally recorded bus route to the server and then shares it as a web link, globally or
 * with a group. The upload button first reverse-geocodes the route's first position to pick a
 * country. It then either posts the route alone or, when photos are chosen, fetches an upload
 * token, sends the photos to Qiniu one at a time and finally posts the route with its photo list.
 * Each asynchronous reply comes back as a Message to ActivityHandler, which moves the chain on.
 * Fields such as photos, uploadedCount, sharedRoute and routeSrid carry state from one step to the
 * next.
 */
package com.obvarex.android.busroutes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.LatLngBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.group.GroupActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One activity serves as listener for the buttons, the photo checkbox and the share radio group,
 * so each callback switches on the view or checked id.
 */
public class RouteShareActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {
    private Context context;
    private Resources resources;
    /**
     * Mirrors the photo checkbox; uploadRoute takes the photo path only when this is true and
     * MyApplication.selectedPhotoCount is above zero.
     */
    private boolean photosSelected;
    private BusRouteDatabase dbHelper;
    private ConnectivityManager connectivityManager;
    private FirebaseAnalytics analytics;
    private ProgressBar progressBar;
    private TextView progressText;
    private CheckBox selectPhotosCheckBox;
    private TextView maxPhotosText;
    private LinearLayout groupLayout;
    private Spinner groupSpinner;
    private Button uploadButton, selectPhotosButton, groupButton, shareButton;
    /**
     * Taken from MyApplication.selectedRoute in the upload mode of onCreate; it stays null when
     * the activity is opened with a routeSrid extra, so uploadRoute then returns at once.
     */
    private BusRouteBean route = null;
    /**
     * Set to the device locale's country before geocoding and replaced by the geocoded short name
     * when one is found; it is written into the route before upload.
     */
    private String country;

    //上传照片至七牛用
    private UploadManager uploadManager;
    /**
     * Copied from serverClient when message 83 arrives and passed to every photo put of that
     * chain.
     */
    private String uploadToken;
    private UploadOptions uploadOptions;

    private long routeId; //本地ID
    /**
     * Bounds of the route's time span; they select its photos, points, markers and first position
     * from the database and media store.
     */
    private long startTime, endTime;
    private String accountId;//aid
    private String nickname;//昵称
    /**
     * Filled in uploadRoute with the photos that isPhotoShared accepts; uploadNextPhoto walks it
     * by uploadedCount.
     */
    private ArrayList<PhotoBean> photos;
    /**
     * Index of the next photo to send; it is advanced before a put starts, so when a callback
     * arrives it already points past the photo just sent.
     */
    private int uploadedCount = 0;
    private int photoCount = 0;

    //与Server通信
    private RouteService serverClient;
    /**
     * Server id of the route; a value above zero means the route exists on the server, and it is
     * used for the share link and the group share call.
     */
    private long routeSrid;
    /**
     * Built in uploadRoute only on the photo path and completed with points, markers and photos
     * after the last photo is sent.
     */
    private SharedRouteBean sharedRoute;

    private ContentResolver contentResolver;
    /**
     * Handed to serverClient in onCreate, so RouteService replies and upload callbacks run their
     * UI work on the main thread through this handler.
     */
    private final Handler handler = new ActivityHandler(this);

    /**
     * Static, and it holds the activity through a WeakReference, so queued messages do not keep a
     * closed activity in memory; messages that arrive after it is collected are only logged.
     */
    static final class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        public ActivityHandler(RouteShareActivity activity) {
            this.activityRef = new WeakReference<RouteShareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been garbage collected.
            final RouteShareActivity activity = (RouteShareActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 91: // photo upload finished, go on with the next one
                        activity.uploadNextPhoto();
                        break;
                    case 198:
                        activity.showStatus(activity.getString(R.string.error_parsing_response));
                        break;
                    // The same upload callback still posts 91 after this, so the chain goes on
                    // with the next photo.
                    case 89: // Qiniu upload failed
                        activity.showStatus(activity.getString(R.string.qiniu_upload_file_failed));
                        activity.resetProgress();
                        break;
                    // A records number of 1 is logged as a new share, and any other count as
                    // already shared; both show the same OK snackbar. The share button is
                    // re-enabled in every outcome because onClick disabled it before the request.
                    case 85: { // route shared with a group
                        ResponseBean responseBean = (ResponseBean) msg.obj;
                        if (responseBean.getErrorCode() == 0) {
                            if (responseBean.getRecordsNumber() == 1) {
                                Log.d("BusRoutes", "Succeed to Share a route.");
                                Snackbar.make(activity.findViewById(R.id.container), R.string.ok,
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                Log.d("BusRoutes", "The route has been shared to this group.");
                                Snackbar.make(activity.findViewById(R.id.container), R.string.ok,
                                        Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            Log.e("BusRoutes", "Share route Error:" + responseBean.getMessage());
                            Snackbar.make(activity.findViewById(R.id.container), responseBean.getMessage(),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                        activity.findViewById(R.id.btnShare).setEnabled(true);
                        break;
                    }

                    // The message holds the uploaded route as JSON. A positive srid is stored in
                    // this activity, in the global selected route and in the local database under
                    // the rid from the reply. If srid is not positive, break skips the switch to
                    // share mode and resetProgress.
                    case 111: { // bus route uploaded
                        ResponseBean responseBean = (ResponseBean) msg.obj;
                        if (responseBean.getErrorCode() == 0) { //0
                            try {
                                BusRouteBean uploadedBean = JSON.parseObject(responseBean.getMessage(), BusRouteBean.class);
                                long srid = uploadedBean.getSrid();
                                if (srid > 0) {
                                    activity.routeSrid = srid;
                                    if (MyApplication.selectedRoute != null) {
                                        MyApplication.selectedRoute.setSrid(srid);
                                    }
                                    if (null != activity.dbHelper && activity.dbHelper.isOpen()) {
                                        activity.dbHelper.updateRouteUploadId(uploadedBean.getRid(), srid);
                                    }
                                    activity.showStatus(activity.getString(R.string.succeed_to_upload));
                                } else {
                                    Log.e("BusRoutes", "Failed to query the uploaded route.");
                                    activity.showStatus("Failed to query the uploaded route.");
                                    break;
                                }
                            } catch (JSONException e) {
                                Log.e("BusRoutes", "JSONException:" + responseBean.getMessage(), e);
                                activity.showStatus("JSONException:" + responseBean.getMessage());
                            }
                            // Upload is disabled so the route is not posted twice, and the share
                            // radio group appears. The group chooser stays hidden until the group
                            // choice is checked, and share stays disabled until a radio button is
                            // checked.
                            activity.uploadButton.setEnabled(false);
                            activity.findViewById(R.id.rgShare).setVisibility(View.VISIBLE);
                            activity.groupLayout.setVisibility(View.GONE);
                            activity.findViewById(R.id.llGroupAndShare).setVisibility(View.VISIBLE);
                            activity.shareButton.setEnabled(false);
                        } else {
                            Log.e("BusRoutes", "Error of upload bus route:" + responseBean.getMessage());
                            activity.showStatus("Error of upload bus route:" + responseBean.getMessage());
                        }
                        activity.resetProgress();
                        break;
                    }

                    // The message text is the new server id, so "1234" gives routeSrid 1234. If it
                    // does not parse, the handler returns before the status, the screen switch and
                    // resetProgress.
                    case 82: { // shared route uploaded
                        ResponseBean responseBean = (ResponseBean) msg.obj;
                        if (responseBean.getErrorCode() == 0) {
                            try {
                                activity.routeSrid = Long.valueOf(responseBean.getMessage());
                                if (MyApplication.selectedRoute != null) {
                                    MyApplication.selectedRoute.setSrid(activity.routeSrid);
                                }
                                if (null != activity.dbHelper && activity.dbHelper.isOpen()) {
                                    // Updates the database by the local routeId here, while case
                                    // 111 uses the rid from the reply.
                                    activity.dbHelper.updateRouteUploadId(activity.routeId, activity.routeSrid);
                                }
                            } catch (Exception e) {
                                Log.e("BusRoutes", "responseBean.getMessage() should be a LONG", e);
                                return;
                            }
                            activity.showStatus(activity.getString(R.string.succeed_to_upload));
                            activity.uploadButton.setEnabled(false);
                            activity.findViewById(R.id.rgShare).setVisibility(View.VISIBLE);
                            activity.groupLayout.setVisibility(View.GONE);
                            activity.findViewById(R.id.llGroupAndShare).setVisibility(View.VISIBLE);
                            activity.shareButton.setEnabled(false);
                        } else {
                            Log.e("BusRoutes", "Upload route Error:" + responseBean.getMessage());
                            activity.showStatus(activity.getString(R.string.error_to_upload));
                        }
                        activity.resetProgress();
                        break;
                    }
                    // A new UploadManager is built for each token, and every upload URL is passed
                    // through AppUtils.serverUrl. The options carry a progress handler that does
                    // nothing.
                    case 83: // Qiniu upload token received
                        Configuration config = new Configuration.Builder()
                                .zone(FixedZone.zoneNa0)
                                .urlConverter(AppUtils::serverUrl)
                                .build();
                        activity.uploadManager = new UploadManager(config);

                        activity.uploadOptions = new UploadOptions(null,
                                null, false,
                                new UpProgressHandler() {
                                    @Override
                                    public void progress(String key, double percent) {
                                    }
                                }, null);

                        // The upload token is read from serverClient.uploadToken, the field
                        // RouteService fills before posting 83.
                        activity.uploadToken = activity.serverClient.uploadToken;
                        // Resets the count so that a new chain starts from the first photo in
                        // photos.
                        activity.uploadedCount = 0;
                        activity.uploadNextPhoto();
                        break;

                    case 199:
                        Snackbar.make(activity.findViewById(R.id.container),
                                "Uploading failed. " +
                                        "Please connect to Internet",
                                Snackbar.LENGTH_SHORT).show();
                        break;

                    // parseCountryResponse always ends by calling uploadRoute, whether or not a
                    // country was found.
                    case 90: // geocoding response
                        activity.parseCountryResponse(msg);
                        break;
                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        break;
                }
            } else {
                Log.e("BusRoutes", "RSA: WeakReference is GCed====");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.alwaysEnglish) AppUtils.forceEnglish(this);
        setContentView(R.layout.activity_route_share);
        Log.d("BusRoutes", "RouteShareActivity onCreate()---");
        // setStatusBarColor exists only from Lollipop on, so the status bar colour is set only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        resources = getResources();
        connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        analytics = FirebaseAnalytics.getInstance(this);
        contentResolver = context.getContentResolver();
        dbHelper = new BusRouteDatabase(this);
        // Opened here and closed in onDestroy; the handler and upload code check isOpen before
        // using it.
        dbHelper.open();

        accountId = AppUtils.getDeviceId(this);
        nickname = AppUtils.getDefaultPrefString(this, "pref_nickname_by_aid", "").trim();
        // With a saved nickname the name field is hidden, and onClick uses the saved value.
        if (nickname.length() > 0)
            findViewById(R.id.tlMyName).setVisibility(View.GONE);

        serverClient = new RouteService(context);
        // RouteService posts its replies to this handler, so it must be set before any request is
        // made.
        serverClient.handler = handler;

        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.tvProgress);
        selectPhotosCheckBox = findViewById(R.id.cbxSelectPhotos);
        maxPhotosText = findViewById(R.id.tvMaxPhotos);
        groupLayout = findViewById(R.id.llChooseGroup);
        groupSpinner = findViewById(R.id.spGroup);
        uploadButton = findViewById(R.id.btnUpload);
        selectPhotosButton = findViewById(R.id.btnSelectPhotos);
        groupButton = findViewById(R.id.btnGroup);
        shareButton = findViewById(R.id.btnShare);
        selectPhotosCheckBox.setOnCheckedChangeListener(this);
        groupButton.setVisibility(View.GONE);
        shareButton.setEnabled(false);
        uploadButton.setOnClickListener(this);
        selectPhotosButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        RadioGroup radioGroup = findViewById(R.id.rgShare);
        radioGroup.setOnCheckedChangeListener(this);
        // The global share radio button is hidden, leaving the web link and group choices on
        // screen.
        findViewById(R.id.rbGlobalShare).setVisibility(View.GONE);

        selectPhotosCheckBox.setText(getString(R.string.hint_select_photos_for_public, ""));
        // Shows the same limit of 40 that updatePhotoLimit checks.
        maxPhotosText.setText(getString(R.string.hint_max_photos, 40));

        routeSrid = getIntent().getLongExtra("com.obvarex.android.busroutes.routeSrid", 0);
        // A positive extra means the route is already on the server, so the name, upload and
        // progress views are hidden and the share radio group stays visible.
        if (routeSrid > 0) { //说明是带参数-id运行的
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
            findViewById(R.id.llUpload).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);
        } else {
            // Upload mode hides the share controls; case 111 or 82 shows them after a successful
            // upload.
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            radioGroup.setVisibility(View.GONE);
            findViewById(R.id.llGroupAndShare).setVisibility(View.GONE);

            route = MyApplication.selectedRoute;
            // Without a selected route only a status text is shown, and the method returns before
            // setupGroupSpinner and the ad setup.
            if (null == route) {
                showStatus("Please return to choose a route for sharing");
                return;
            }
            routeId = route.getRid();
            startTime = route.getStartTime();
            endTime = route.getEndTime();

            // Index 0 decides whether the photo controls are shown, and index 1 becomes the
            // selected count. For {5, 5}, the checkbox is checked and upload starts disabled; for
            // {5, 3}, upload keeps the state updatePhotoLimit gave it; for {0, 0}, the photo
            // controls are hidden.
            int[] photosNumbers = AppUtils.countPhotosAndDcim(contentResolver, startTime, endTime);
            uploadButton.setEnabled(true);
            MyApplication.selectedPhotoCount = photosNumbers[1];
            updatePhotoLimit();
            if (photosNumbers[0] <= 0) {
                photosSelected = false;
                selectPhotosCheckBox.setVisibility(View.GONE);
                selectPhotosButton.setVisibility(View.GONE);
            } else {
                photosSelected = true;
                selectPhotosCheckBox.setChecked(true);
                selectPhotosCheckBox.setText(getString(R.string.hint_select_photos_for_public, String.valueOf(MyApplication.selectedPhotoCount)));
                selectPhotosButton.setEnabled(true);
                if (photosNumbers[0] == photosNumbers[1]) uploadButton.setEnabled(false);
            }
        }
        setupGroupSpinner();

        // The ad helper is created only when ads should show, with a probability of 0.7, and
        // onPause shows it.
        interstitialAd = null;
        if (AppUtils.shouldShowAds(this)) {
            final double uploadShowProbability = 0.7;
            interstitialAd = new InterstitialAdHelper(this, uploadShowProbability);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing limits the ad to leaving this screen for good, not to being covered by the
        // photo or group screens.
        if (isFinishing() && null != interstitialAd) {
            Log.d("BusRoutes", "display Interstitial Ad-----");
            interstitialAd.showInterstitial();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BusRoutes", "RSA:onStop---");
        // Queued messages with these four codes are dropped when the activity stops; other codes
        // stay in the queue.
        handler.removeMessages(82);
        handler.removeMessages(85);
        handler.removeMessages(90);
        handler.removeMessages(91);
    }

    @Override
    public void onDestroy() {
        // dbHelper can be null when onCreate ended before creating it.
        if (null != dbHelper) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Log.d("BusRoutes", "RouteShare:home pressed---");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpload:
                boolean nickNameDone;
                // A missing nickname is read from the input field and saved to preferences, so
                // later runs hide the field; an empty field stops the upload with a snackbar.
                if (nickname.length() <= 0) {
                    nickname = ((TextInputEditText) findViewById(R.id.tetMyName)).getText().toString().trim();
                    if (nickname.length() <= 0) {
                        Snackbar.make(findViewById(R.id.container),
                                "Please input your name as the route's author.",
                                Snackbar.LENGTH_SHORT).show();
                        nickNameDone = false;
                    } else {
                        nickNameDone = true;
                        AppUtils.setDefaultPrefString(this, "pref_nickname_by_aid", nickname);
                    }
                } else nickNameDone = true;
                if (nickNameDone) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    progressText.setVisibility(View.VISIBLE);
                    logEvent("Route_Upload");

                    // The locale country is the fallback when geocoding is skipped or finds no
                    // country.
                    country = Locale.getDefault().getCountry();
                    final LatLngBean geo = dbHelper.getFirstPosition(startTime, endTime);
                    // getFirstPosition reports a latitude below -500 when the route has no GPS
                    // data, and then the route is uploaded at once without geocoding.
                    if (geo.getLatitude() < -500) {//没有GPS数据
                        uploadRoute();
                    } else {
                        showStatus("GeoCoding to get country");
                        double latitude = geo.getLatitude();
                        double longitude = geo.getLongitude();
                        // reverse geocoding to find the route's country
                        Request request = new Request.Builder()
                                .url(AppUtils.serverUrl("https://maps.googleapis.com/maps/api/geocode/json?key=YOUR_API_KEY&latlng="
                                        + latitude + "," + longitude))
                                .build();
                        // The geocoding reply is handled as message 90, which picks the country
                        // and then continues the upload.
                        RouteService.httpClient.newCall(request)
                                .enqueue(new GroupCountryCallback(serverClient));
                    }
                }
                break;
            case R.id.btnSelectPhotos:
                Intent selectPhotosIntent = new Intent(this, SelectPhotosActivity.class);
                // Request code 194 makes onActivityResult refresh the photo count and the limit.
                startActivityForResult(selectPhotosIntent, 194);
                break;
            case R.id.btnGroup:
                Intent intent = new Intent(this, GroupActivity.class);
                // Request code 193 makes onActivityResult reload the group spinner.
                startActivityForResult(intent, 193);
                break;
            case R.id.btnShare:
                // The web link adds the device language, so for English "&l=en" is appended to the
                // route URL.
                if (shareChoice == 0) {
                    logEvent("Share_WebPage");

                    String shareTopic = AppUtils.buildRouteUrl(routeSrid)
                            + "&l=" + Locale.getDefault().getLanguage();
                    String chooseTitle = context.getString(R.string.share_my_route);
                    Log.d("BusRoutes", "----Share route  Link: " + shareTopic);
                    Intent intent2 = new Intent(Intent.ACTION_SEND);
                    intent2.setType("text/plain");
                    intent2.putExtra(Intent.EXTRA_TEXT, getString(R.string.url_header) + shareTopic);
                    context.startActivity(Intent.createChooser(intent2, chooseTitle));
                } else if (shareChoice == 2) { //Group
                    // selectedGroupId stays -1 until the spinner picks a group, so with no groups
                    // saved only the hint snackbar appears.
                    if (selectedGroupId >= 0) {
                        if (AppUtils.isNetworkConnected(connectivityManager)) {
                            logEvent("Share_Group");
                            findViewById(R.id.btnShare).setEnabled(false);
                            serverClient.shareRouteWithGroup(routeSrid, selectedGroupId, handler);
                        } else {
                            Snackbar.make(findViewById(R.id.container),
                                    R.string.connect_to_internet, Snackbar.LENGTH_LONG).show();
                        }
                    } else
                        Snackbar.make(findViewById(R.id.container),
                                R.string.select_group_hint, Snackbar.LENGTH_LONG).show();
                } else if (shareChoice == 1) { //Global
                    AppUtils.setDefaultPrefBoolean(context, "pref_global_tracks_allowed",
                            true);
                    if (AppUtils.isNetworkConnected(connectivityManager)) {
                        logEvent("Share_Global");
                        findViewById(R.id.btnShare).setEnabled(false);
                        AppUtils.setDefaultPrefBoolean(context, "pref_global_tracks_allowed",
                                true);

                        // Global sharing goes through the group share call with group id 0, and
                        // its reply arrives as message 85.
                        serverClient.shareRouteWithGroup(routeSrid, 0, handler);
                    } else {
                        Snackbar.make(findViewById(R.id.container),
                                R.string.connect_to_internet, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(findViewById(R.id.container),
                            "No action for such choice.", Snackbar.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * -1 until a share radio button is checked, and the share button stays disabled until then.
     */
    private int shareChoice = -1;
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any radio choice makes sharing possible, so the share button is enabled before the
        // switch.
        shareButton.setEnabled(true);
        switch (checkedId) {
            case R.id.rbWebShare:
                shareChoice = 0;
                groupLayout.setVisibility(View.GONE);
                groupButton.setVisibility(View.GONE);
                break;
            case R.id.rbGlobalShare:
                shareChoice = 1;
                groupLayout.setVisibility(View.GONE);
                groupButton.setVisibility(View.GONE);
                break;
            case R.id.rbGroupShare:
                shareChoice = 2;
                groupLayout.setVisibility(View.VISIBLE);
                groupButton.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbxSelectPhotos:
                photosSelected = isChecked;
                selectPhotosButton.setEnabled(photosSelected);
                if (isChecked) updatePhotoLimit();
                else uploadButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("BusRoutes", "RSA:onActivityResult---");
        if (193 == requestCode) {//GroupActivity
            setupGroupSpinner();
        } else if (194 == requestCode) {
            // Reads MyApplication.selectedPhotoCount again to update the label and the limit.
            selectPhotosCheckBox.setText(getString(
                    R.string.hint_select_photos_for_public, String.valueOf(MyApplication.selectedPhotoCount)));
            updatePhotoLimit();
        }
    }

    /**
     * Holds the sgid of the group picked in the spinner; -1 means none is picked.
     */
    private long selectedGroupId = -1;
    private ArrayList<GroupBean> groupList;

    /**
     * Reloads groups from the database and lists their names in the same order, so a spinner
     * position indexes groupList directly. With an empty list, no selection is made and
     * selectedGroupId keeps its old value.
     */
    private void setupGroupSpinner() {
        groupList = dbHelper.getGroups();
        ArrayList<String> list = new ArrayList<>();
        for (GroupBean group : groupList) {
            list.add(group.getGroupName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(dataAdapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedGroupId = groupList.get(position).getSgid();
                Log.d("BusRoutes", "groupId:" + selectedGroupId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
        if (list.size() > 0) {
            groupSpinner.setSelection(0);
        }
    }

    private void updatePhotoLimit() {
        // The limit includes 40: a count of 40 enables upload, and 41 disables it and shows the
        // max text.
        boolean enable = (MyApplication.selectedPhotoCount <= 40);
        maxPhotosText.setVisibility(enable ? View.GONE : View.VISIBLE);
        uploadButton.setEnabled(enable);
    }

    /**
     * Takes the country from the first geocoding result that has a component whose types include
     * "country", using its short_name. A component with types ["country","political"] and
     * short_name "DE" sets country to "DE". A null reply, a non-OK status or no match keeps the
     * locale country.
     */
    private void parseCountryResponse(Message msg) {
        JSONObject jo = (JSONObject) msg.obj;
        if (jo != null) {
            String status = jo.getString("status");
            if ("OK".equals(status)) {
                JSONArray results = jo.getJSONArray("results");
                String newCtr = "";
                for (int i = 0; i < results.size(); i++) {
                    JSONObject jsonObject = results.getJSONObject(i);
                    JSONArray components = jsonObject.getJSONArray("address_components");
                    for (int j = 0; j < components.size(); j++) {
                        JSONObject addressComponent = components.getJSONObject(j);
                        // The types array is turned into a string, so contains matches any type
                        // text that includes "country".
                        String types = addressComponent.get("types").toString();
                        if (types.contains("country")) {
                            newCtr = addressComponent.getString("short_name");
                            route.setCountry(country);
                            Log.d("BusRoutes", "Country:" + newCtr + ", "
                                    + addressComponent.getString("long_name"));
                            // This break leaves only the inner loop; the check below ends the
                            // outer loop once a country is found.
                            break;
                        }
                    }
                    if (newCtr.length() > 0) { //以查询到的第一个结果为有效
                        country = newCtr;
                        break;
                    }
                }
            }
        }
        showStatus("Country:" + country);
        uploadRoute();
    }

    /**
     * Only the upload mode has a route; with the extra the method does nothing.
     */
    private void uploadRoute() {
        if (null == route) return;
        showStatus(resources.getString(R.string.route_uploading));

        // Loads the route's upload data from the database and adds the current country and
        // nickname.
        BusRouteBean b = dbHelper.getBusRouteForUpload(route.getRid());
        b.setCountry(country);
        b.setMyName(nickname);
        // With photos chosen, the route goes with them through the photo chain: token 83, one
        // photo per 91, then uploadRouteToShare.jsp and 82.
        if (photosSelected && MyApplication.selectedPhotoCount > 0) {
            photos = new ArrayList<>();
            // Only photos that isPhotoShared accepts are kept, and their locations are matched
            // within the route's time span.
            for (PhotoBean photo : AppUtils.queryPhotosByDate(contentResolver, startTime, endTime)) {
                if (BusRouteDatabase.isPhotoShared(photo.getPath())) photos.add(photo);
            }
            BusRouteDatabase.matchPhotoLocations(startTime, endTime, photos);
            photoCount = photos.size();
            sharedRoute = new SharedRouteBean(0, -1, accountId, b.getDriverName(), b.getRouteName(), b.getRouteDesc(),
                    b.getRouteType(), startTime, endTime, b.getDuration(), b.getDistance(), b.getAverageSpeed(),
                    b.getMaxSpeed(), b.getStationNumber(), 0, country);
            sharedRoute.setPhotoNumber(photoCount);
            sharedRoute.setStationList(b.getStationList());
            // Ends this step; the token reply arrives as message 83, which starts the photo
            // uploads.
            serverClient.getUploadToken(accountId);
            return;
        }
        // Without photos the route is posted alone, and the reply arrives as message 111.
        serverClient.uploadBusRoute(b);
    }

    private InterstitialAdHelper interstitialAd;

    /**
     * Photos already recorded as uploaded are skipped inside the loop, while the first photo not
     * yet uploaded is put and the method returns; its callback posts 91, which calls this again.
     * With three photos where the second is uploaded: call one sends photo 1, call two skips photo
     * 2 and sends photo 3, call three finds the loop finished and posts the route.
     */
    private void uploadNextPhoto() {
        while (this.uploadedCount < this.photoCount) {
            showStatus(String.format(resources.getString(R.string.uploading_photo),
                    this.uploadedCount + 1, this.photoCount));
            PhotoBean photo = this.photos.get(this.uploadedCount++);
            long takenTime = photo.getTakeTime();
            double lat = photo.getLatitude(); //--为了保存在数据库里做下一次用
            double lon = photo.getLongitude(); //****为了保存在数据库里做下一次用
            String path = photo.getPath();
            Log.d("BusRoutes", "Photo fie:" + path);
            final File localFile = new File(path);
            // The key is the account id and the photo's taken time, so two photos with the same
            // taken time share a key.
            final String key = this.accountId + "/" + Long.toString(takenTime);
            // A closed database ends the chain without posting the route.
            if ((this.dbHelper == null) || (!this.dbHelper.isOpen())) {
                Log.e("BusRoutes", "RSA: DB closed when upload next photo---");
                return;
            }
            if (!this.dbHelper.isPhotoUploaded(path)) {
                this.uploadManager.put(localFile, key, this.uploadToken,
                        new UpCompletionHandler() {
                    @Override
                    public void complete(String ky, ResponseInfo info, org.json.JSONObject response) {
                        // A successful put records the path, location and time, so a later run
                        // skips this photo.
                        if (info.isOK()) {
                            if ((dbHelper != null) && dbHelper.isOpen())
                                dbHelper.saveUploadedPhoto(path, lat, lon, takenTime);
                            Log.d("BusRoutes", "Photo upload succeed---");
                        } else {
                            handler.sendEmptyMessage(89);
                            Log.d("BusRoutes", "PHOTO UPLOAD response:" + info.toString());
                            if (null != response) {
                                Log.d("BusRoutes", "-PHOTO UPLOAD:" + response.toString());
                            }
                        }
                        // Posted after success and failure alike, so one failed photo does not
                        // stop the chain.
                        handler.sendEmptyMessage(91);
                    }
                }, this.uploadOptions);
                return;
            }
        }
        if ((this.dbHelper != null) && (this.dbHelper.isOpen())) {
            showStatus(resources.getString(R.string.route_uploading));
            String points = this.dbHelper.getRoutePointsJson(this.startTime, this.endTime, 0);
            // An empty points string means the route has no points, and the upload stops there.
            if ("".equals(points)) {
                showStatus(resources.getString(R.string.noPointsInRoute));
                resetProgress();
                return;
            }
            // Completes the shared route with points, markers and the photo list before it is
            // serialized.
            this.sharedRoute.setPoints(points);
            this.sharedRoute.setMarkerList(this.dbHelper.getMarkers(this.startTime, this.endTime));
            this.sharedRoute.setPhotoList(photos);
            if (this.sharedRoute != null) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        JSON.toJSONString(this.sharedRoute));
                Request request = new Request.Builder()
                        .url(RouteService.baseUrl + "uploadRouteToShare.jsp")
                        .post(body)
                        .build();
                // The reply to this post is handled as message 82, which stores the new server id.
                RouteService.httpClient.newCall(request)
                        .enqueue(new RouteUploadCallback(serverClient));
            }
        } else {
            Log.e("BusRoutes", "RSA: DB closed when upload route info---");
        }
    }

    /**
     * Each analytics event carries the account id and the current time.
     */
    private void logEvent(String actionName) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", accountId);
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(actionName, bundle);
    }

    private void showStatus(String text) {
        progressText.setText(text);
    }

    /**
     * Turns the bar into a full determinate bar to show the end of the work; the bar stays
     * visible.
     */
    private void resetProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }
}
