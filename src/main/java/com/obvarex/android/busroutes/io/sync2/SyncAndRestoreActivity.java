/*
 * Lets the user upload local bus routes to a Google Drive folder named "busRoutes", or bring route
 * files from that folder back into the local database. A confirm tap gets a signed-in account with
 * Drive scopes, connectDrive builds the resource client, and queryRootFolder finds or creates the
 * folder before onTracksFolderReady branches on the chosen mode. Sync handles one route at a time:
 * each upload's success callback calls syncRoute for the next route. Restore likewise opens one
 * file at a time, and each file's read callback calls restoreFrom for the next. Fields carry the
 * current index, file name and contents between callbacks, and showResult ends every run and
 * re-enables the controls. Preferences keep the start time of the last synced route and the
 * modified time of the last restored file, so later runs only handle newer items.
 */
package com.obvarex.android.busroutes.io.sync2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;
import com.google.android.gms.drive.metadata.SortableMetadataField;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.InterstitialAdHelper;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.io.kml.KmlReader;
import com.obvarex.android.busroutes.io.kml.KmlWriter2;
import com.obvarex.android.busroutes.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;

/**
 * The activity is the click listener for the Ok, Confirm, Wi-Fi settings and Continue buttons.
 * Google sign-in is started here and its result comes back through onActivityResult.
 */
