/*
 * Shows the user's own recorded routes in a list and handles taps, long presses and overflow-menu
 * clicks on them. When the view is created it posts message 63, which polls every 150 ms until the
 * host activity's database is open and then loads the list. Each selection sets the chosen route
 * both in this fragment and in MyApplication.selectedRoute. It then opens the photo screen
 * (request 111) or a long-press menu (request 104). onActivityResult reads that menu's result code
 * and deletes, shares, charts, exports, edits or starts recording. The loaded list, plus one ad
 * placeholder when the ad position is in range, is stored as MyApplication.routes. Every index
 * mapping assumes that layout.
 */
package com.obvarex.android.busroutes.entrance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.LongPressRouteListActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.RouteShareActivity;
import com.obvarex.android.busroutes.SpeedAltitudeChartActivity;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.io.gpx.GpxExporter;
import com.obvarex.android.busroutes.io.kml.KmlWriter2;
import com.obvarex.android.busroutes.io.kmz.KmzWriter;
import com.obvarex.android.busroutes.io.sync2.GoogleDriveExporter;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.busroutes.record.RouteScope;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment listing my routes.
 */
public final class MyRoutesFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach; every later callback relies on the host being a RouteListActivity.
     */
    private RouteListActivity activity;
    private String argument1;
    private String argument2;
    private Resources resources;

    /**
     * This is an index into MyApplication.routes with the ad row already removed. It stays -1
     * until a route is picked.
     */
    private int selectedPosition = -1;
    private List<BusRouteBean> routes;
    private BusRouteBean selectedRoute;
    /**
     * Stays null until the polling message finds the activity's database open; displayRouteList
     * and refreshRouteData do nothing while it is null.
     */
    private BusRouteDatabase routeDatabase;

    private InputMethodManager inputMethodManager;

    /**
     * Deal with long-pressing on My-Routes list.
     */
    private Intent longPressIntent;

    /**
     * Deal with viewing photos
     */
    private Intent photoIntent;

    /**
     * Deal with viewing speed-chart
     */
    private Intent speedChartIntent;

    private RouteListCallback listener;

    /**
     * Created when the fragment is constructed, so the polling can start as soon as onViewCreated
     * runs.
     */
    private final Handler handler = new WeakHandler(this);

    static final class WeakHandler extends Handler {
        /**
         * The weak reference lets a pending delayed message outlive the fragment without keeping
         * it in memory; once collected, the message is only logged.
         */
        private final WeakReference fragmentRef;

        public WeakHandler(MyRoutesFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyRoutesFragment f = (MyRoutesFragment) fragmentRef.get();
            if (f != null) {
                switch (msg.what) {
                    case 63:
                        // The database may not be ready yet, so the handler posts itself again
                        // after 150 ms until it is. The list is displayed once, after
                        // routeDatabase has been copied from the activity.
                        if (f.activity.database != null && BusRouteDatabase.isOpen()) {
                            f.routeDatabase = f.activity.database;
                            f.displayRouteList();
                        } else {
                            f.handler.sendEmptyMessageDelayed(63, 150L);
                        }
                        break;
                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        break;
                }
            } else {
                Log.e("BusRoutes", "MRLF: " + "WeakReference is GCed===");
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyRoutesFragment.
     */
    public static MyRoutesFragment newInstance(String param1, String param2) {
        MyRoutesFragment fragment = new MyRoutesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The ad position is copied once here. Only refreshRouteData reads it again from the
        // activity.
        activity = (RouteListActivity) getActivity();
        inputMethodManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        adRowPosition = activity.myAdPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BusRoutes", "MRLF:onCreate()---");
        if (getArguments() != null) {
            argument1 = getArguments().getString(ARG_PARAM1);
            argument2 = getArguments().getString(ARG_PARAM2);
        }
        // The intents need the activity, which onAttach has already set because attach comes
        // before create.
        longPressIntent = new Intent(activity, LongPressRouteListActivity.class);
        photoIntent = new Intent(activity, RoutePhotoActivity2.class);
        speedChartIntent = new Intent(activity, SpeedAltitudeChartActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("BusRoutes", "MRLF:onCreateView---");
        final View rootView = inflater.inflate(
                R.layout.fragment_myroutes_list, container, false);
        final ListView lv = ((ListView) rootView.findViewById(android.R.id.list));
        lv.setOnItemLongClickListener(this);
        resources = getResources();

        final FloatingActionButton fab1 = (FloatingActionButton)
                rootView.findViewById(R.id.fab1);
        fab1.setBackgroundTintList(ColorStateList
                .valueOf(resources.getColor(R.color.pink)));
        fab1.setRippleColor(resources.getColor(R.color.pink_pressed));
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity,
                        MainActivity4.class));
            }
        });
        // The button is fully wired and then hidden, so showing it again only needs a visibility
        // change.
        fab1.setVisibility(View.GONE);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the soft keyboard, but only if an input method is
                // active and some view in the activity has focus.
                if (inputMethodManager.isActive()) {
                    if (activity.getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(
                                activity.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // doesn't need to be implemented
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("BusRoutes", "MRLF:onViewCreated---");
        view.setBackgroundColor(Color.WHITE);
        // This starts the polling loop described in WeakHandler; onStop removes any pending copy.
        handler.sendEmptyMessage(63);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BusRoutes", "MRLF:onResume---");
        // The refresh flag is cleared after one reload, so later resumes skip the database until
        // something sets the flag again.
        if (MyApplication.myRoutesNeedRefresh) {
            displayRouteList();
            MyApplication.myRoutesNeedRefresh = false;
            MyApplication.myRoutesChanged = true;   // the main screen's list reloads too
        }
    }

    @Override
    public void onPause() {
        Log.d("BusRoutes", "MRLF:onPause---");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BusRoutes", "MRLF:onStop---");
        // Stops the 150 ms retry loop so it does not keep running while the fragment is stopped.
        handler.removeMessages(63);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The callback interface has no methods, so clearing this only drops the reference.
        listener = null;
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // Taps are ignored until a list is loaded. With the ad in range the list is never empty,
        // so tapping the ad row ends at its own check.
        if (MyApplication.routes != null
                && MyApplication.routes.size() > 0) {
            // The selected Route is saved in MyApplication.selectedRoute,
            // which can be used by all activities/fragments in the program.
            if (position == adRowPosition)
                return; // this is the position for ad
            else if (adRowPosition < 0)
                selectedPosition = position;
            else if (position < adRowPosition)
                selectedPosition = position;
            else
                selectedPosition = position - 1;
            // The index is shifted past the ad row first. With the ad at 2, tapping row 3 selects
            // route 2.
            selectedRoute = MyApplication.routes.get(selectedPosition);
            MyApplication.selectedRoute = selectedRoute;
            // The photo screen reads the route from MyApplication.selectedRoute; its result
            // arrives in the else branch of onActivityResult with request code 111.
            startActivityForResult(photoIntent, 111);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
        activity.logEvent("LongClickMyTracksList");
        // Only long presses from this fragment's own list are handled.
        if (av.getId() == android.R.id.list) {
            if (MyApplication.routes == null
                    || MyApplication.routes.size() <= 0)
                return true;
            if (position == adRowPosition)
                return true; // this is the position for ad
            else if (adRowPosition < 0)
                selectedPosition = position;
            else if (position < adRowPosition)
                selectedPosition = position;
            else
                selectedPosition = position - 1;
            selectedRoute = MyApplication.routes.get(selectedPosition);
            MyApplication.selectedRoute = selectedRoute;
            // These extras tell the menu activity which route it is for. The same extras are also
            // written by overflowClickListener.
            longPressIntent.putExtra(
                    "com.obvarex.android.busroutes.intentExtraName_action",
                    "action_longpress_routelist");
            longPressIntent.putExtra(
                    "com.obvarex.android.busroutes.intentExtraName_routeName",
                    selectedRoute.getRouteName());
            longPressIntent.putExtra(
                    "com.obvarex.android.busroutes.intentExtraName_routeDesc",
                    selectedRoute.getRouteDesc());
            longPressIntent.putExtra(
                    "com.obvarex.android.busroutes.intentExtraName_routeType1",
                    selectedRoute.getRouteType());
            longPressIntent.putExtra(
                    "com.obvarex.android.busroutes.intentExtraName_routeType2", "");
            longPressIntent.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", true);
            startActivityForResult(longPressIntent, 104);
        }
        return true;
    }

    /**
     * Adapter for MyRoutes List.
     */
    protected MyRouteListAdapter routeAdapter = null;

    /**
     * Where is the ad placed?
     */
    protected int adRowPosition = -1;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        Log.d("BusRoutes", "MRLF:onActivityResult---");
        // Set for every returning request before the request code is checked.
        MyApplication.activityState = 10;
        if (104 == requestCode) {
            Log.d("BusRoutes", "MRLF:onActivityResult---longpressRoutelist");
            // RESULT_CANCELED means nothing was chosen.
            if (resultCode == Activity.RESULT_CANCELED)
                return;
            // The result code carries the menu choice: 3 delete, 5 share, 6 speed chart, 8 export,
            // 4 edit, 12 start recording; other codes do nothing.
            switch (resultCode) {
                case 3: {
                    final long rid = selectedRoute.getRid();
                    // The markers removed are those whose time falls in the route's start-to-end
                    // span, and they are removed even if no route row was deleted. The list
                    // reloads only when the route count is above zero.
                    final int deletedRouteCount = BusRouteDatabase.deleteRoute(rid);
                    final long startTime = selectedRoute.getStartTime();
                    final long endTime = selectedRoute.getEndTime();
                    final int deletedMarkerCount = BusRouteDatabase.deleteMarkersInRange(startTime, endTime);
                    if (deletedRouteCount > 0) {
                        final String deletedRouteName = selectedRoute.getRouteName();
                        activity.showSnackbarText(
                                getString(R.string.routeDeleted) + deletedRouteName);
                        Log.d("BusRoutes", "route(" + deletedRouteName
                                + ") is deleted, " + deletedMarkerCount
                                + " markers deleted.");
                        displayRouteList();
                        MyApplication.myRoutesChanged = true;
                    }
                    break;
                }
                case 5:
                    if (selectedRoute != null) {
                        final Intent intentShare =
                                new Intent(activity, RouteShareActivity.class);
                        intentShare.putExtra("com.obvarex.android.busroutes.routeSrid",
                                selectedRoute.getSrid());
                        startActivity(intentShare);
                    }
                    break;
                case 6:
                    if (selectedRoute != null) {
                        final long[] routeTime = new long[]{selectedRoute.getStartTime(),
                                selectedRoute.getEndTime()};
                        final float routeSpeed = selectedRoute.getAverageSpeed();
                        final float maxSpeed = selectedRoute.getMaxSpeed();
                        // A chart needs movement: a route of 10 or less in distance, or with a top
                        // speed below 0.1, shows a message and opens nothing.
                        if (selectedRoute.getDistance() <= 10f || maxSpeed < 0.1) {
                            activity.showSnackbar(R.string.no_speed);
                            return;
                        }
                        speedChartIntent.putExtra(
                                "com.obvarex.android.busroutes.intentExtraName_routeName",
                                selectedRoute.getRouteName());
                        speedChartIntent.putExtra(
                                "com.obvarex.android.busroutes.intentExtraName_routeSpeed",
                                routeSpeed);
                        speedChartIntent.putExtra(
                                "com.obvarex.android.busroutes.intentExtraName_routeTime",
                                routeTime);
                        startActivity(speedChartIntent);
                    }
                    break;
                case 8:
                    // This case checks the global selected route rather than the fragment field.
                    // The result data must carry both the export type and the export target.
                    if (MyApplication.selectedRoute != null) {
                        final String exportType = data.getExtras().getString(
                                "com.obvarex.android.busroutes.exportType");
                        final String exportTo = data.getExtras().getString(
                                "com.obvarex.android.busroutes.exportTo");
                        Log.d("BusRoutes", "export type:" + exportType
                                + ", to:" + exportTo);
                        if (exportTo.equals("PHONE")) {
                            if ("GPX".equals(exportType)) {
                                activity.logEvent("ExportGpxToLocal");
                                GpxExporter.exportRoute(activity);
                            } else if ("KML".equals(exportType)) {
                                activity.logEvent("ExportKmlToLocal");
                                final KmlWriter2 kw = new KmlWriter2(activity, routeDatabase);
                                kw.writeKml();
                                kw.close();
                            } else if ("KMZ".equals(exportType)) {
                                activity.logEvent("ExportKmzToLocal");
                                final KmzWriter kzw = new KmzWriter(activity, routeDatabase);
                                kzw.startWriting();
                            }
                        } else if (exportTo.equals("GOOGLEDRIVE")) {
                            // If the type is not GPX, KML or KMZ, the Drive export falls back to
                            // "gpx" and no event is logged.
                            String fileType = "gpx";
                            if ("GPX".equals(exportType)) {
                                fileType = "gpx";
                                activity.logEvent("ExportGpxToDrive");
                            } else if ("KML".equals(exportType)) {
                                fileType = "kml";
                                activity.logEvent("ExportKmlToDrive");
                            } else if ("KMZ".equals(exportType)) {
                                fileType = "kmz";
                                activity.logEvent("ExportKmzToDrive");
                            }
                            final GoogleDriveExporter driveExporter =
                                    new GoogleDriveExporter(activity, routeDatabase, fileType);
                            driveExporter.writeFile();
                        }
                    }
                    break;
                case 4:
                    final Bundle b = data.getExtras();
                    final String userInput = b.getString("com.obvarex.android.busroutes.intentExtraName_routeName");
                    final String userInputDesc = b.getString("com.obvarex.android.busroutes.intentExtraName_routeDesc");
                    final int userInputType = b.getInt("com.obvarex.android.busroutes.intentExtraName_routeType1");
                    final long userInputBegin = b.getLong("com.obvarex.android.busroutes.intentExtraName_routeBegin");
                    final long userInputEnd = b.getLong("com.obvarex.android.busroutes.intentExtraName_routeEnd");
                    // An empty name stops the edit before anything is saved, so the description
                    // and type are left unchanged too.
                    if ("".equals(userInput)) { //There is no need to rename:
                        Log.d("BusRoutes", "route name is empty, No need to rename:");
                        activity.showSnackbar(R.string.giveRouteNameHint);
                        return;
                    }
                    if (selectedRoute != null) {
                        final long routeId = selectedRoute.getRid();
                        // Routes with a duration under 1000 only get a new name and description.
                        // Longer ones also get the new begin and end times and a photo count
                        // recounted over that range.
                        if (selectedRoute.getDuration() < 1000) {
                            BusRouteDatabase.updateRouteName(routeId, userInput, userInputDesc);
                            activity.showSnackbarText("Only route name and desc can be edited to such route.");
                        } else {
                            final int photoNumber = AppUtils.countPhotos(activity.getContentResolver(), userInputBegin, userInputEnd);
                            BusRouteDatabase.updateRouteSummary(routeId, userInput, userInputDesc, userInputBegin, userInputEnd, photoNumber);
                        }
                        // The type is written in both branches. The route is then read back from
                        // the database, so the global selection holds the saved values.
                        BusRouteDatabase.updateRouteType(routeId, userInputType);
                        MyApplication.selectedRoute = BusRouteDatabase.getRouteById(routeId);
                        displayRouteList(); // Update UI to display new route
                        Log.d("BusRoutes", "route is renamed:" + userInput);
                        MyApplication.myRoutesChanged = true;
                        // If it is a shared route, update the shared copy too
                        final long srid = selectedRoute.getSrid();
                        // Only a shared id above 1000 also renames the shared copy, sending the
                        // device id with the new name and description.
                        if (srid > 1000) {
                            activity.routeService.renameSharedRoute(srid, AppUtils.getDeviceId(activity), userInput, userInputDesc);
                        }
                    }
                    break;
                case 12:
                    MyApplication.recordMode = RouteScope.LOCAL;
                    startActivity(new Intent(activity, MainActivity4.class));
                    break;
                default:
                    break;
            }
        } else { // deal with the Route Photo Result
            Log.d("BusRoutes", "return from RoutePhoto---");
            if (resultCode == 11) {
                Log.d("BusRoutes", "route list should be refreshed");
                displayRouteList();
            }
        }
    }

    public void displayRouteList() {
        Log.d("BusRoutes", "MRLF:display myRouteList.");
        if (routeDatabase != null && BusRouteDatabase.isOpen()) {
            // The route count comes from the user's display setting, and the fetched list replaces
            // the global list. Because of this, indexes stored earlier refer to the new order.
            routes = BusRouteDatabase.getRecentRoutes(AppUtils.getRouteDisplayNumber(activity));
            Log.d("BusRoutes", "MRLF:Route number = " + routes.size());
            MyApplication.routes = routes;
            if (routes.size() == 0) {
                Log.d("BusRoutes", "MRLF:No Route.");
            }
            // The placeholder is added only when the ad position is within 0..size; a position
            // equal to size puts the ad last. With 4 routes and ad position 4 there are 5 rows,
            // ending with the ad. With ad position 6 no placeholder is added and no ad row is
            // shown. With no routes and ad position 0 the list is one ad row. The list is also
            // MyApplication.routes, so that list holds the placeholder too.
            if (adRowPosition >= 0 && adRowPosition <= routes.size())
                routes.add(new BusRouteBean());

            routeAdapter = new MyRouteListAdapter(activity, routes, adRowPosition,
                    overflowClickListener);
            setListAdapter(routeAdapter);
            // The activity is told the list is showing only when it has asked for that through
            // notifyListDisplayed.
            if (activity.notifyListDisplayed) {
                activity.onListDisplayed();
            }
            // The list scrolls to one row above the last chosen route so that route stays in view;
            // a chosen index of 5 selects row 4. A chosen index of 0, or one past the new list
            // end, goes to the top.
            if (selectedPosition > 0 && selectedPosition < routes.size()) {
                setSelection(selectedPosition - 1);
            } else {
                setSelection(0);
            }
            Log.d("BusRoutes", "MRLF:finished to display my routes.");
        }
    }

    /**
     * View.onClickListener to handle clicks on the Overflow ImageView
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ImageView iv = (ImageView) v;
            // The tag is the raw list position set by the adapter's getView, so the ad offset is
            // undone below, just as for a tap.
            final int position = (int) iv.getTag();
            if (MyApplication.routes != null
                    && MyApplication.routes.size() > 0) {
                // The selected Route is saved in MyApplication.selectedRoute,
                // which can be used by all activities/fragments in the program.
                if (position == adRowPosition) {
                    return; // this is the position for ad
                } else if (adRowPosition < 0) {
                    selectedPosition = position;
                } else if (position < adRowPosition) {
                    selectedPosition = position;
                } else {
                    selectedPosition = position - 1;
                }
                selectedRoute = MyApplication.routes.get(selectedPosition);
                MyApplication.selectedRoute = selectedRoute;
                longPressIntent.putExtra(
                        "com.obvarex.android.busroutes.intentExtraName_action",
                        "action_longpress_routelist");
                longPressIntent.putExtra(
                        "com.obvarex.android.busroutes.intentExtraName_routeName",
                        selectedRoute.getRouteName());
                longPressIntent.putExtra(
                        "com.obvarex.android.busroutes.intentExtraName_routeDesc",
                        selectedRoute.getRouteDesc());
                longPressIntent.putExtra(
                        "com.obvarex.android.busroutes.intentExtraName_routeType1",
                        selectedRoute.getRouteType());
                longPressIntent.putExtra(
                        "com.obvarex.android.busroutes.intentExtraName_routeType2", "");
                longPressIntent.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", true);
                // The overflow icon opens the same menu as a long press, and its result is handled
                // by the same request-104 branch.
                startActivityForResult(longPressIntent, 104);
            }
        }
    };

    /**
     * Reloads the routes and reads the activity's ad position again, keeping the current adapter
     * when there is one. Unlike displayRouteList, it leaves the scroll position and the selection
     * alone.
     */
    protected void refreshRouteData() {
        if (routeDatabase != null && BusRouteDatabase.isOpen()) {
            adRowPosition = activity.myAdPosition;
            routes = BusRouteDatabase
                    .getRecentRoutes(AppUtils.getRouteDisplayNumber(activity));
            if (adRowPosition >= 0 && adRowPosition <= routes.size()) {
                routes.add(new BusRouteBean());
            }
            MyApplication.routes = routes;

            if (routeAdapter == null) {
                routeAdapter = new MyRouteListAdapter(activity, routes, adRowPosition, overflowClickListener);
                setListAdapter(routeAdapter);
            } else {
                // The adapter's list, filter and ad position are all replaced before
                // notifyDataSetChanged, so the next redraw and the next search both use the new
                // list.
                routeAdapter.routes = routes;
                // A new filter, so a search runs over the list now shown.
                routeAdapter.routeFilter = new RouteFilter(routeAdapter, routes);
                routeAdapter.adRowPosition = adRowPosition;
                routeAdapter.notifyDataSetChanged();
            }
        }
    }

    public interface RouteListCallback {

    }
}