public class SyncAndRestoreActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Request code for the Google Sign-in.
     */
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 191;

    /**
     * Null until connectDrive runs after a confirm tap. After that, every folder query, file
     * creation and file open goes through this client.
     */
    DriveResourceClient driveClient;
    /**
     * host activity.
     */
    Activity hostActivity;
    /**
     * Read in two places for each route: in syncRoute to pick the .kmz or .kml name and MIME type,
     * and again in the createContents callback to pick the writer. Both reads should agree for the
     * same route.
     */
    private CheckBox photoTogetherBox;
    private Button confirmButton, okButton;
    private TextView hintView;
    private RadioGroup syncRestoreGroup;
    private ProgressBar progressBar;
    TextView progressText1, progressText2;

    private FirebaseAnalytics analytics;
    private InterstitialAdHelper interstitialAd;

    /**
     * Set only by the radio-group listener and zero before any choice. The confirm button starts
     * disabled and is enabled only when a radio button is checked, so a run starts with SYNC_MODE
     * or RESTORE_MODE.
     */
    int mode;

    /**
     * These values are only compared against mode, never stored or shown.
     */
    protected static final int SYNC_MODE = 11;
    protected static final int RESTORE_MODE = 19;

    /**
     * Formats as an underscore followed by year, month, day, hour, minute and second as 14 digits,
     * in the default time zone. This suffix gives each uploaded file name the route's start time.
     */
    private SimpleDateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_and_restore);
        hostActivity = this;

        // Window.setStatusBarColor exists only from API 21. Older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Obtain the Firebase Analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Built once and reused by formatDate for every route in a sync run.
        dateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());

        syncRestoreGroup = (RadioGroup)findViewById(R.id.rgSyncRestore);
        hintView = (TextView)findViewById(R.id.tvSyncRestoreHint);
        // Until a mode is chosen, the hint and photo box are hidden, confirm is disabled, and the
        // Ok button and progress panel stay out of view.
        hintView.setVisibility(View.GONE);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        progressText1 = (TextView)findViewById(R.id.tvProgress1);
        progressText2 = (TextView)findViewById(R.id.tvProgress2);
        photoTogetherBox = (CheckBox)findViewById(R.id.cbxPhotoTogether);
        photoTogetherBox.setVisibility(View.GONE);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        confirmButton.setEnabled(false);

        okButton = (Button)findViewById(R.id.btnOk);
        okButton.setVisibility(View.GONE);

        findViewById(R.id.llProgress).setVisibility(View.GONE);

        // One onClick handles all four buttons by view id.
        findViewById(R.id.btnContinue).setOnClickListener(this);
        findViewById(R.id.btnSetWifi).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnOk).setOnClickListener(this);

        // This is the same group as syncRoutes's field syncRestoreGroup, looked up again to attach
        // the listener.
        RadioGroup group = (RadioGroup)findViewById(R.id.rgSyncRestore);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Changing the choice hides the progress panel, so a finished run's message does
                // not stay next to the new choice.
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                switch (checkedId)
                {
                    case R.id.rbRestore:
                        mode = RESTORE_MODE;
                        // The photo box is hidden for restore because only the sync path reads it.
                        photoTogetherBox.setVisibility(View.GONE);
                        confirmButton.setEnabled(true);
                        hintView.setVisibility(View.VISIBLE);
                        hintView.setText(R.string.restore_hint3);
                        break;
                    case R.id.rbSync:
                        mode = SYNC_MODE;
                        // Showing the box lets the user choose KMZ with photos instead of a plain
                        // KML file.
                        photoTogetherBox.setVisibility(View.VISIBLE);
                        confirmButton.setEnabled(true);
                        hintView.setVisibility(View.VISIBLE);
                        hintView.setText(R.string.sync_hint2);
                        break;
                    default:
                        break;

                }
            }
        });

        //Interstitial Ad
        if (AppUtils.shouldShowAds(this)) {
            // Created only when AppUtils.shouldShowAds allows it. onPause checks for null before
            // showing anything.
            interstitialAd = new InterstitialAdHelper(this, 0.5);
        } else {
            interstitialAd = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // Finishing the activity makes isFinishing true in onPause, which is where the
                // interstitial is shown.
                finish();
                break;

            case R.id.btnConfirm:
                // The choice and the button are disabled so a second run cannot start while this
                // one is going. showResult enables both again on every outcome it reports. The
                // group's own flag does not reach its buttons, so they are disabled themselves.
                syncRestoreGroup.setEnabled(false);
                findViewById(R.id.rbSync).setEnabled(false);
                findViewById(R.id.rbRestore).setEnabled(false);
                confirmButton.setEnabled(false);
                findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                setProgressText("", "");
                // One analytics event per confirm tap, logged before sign-in, so it counts
                // attempts rather than successes.
                if (mode == SYNC_MODE) logEvent("Action_Sync");
                else if (mode == RESTORE_MODE) logEvent("Action_Restore");

                // Both the per-file scope and the app-folder scope are required. An account
                // holding only one of them goes through sign-in again.
                Set requiredScopes = new HashSet<>(2);
                requiredScopes.add(Drive.SCOPE_FILE);
                requiredScopes.add(Drive.SCOPE_APPFOLDER);
                // When the last account already has both scopes, the Drive work starts at once.
                // Otherwise the sign-in screen requests both, and the result arrives in
                // onActivityResult under RESOLVE_CONNECTION_REQUEST_CODE.
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
                if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
                    connectDrive(signInAccount);
                }
                else {
                    startActivityForResult(GoogleSignIn.getClient(this,
                                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestScopes(Drive.SCOPE_FILE)
                                            .requestScopes(Drive.SCOPE_APPFOLDER)
                                            .build()
                            ).getSignInIntent(), RESOLVE_CONNECTION_REQUEST_CODE);
                }
                break;

            case R.id.btnSetWifi:
                // After the settings screen closes, onResume checks Wi-Fi again and switches
                // between the hint panel and the choice panel.
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;

            case R.id.btnContinue:
                // Lets the user go on to the choice panel without Wi-Fi.
                findViewById(R.id.llWifiHint).setVisibility(View.GONE);
                findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Opened again in every onResume and closed through the static BusRouteDatabase.close in
     * onPause. The database calls in this class are static; the instance itself is passed to the
     * KML and KMZ writers and to KmlReader.
     */
    protected BusRouteDatabase routeDb;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BusRoutes", "SAR onResume-----");

        routeDb = new BusRouteDatabase(this);
        routeDb.open();

        // The check runs on every resume, so a Wi-Fi change made while the activity was hidden
        // shows up on return.
        if (AppUtils.isWifiAvailable(this)) {
            findViewById(R.id.llWifiHint).setVisibility(View.GONE);
            findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.llWifiHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llSyncRestore).setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        // The database is closed before super.onPause on every pause, and the next onResume opens
        // a new instance.
        if (routeDb != null) {
            BusRouteDatabase.close();
        }
        super.onPause();
        // isFinishing separates a final exit from a plain pause such as going to the background,
        // so the interstitial is shown only on the way out.
        if (isFinishing()) {
            if (interstitialAd != null) {
                Log.d("BusRoutes", "display Interstitial Ad-----");
                interstitialAd.showInterstitial();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BusRoutes", "SyncAndRestore:onStop---");
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // Other request codes fall through without action.
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Turns the sign-in intent into a task. A missing result becomes a failed task.
                    // Only a successful task gives the account passed to connectDrive; every other
                    // case shows an error through showResult, which re-enables the controls.
                    Task task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (task.isSuccessful()) {
                        GoogleSignInAccount signInAccount = (GoogleSignInAccount) task.getResult();
                        connectDrive(signInAccount);
                    } else {
                        Log.e("BusRoutes", "Sign-in failed-2.");
                        showResult("Sign-in failed.");
                    }
                } else {
                    // Covers a cancelled sign-in and any other result code. The code is logged and
                    // shown so the user sees why the run stopped.
                    Log.e("BusRoutes", "Sign-in failed. resultCode:"+resultCode);
                    showResult("Sign-in failed. resultCode:"+resultCode);
                }
                break;
        }
    }

    /**
     * Every action event carries the device id from AppUtils and the current time in milliseconds.
     */
    private void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", AppUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());

        analytics.logEvent(eventName, bundle);
    }

    /**
     * Success events carry only the route count, under "route_number". The restore summary passes
     * its restored count here too.
     */
    private void logRouteEvent(String eventName, int routeCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("route_number", routeCount);
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Turns off the indeterminate spin and fills the bar to 100 of 100, so a finished run,
     * including a failed one, shows a full, still bar.
     */
    private void resetProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }

    /**
     * A null line keeps its current text, while an empty string clears it. For example,
     * setProgressText(null, "") keeps the status line and blanks the detail line.
     */
    public final void setProgressText(String line1, String line2) {
        if (line1 != null) progressText1.setText(line1);
        if (line2 != null) progressText2.setText(line2);
    }

    /**
     * Reports how a run ended, an error or a success. It sets the bar to a full determinate 100 of
     * 100, shows msg, clears the second line and re-enables the controls so another run can start.
     */
    private void showResult(String msg) {
        resetProgressBar();
        progressText1.setText(msg);
        progressText2.setText("");
        confirmButton.setEnabled(true);
        syncRestoreGroup.setEnabled(true);
        findViewById(R.id.rbSync).setEnabled(true);
        findViewById(R.id.rbRestore).setEnabled(true);
    }

    private void connectDrive(GoogleSignInAccount signInAccount) {
        // The client is built from the application context and the chosen account, and it replaces
        // any client from an earlier run before the folder lookup starts.
        driveClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        queryRootFolder();
    }


    /**
     * rootFolder is the parent used if "busRoutes" must be created. tracksFolder is where uploads
     * go and the only folder the restore query searches.
     */
    private DriveFolder tracksFolder, rootFolder;

    /**
     * Looks in the root folder for a folder named "busRoutes" and uses the first match that is a
     * folder. If there is none, sync mode creates the folder and continues, while restore mode
     * stops with an error.
     */
    private void queryRootFolder() {
        // Drive work is chained through task listeners bound to this activity. Each stage starts
        // the next from its success callback, and each failure ends in showResult.
        final Task rootFolderTask = driveClient.getRootFolder();
        rootFolderTask.addOnSuccessListener(this, new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                DriveFolder folder = (DriveFolder) o;
                rootFolder = folder;
                // Ascending modified-date order means that, when several "busRoutes" folders
                // exist, the least recently modified one comes first and is chosen.
                SortOrder sortOrder = new SortOrder.Builder()
                        .addSortAscending(SortableField.MODIFIED_DATE)
                        .build();
                // Trashed folders are excluded, so a folder sitting in the trash is not reused; a
                // sync would create a new one instead.
                Query.Builder queryBuilder  = new Query.Builder()
                        .addFilter(Filters.and(
                                Filters.eq(SearchableField.TRASHED, Boolean.FALSE),
                                Filters.eq(SearchableField.TITLE, "busRoutes"),
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder")));
                queryBuilder.setSortOrder(sortOrder);
                Query query = queryBuilder.build();

                Task queryFolderTask =  driveClient.queryChildren(folder, query);
                queryFolderTask.addOnSuccessListener(SyncAndRestoreActivity.this, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        MetadataBuffer metadataBufferResult = (MetadataBuffer) o;
                        boolean trackFolderExist = false;
                        // A zero count and a list with no folder entry both leave trackFolderExist
                        // false, and both fall through to the not-found branch below.
                        if (metadataBufferResult.getCount() > 0) {
                            Log.d("BusRoutes", "SAR: query busroutes folder: "+metadataBufferResult.getCount());
                            for (int i=0; i< metadataBufferResult.getCount(); i++) {
                                Metadata md = metadataBufferResult.get(i);
                                // Only the first entry passing isFolder is used; the loop stops
                                // there.
                                if (md.isFolder()) {
                                    trackFolderExist = true;
                                    tracksFolder = md.getDriveId().asDriveFolder();
                                    Log.d("BusRoutes", "SAR: The 1st busroutes folder: " + md.getTitle() + ",  " + md.getMimeType() + ",  " + md.getModifiedDate());
                                    break;
                                }
                            }
                            if (trackFolderExist) {
                                onTracksFolderReady();
                            }
                        }

                        if (!trackFolderExist) {
                            Log.e("BusRoutes", "SAR: busroutes folder NOT exists in Google Drive.");

                            // Sync can create the missing folder in the root and then go on to
                            // upload.
                            if (mode == SYNC_MODE) {
                                driveClient.createFolder(rootFolder, new MetadataChangeSet.Builder().setTitle("busRoutes").setMimeType("application/vnd.google-apps.folder").build())
                                        .addOnSuccessListener(SyncAndRestoreActivity.this, new OnSuccessListener() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                tracksFolder = (DriveFolder) o;
                                                Log.d("BusRoutes", "Created tracks folder. ");
                                                onTracksFolderReady();
                                            }
                                        })
                                        .addOnFailureListener(SyncAndRestoreActivity.this, new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.e("BusRoutes", "Error while trying to create tracks folder", e);
                                                showResult(getString(R.string.error_creating_mytracks_folder));
                                            }
                                        });
                            } else if (mode == RESTORE_MODE) {
                                showResult(getString(R.string.no_mytracks_folder));
                            }
                        }
                    }
                })
                        .addOnFailureListener(SyncAndRestoreActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("BusRoutes", "Error querying tracks folder from Google Drive.", e);
                                showResult("Error querying tracks folder from Google Drive.");
                            }
                        });
            }
        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("BusRoutes", "Error querying root folder from Google Drive.", e);
                        showResult("Error querying root folder from Google Drive.");
                    }
                });

    }

    // Starts syncing or restoring once the tracks folder is known.
    private void onTracksFolderReady() {
        if (mode == SYNC_MODE) {
            // The sync runs only while the database opened in onResume is still open.
            if (routeDb != null && BusRouteDatabase.isOpen()) {
                // Defaults to 0, so the first sync on a device takes every route that
                // getRoutesAfter returns for time 0.
                lastRouteStartTime = AppUtils.getPrefLong(SyncAndRestoreActivity.this, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0);
                routes = BusRouteDatabase.getRoutesAfter(lastRouteStartTime);
                routeCount = routes.size();
                syncIndex = 0;
                // The post-increment calls syncRoute(0) and leaves syncIndex at 1. Each success
                // callback repeats the pattern, so with 3 routes the calls are 0, 1, 2 and then 3,
                // which reaches routeCount and shows the success message.
                if (routeCount > 0) syncRoute(syncIndex++);
                else
                    showResult(getString(R.string.no_tracks_to_sync));
            }
        } else if (mode == RESTORE_MODE) {
            // Ascending modified-date order restores older files first, so PREFS_RESTORE_TIME only
            // moves forward as files are read.
            SortOrder.Builder sortOrderBuilder = new SortOrder.Builder();
            SortableMetadataField<Date> sortField = SortableField.MODIFIED_DATE;
            sortOrderBuilder.addSortAscending(sortField);
            SortOrder sortOrder = sortOrderBuilder.build();

            // Defaults to 0, so the first restore asks for every matching file modified after time
            // 0.
            long restoreTime = AppUtils.getPrefLong(hostActivity, "PREFS_RESTORE_TIME", 0);
            Log.d("BusRoutes", "Query from " + AppUtils.formatTimestamp(restoreTime, 19));

            Query.Builder baseQueryBuilder = new Query.Builder();
            // A KML or KMZ MIME type is required. These are the same constants sync writes into
            // each upload's metadata.
            Filter kmlFilter = Filters.eq(SearchableField.MIME_TYPE, MIME_KML);
            Filter[] otherFilters = {Filters.eq(SearchableField.MIME_TYPE, MIME_KMZ)};
            Filter mimeTypeFilter = Filters.or(kmlFilter, otherFilters);
            Filter[] dateFilters = new Filter[1];
            SearchableOrderedMetadataField<Date> dateField = SearchableField.MODIFIED_DATE;
            Date fromDate = new Date(restoreTime);
            // The comparison is strictly greater, so the file whose modified time was saved last
            // is not returned again.
            dateFilters[0] = Filters.greaterThan(dateField, fromDate);
            Query.Builder restoreQueryBuilder = baseQueryBuilder.addFilter(
                    Filters.and(mimeTypeFilter, dateFilters));
            restoreQueryBuilder.setSortOrder(sortOrder);
            Query restoreQuery = restoreQueryBuilder.build();

            // The query covers only direct children of tracksFolder.
            Task queryFilesTask = driveClient.queryChildren(tracksFolder, restoreQuery);
            queryFilesTask.addOnSuccessListener(hostActivity, new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    // The buffer is kept in a field because restoreFrom reads entries from it by
                    // index across several callbacks.
                    driveFiles = (MetadataBuffer) o;
                    int total = driveFiles.getCount();

                    // This loop only logs each result with its position, MIME type and modified
                    // time; it changes no state.
                    int count = 0;
                    for (Iterator iterator = driveFiles.iterator(); iterator.hasNext();) {
                        Metadata item = (Metadata) iterator.next();
                        count++;
                        Log.d("BusRoutes", count + "/" + total + "  " + item.getTitle() + "; " + item.getMimeType() + ", " + item.getModifiedDate());
                    }

                    restoreTotal = driveFiles.getCount();
                    // restoreNumber is the 1-based number shown before each imported route name.
                    // restoredCount feeds the final summary, and both go up only for files
                    // actually read.
                    restoreNumber = 1;
                    restoredCount = 0;
                    Log.d("BusRoutes", "SAR: "+String.valueOf(restoreTotal)+" tracks need restored.");

                    if (restoreTotal > 0) {
                        restoreIndex = -1; //incremented to 0 for the first restoreFrom() call
                        restoreFrom(++restoreIndex);
                    }
                    else
                        showResult(getString(R.string.no_tracks_in_google_drive));
                }
            })
            .addOnFailureListener(hostActivity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("BusRoutes", "Error querying tracks folder from Google Drive.", e);
                    showResult("Error querying tracks folder from Google Drive.");
                }
            });
        }
    }

    //Sync
    List<BusRouteBean> routes;

    /**
     * The list's size, cached for the end check and the progress text.
     */
    int routeCount;
    int syncIndex = 0;
    /**
     * Start time of the route being uploaded. It is written to the preference only after that
     * route's upload succeeds.
     */
    long lastRouteStartTime;

    private void syncRoute(int index) {
        // A negative index is ignored and nothing happens.
        if (index < 0) return;
        else if (index >= routeCount) {
            showResult(getString(R.string.sync_success, routeCount));
            //log
            logRouteEvent("Success_Sync", routeCount);
            return;
        }

        // getRoutesAfter lists the newest first; the oldest goes first, so the synced time only moves forward.
        BusRouteBean route = routes.get(routeCount - 1 - index);
        // For example, with 3 routes, index 0 picks routes[2], the oldest, and index 2 picks
        // routes[0]. The file name is the route name, the underscore-and-14-digit start time, and
        // the extension.
        if (photoTogetherBox.isChecked()) {
            fileName = route.getRouteName()+formatDate(route.getStartTime())+".kmz";
            mimeType = MIME_KMZ;
        }
        else {
            fileName = route.getRouteName()+formatDate(route.getStartTime())+".kml";
            mimeType = MIME_KML;
        }
        // These fields carry the route's identity into the callbacks below.
        // MyApplication.selectedRoute is set before the writers are built, and their constructors
        // take no route argument.
        lastRouteStartTime = route.getStartTime();
        routeId = route.getRid();
        MyApplication.selectedRoute = route;

        // Shows position and total plus the start time. For example, the second of 5 routes shows
        // 2 and 5 along with that route's start time.
        String msg = getString(R.string.sync_index_date, index+1, routeCount, AppUtils.formatTimestamp(lastRouteStartTime, 19));
        setProgressText(msg, fileName);

        // Each route gets fresh, empty Drive contents. Output is written into it and then passed
        // to createFile.
        driveClient.createContents().addOnSuccessListener(this, new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                // Stored in a field because the KMZ path uploads later from
                // ExportKmzTask.onPostExecute, outside this callback.
                driveContents = (DriveContents) o;

                OutputStream outputStream = driveContents.getOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(outputStream);

                Log.d("BusRoutes", "Creating "+fileName+" with "+mimeType);
                // Title and MIME type match the extension chosen above, and the file is starred.
                fileMetadata = new MetadataChangeSet.Builder()
                        .setTitle(fileName)
                        .setMimeType(mimeType)
                        .setStarred(true).build();

                // The KMZ with photos is written on a background thread, and its upload starts
                // only in onPostExecute. This callback returns at once.
                if (photoTogetherBox.isChecked()) {
                    kmzWriter = new KmzWriter(hostActivity, routeDb, bos);
                    // Starting the process of writing the object to the file.

                    BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
                    // One core thread, at most one thread, no keep-alive and an unbounded queue,
                    // so the export task runs alone on its own worker.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0,
                            TimeUnit.MILLISECONDS, taskQueue);
                    new ExportKmzTask().executeOnExecutor(executor);
                    // The task is queued, so shutdown lets it run and then ends the worker.
                    executor.shutdown();
                }
                else {
                    // The KML path writes on the calling thread into the raw stream rather than
                    // the buffered one. The writer is closed before createFile hands the contents
                    // to Drive.
                    KmlWriter2 writer = new KmlWriter2(hostActivity, routeDb, outputStream);
                    writer.writeKml();
                    writer.close();
                    Log.d("BusRoutes", "begin to createGoogleDriveFile---- ");
                    driveClient.createFile(tracksFolder, fileMetadata, driveContents)
                            .addOnSuccessListener(SyncAndRestoreActivity.this, new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    DriveFile file = (DriveFile) o;
                                    Log.d("BusRoutes", "Created: " + file.getDriveId());

                                    // The preference advances after each successful upload, so if
                                    // a later route fails, the next sync starts after the last
                                    // route that made it.
                                    AppUtils.setPrefLong(hostActivity, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", lastRouteStartTime);
                                    // Storing the Drive id lets restore recognise this file later
                                    // through routeExistsByDriveId and skip it.
                                    if (routeDb!=null) BusRouteDatabase.updateRouteDriveId(routeId, file.getDriveId().encodeToString());

                                    // Moves on to the next route through the same post-increment,
                                    // from this success callback.
                                    syncRoute(syncIndex++);
                                }
                            })
                            .addOnFailureListener(SyncAndRestoreActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.e("BusRoutes", "Error creating the file!", e);
                                    // Any failed upload ends the run. Routes already uploaded stay
                                    // recorded in the preference and the database.
                                    showResult("Error creating the file!");
                                }
                            });
                }

            }
        })
        .addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                showResult("Error creating new file content");
            }
        });
    }

    /**
     * These are per-route values shared between syncRoute, its callbacks and ExportKmzTask. Each
     * route overwrites them, which works because only one route is in progress at a time.
     */
    private DriveContents driveContents;
    private String fileName, mimeType;
    private long routeId;
    private MetadataChangeSet fileMetadata;
    private KmzWriter kmzWriter;

    /**
     * Uses the shared format to turn a route's start time in milliseconds into the file-name
     * suffix.
     */
    private String formatDate(long dt) {
        return dateFormat.format(new Date(dt));
    }

    /**
     * Only the result and progress strings are used; the input parameters are ignored. Progress
     * and post-execute callbacks run on the UI thread, so they can update views.
     */
    final class ExportKmzTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            Log.d("BusRoutes", "-----onPreExecute:");
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("BusRoutes", "-onPostExecute:");

            // An archive that could not be written whole is not uploaded.
            if (result == null) {
                showResult("Error creating the file!");
                return;
            }
            // Clears the photo-progress line before the upload starts.
            setProgressText(null, "");
            Log.d("BusRoutes", "begin to createGoogleDriveFile---- ");
            driveClient.createFile(tracksFolder, fileMetadata, driveContents)
                    .addOnSuccessListener(SyncAndRestoreActivity.this, new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            DriveFile file = (DriveFile) o;
                            Log.d("BusRoutes", "Created: " + file.getDriveId());

                            // Same bookkeeping as the KML path: advance the synced time, store the
                            // Drive id, then start the next route.
                            AppUtils.setPrefLong(hostActivity, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", lastRouteStartTime);
                            if (routeDb!=null) BusRouteDatabase.updateRouteDriveId(routeId, file.getDriveId().encodeToString());

                            syncRoute(syncIndex++);
                        }
                    })
                    .addOnFailureListener(SyncAndRestoreActivity.this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e("BusRoutes", "Error creating the file!", e);
                            // An upload failure here also ends the whole sync run.
                            showResult("Error creating the file!");
                        }
                    });
        }

        /**
         * Writes the KMZ archive in the background.
         */
        @Override
        protected String doInBackground(String... params) {
            return writeKmzFile();
        }

        /**
         * The KML goes first, under the conventional KMZ entry name "doc.kml", followed by each
         * photo as an entry of its own. The archive stream is closed in finally even when writing
         * fails. The method returns "", or null when writing failed.
         */
        private String writeKmzFile() {
            try {
                publishProgress("writing kmz file.");
                ZipEntry entry = new ZipEntry("doc.kml");
                // The entry is opened on the KmzWriter's zip stream. The PrintWriter below wraps
                // the same stream, so writeKml's text lands in this entry.
                kmzWriter.zipStream.putNextEntry(entry);
                kmzWriter.writer = new PrintWriter(kmzWriter.zipStream);
                kmzWriter.writeKml();
                // PrintWriter records I/O errors instead of throwing them. checkError flushes
                // pending text and reports any recorded error, which is turned into an IOException
                // here.
                if (kmzWriter.writer.checkError()) throw new IOException("unable to write doc.kml");
                // The KML entry must be closed before photo entries are added to the same stream.
                kmzWriter.zipStream.closeEntry();

                //photo files
                Log.d("BusRoutes", "begin to write photo files ");
                // Photos are found by the time range held in the KmzWriter. A null list is treated
                // as having no photos.
                ArrayList<PhotoBean> photoList = AppUtils.queryPhotosByDate(kmzWriter.contentResolver, kmzWriter.startTime, kmzWriter.endTime);
                if (photoList != null) {
                    int photoCount = photoList.size();
                    Log.d("BusRoutes", "photo count="+photoCount);

                    String path;
                    for(int i=0; i<photoCount; i++) {
                        PhotoBean photo = photoList.get(i);
                        path = photo.getPath();
                        // Shows each photo as its position out of the count plus its path, for
                        // example "2/7: " followed by the path.
                        publishProgress((i+1)+"/"+photoCount+": "+path);
                        KmzWriter.addPhotoToZip(kmzWriter.zipStream, path);
                    }
                }
                else Log.d("BusRoutes", "No photoes!----");

                publishProgress("Done: "+kmzWriter.filePath);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("BusRoutes", "IO Exception when writing kmz file", e);
                return null;
            } finally {
                if (kmzWriter.zipStream != null) {
                    try {
                        kmzWriter.zipStream.close();
                    } catch (java.io.IOException e) {
                        Log.e("BusRoutes", "unable to close kmz output stream.");
                        // A return inside finally replaces the normal "" result, so a failed close
                        // also counts as a failure.
                        return null;
                    }
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... s) {
            // Only the detail line changes; the route's status line stays.
            Log.d("BusRoutes", "-onProgressUpdate:"+s[0]);
            setProgressText(null, s[0]);
        }
    }

    //restore
    MetadataBuffer driveFiles;
    /**
     * Position in driveFiles of the file being handled. restoreFrom's argument and this field move
     * forward together.
     */
    int restoreIndex;
    int restoreTotal;
    int restoreNumber;
    int restoredCount;
    /**
     * Modified time of the file being read, saved to the preference after that file parses.
     */
    long restoreFileTime;

    /**
     * Skips files that are already local inside this loop, then starts one asynchronous open and
     * breaks out. The open's callback calls restoreFrom with the next index. For example, with 3
     * results where the first exists locally: index 0 is skipped, file 1 is opened, its callback
     * calls restoreFrom(2), and after that file, restoreFrom(3) shows the summary.
     */
    final void restoreFrom(int index) {
        while (index >= 0) {
            // Past the last result, the run ends with a summary. showResult is used here so the
            // progress bar and the controls are reset; a zero count gets its own message.
            if (index >= restoreTotal) {
                String msg = (restoredCount==0 ? getString(R.string.no_tracks_to_restore) : getString(R.string.restore_success, restoredCount));
                // The caller receives the restored count as an extra, whatever the count is.
                setResult(RESULT_OK, new Intent().putExtra("com.obvarex.android.busroutes.restoreCount", restoredCount));
                showResult(msg);
                logRouteEvent("Success_Restore", restoredCount);
                return;
            }

            final Metadata item = driveFiles.get(index);
            final DriveId driveId = item.getDriveId();
            boolean isFolder = item.isFolder();
            // Routes uploaded by a sync have their Drive id stored through updateRouteDriveId, so files
            // uploaded from this database are not imported again.
            if(!isFolder && !BusRouteDatabase.routeExistsByDriveId(driveId.encodeToString())) {
                Log.d("BusRoutes", "SAR: To restore: " + item.getTitle() + ".  "+item.getMimeType());
                restoreFileTime = item.getModifiedDate().getTime();
                final String originalFileName = item.getOriginalFilename();

                // A new reader is created for each file and given the database that onResume
                // opened.
                final KmlReader reader = new KmlReader(hostActivity, routeDb, "", originalFileName, true);
                driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY, new OpenFileCallback() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        // Integer percent of the download, for example 512 of 2048 bytes gives 25.
                        // The value is only logged.
                        int progress = (int)(bytesDownloaded * 100 / bytesExpected);
                        Log.d("BusRoutes",  String.format("Loading progress: %d percent", progress));
                    }

                    @Override
                    public void onContents(DriveContents contents) {
                        // The reader gets the encoded Drive id before parsing. That encoding is
                        // the same one routeExistsByDriveId checks on later restores.
                        reader.driveId = driveId.encodeToString();
                        try {
                            InputStream inputStream = contents.getInputStream();
                            reader.parseStream(inputStream);

                            progressText1.setText(String.valueOf(restoreNumber)+". "+reader.routeName);
                            progressText2.setText("");

                            // The preference is only raised here, never lowered. With oldest-first
                            // order, a restore that stops partway resumes after the last file that
                            // parsed.
                            if (restoreFileTime > AppUtils.getPrefLong(hostActivity, "PREFS_RESTORE_TIME", 0)) {
                                Log.d("BusRoutes", "SAR: Restore finished, set GP.PREFS_MODIFIED_DATE_OF_LAST_RESTORED_TRACK to " +
                                    new Date(restoreFileTime).toString());
                                AppUtils.setPrefLong(hostActivity, "PREFS_RESTORE_TIME", restoreFileTime);
                            }

                            restoredCount++;
                            restoreNumber++;
                            // Moves on from inside the callback. Both counters were advanced
                            // first, so the next file shows the next number.
                            restoreFrom(++restoreIndex);
                        }
                        catch (Exception e) {
                            Log.e("BusRoutes", "Exception::", e);
                            showResult("Unable to read contents");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("BusRoutes", "Unable to read contents", e);
                        showResult("Unable to read contents");
                    }
                });
                // Leaves the loop; the restore continues from the open callback.
                break;
            }
            else {
                Log.d("BusRoutes", "SAR: File existed in the phone: " + item.getTitle() + ".  "+item.getMimeType());
                // A folder or an already known file only advances the index, and the loop tries
                // the next entry right away.
                index = ++restoreIndex;
            }
        }
    }

    /**
     * Used for upload metadata and for the restore query's MIME filter, so files this sync uploads
     * match what restore asks for.
     */
    protected static final String MIME_KML = "application/vnd.google-earth.kml+xml";
    protected static final String MIME_KMZ = "application/vnd.google-earth.kmz";
}
