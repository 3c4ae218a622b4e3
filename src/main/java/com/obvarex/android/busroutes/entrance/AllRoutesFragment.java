/*
 * Shows the shared bus routes stored in the local database as a list with filter tabs, and keeps
 * that list in step with a server. After the view is built, a handler message polls until the
 * host's database is open. It then loads the list and asks the host's route service for star and
 * review counts. That reply starts a background update and then a download of newer routes, which
 * are saved before the list is redrawn. Taps pass the chosen route through
 * MyApplication.selectedSharedRoute to a photo screen or a long-press menu, whose results return
 * to onActivityResult. An optional ad slot shifts every list position after it by one.
 */
package com.obvarex.android.busroutes.entrance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.InterstitialListener;
import com.obvarex.android.busroutes.LongPressRouteListActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePhotoActivity3;
import com.obvarex.android.busroutes.RouteShareActivity;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.busroutes.record.RouteScope;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

public final class AllRoutesFragment extends Fragment implements View.OnClickListener{
    private final float dialogWidthRatio = 0.80f;
    /**
     * Receives all server replies and timed steps; it is a WeakRouteHandler so queued or delayed
     * messages do not keep the fragment reachable.
     */
    final Handler handler;
    RouteListActivity hostActivity;
    BusRouteDatabase routeDatabase;
    protected  RouteListAdapter adapter = null;
    private ListView routeListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private InputMethodManager inputMethodManager;
    private Intent routePhotoIntent;
    private Intent longPressIntent;
    /**
     * Index into MyApplication.receivedRoutes of the route last opened or long-pressed, or -1; a
     * scroll resets it, and displaySharedRoutes uses it to restore the scroll position.
     */
    private int mPendingPosition;
    /**
     * List row of the ad slot, copied from the host; -1 means no ad, so list rows and route
     * indexes are equal.
     */
    protected int iAdPosition = -1;
    /**
     * With iCountryClickCount below, counts tab clicks: only the first click on the type or
     * country tab lists at once, and later clicks open a picker dialog first.
     */
    private int iTypeClickCount = 0;
    private int iCountryClickCount = 0;
    private RouteListListener routeListListener;
    private AdView adView;
    private boolean bAdOn;
    private View rootView;
    protected LinearLayout routesChooseLayout;
    protected TextView tvAllRoutes;
    protected TextView tvTypeRoutes;
    protected TextView tvCountryRoutes;
    /**
     * Country code used as the filter for every tab except the type tab; defaults to the device
     * locale's country and is saved to preferences when picked.
     */
    private String selectedCountry;
    private String[] routeTypeNames;
    /**
     * Choices offered by the country picker: a fixed set until the database is ready, then
     * replaced by the countries stored in it.
     */
    private String[] countryCodes;

    /**
     * Selected route type stored as the picker index plus 10, so 10 is the first entry of
     * route_type_arrays; tab 3 passes it as its filter string.
     */
    private int iTypeOfSelectedRoute;
    /**
     * Click handler the adapter puts on a row's image; the image's tag holds the row position,
     * which is mapped past the ad slot as in a long press and opens the same long-press menu.
     */
    private View.OnClickListener itemClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            ImageView imageView = (ImageView)v;
            int pos = (Integer) imageView.getTag();
            if (pos == iAdPosition) return;
            int tmpPos = -1;
            // Rows after the ad slot are one past their route: with iAdPosition 3, row 5 maps to
            // route 4 and row 2 stays 2.
            if(iAdPosition<0) tmpPos = pos;
            else if(pos<iAdPosition) tmpPos = pos;
            else tmpPos = pos - 1;
            mPendingPosition = tmpPos;

            MyApplication.selectedSharedRoute = MyApplication.receivedRoutes.get(tmpPos);
            // A non-empty points string lets the menu also offer following the route.
            String points = BusRouteDatabase.getSharedRoutePoints(MyApplication.selectedSharedRoute.getSrid());
            MyApplication.selectedSharedRoute.setPoints(points);
            boolean bFollow = points.length() > 0;
            Log.d("BusRoutes", "points:" + points.length()
                    + ", show Follow menu:" + bFollow);

            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                    bFollow ? "shareAndFollowAndDelete" : "shareAndDelete");
            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", MyApplication.selectedSharedRoute.getRouteName());
            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_shareTime", MyApplication.selectedSharedRoute.getShareTime());
            longPressIntent.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", false);

            // Request code 104 is handled in onActivityResult, which acts on
            // MyApplication.selectedSharedRoute set above.
            startActivityForResult(longPressIntent, 104);
        }
    };

    /**
     * Tab value passed as the tag to displaySharedRoutes: 0 all, 1 photo, 2 country, 3 type; -1
     * until a tab is first chosen.
     */
    private int iSelectedTab = -1;
    /**
     * View id of the highlighted tab, kept with iSelectedTab so a rebuilt view can restore the
     * highlight.
     */
    private int selectedViewId = -1;
    private List<SharedRouteBean> sharedRoutes;
    private int sharedRouteCount = 0;
    /**
     * Share time of the first route of the last loaded list, or 0 when it was empty; sent with
     * each download request.
     */
    private long latestShareTime = 0;
    private String firstArg;
    private String secondArg;

    public AllRoutesFragment() {
        // The no-argument Handler binds to the thread that constructs the fragment, and every
        // message below runs on that thread.
        handler = new WeakRouteHandler(this);
    }

    /**
     * Stores both arguments in the fragment's bundle so they survive recreation by the system;
     * onCreate reads them back.
     */
    public static AllRoutesFragment newInstance(final String firstArg, final String secondArg) {
        final AllRoutesFragment allRoutesFragment = new AllRoutesFragment();

        final Bundle args = new Bundle();
        args.putString("param1", firstArg);
        args.putString("param2", secondArg);
        allRoutesFragment.setArguments(args);

        return allRoutesFragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must be a RouteListActivity; onCreate and every handler step read its database,
        // route service and search state.
        hostActivity = (RouteListActivity) getActivity();
        inputMethodManager = (InputMethodManager)hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Also read again in reloadRoutes; displaySharedRoutes uses whichever value was read last.
        iAdPosition = hostActivity.globalAdPosition;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d("BusRoutes", "ARLF : onCreate()---");

        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

        // The type picker and tvTypeRoutes both index into this array.
        routeTypeNames = getResources().getStringArray(R.array.route_type_arrays);

        routePhotoIntent = new Intent(hostActivity, RoutePhotoActivity3.class);
        longPressIntent = new Intent(hostActivity, LongPressRouteListActivity.class);

        // A new fragment starts with no remembered route and no tab, so onCreateView picks the All
        // tab.
        mPendingPosition = -1;
        iSelectedTab = -1;
        selectedViewId = -1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d("BusRoutes", "ARLF :  onCreateView---");
        rootView = inflater.inflate(R.layout.fragment_allroutes_list, container, false);
        routesChooseLayout = (LinearLayout)rootView.findViewById(R.id.llRoutesChoose);
        tvAllRoutes = (TextView)rootView.findViewById(R.id.tvAllRoutes);
        tvTypeRoutes = (TextView)rootView.findViewById(R.id.tvTypeRoutes);
        tvCountryRoutes = (TextView)rootView.findViewById(R.id.tvCountryRoutes);

        // With no saved type, the default 10 shows routeTypeNames[10 - 10], the first type name.
        iTypeOfSelectedRoute = AppUtils.getPrefInt(hostActivity, "PREFS_TYPE_OF_SELECTED_ROUTE", 10);
        if (iTypeOfSelectedRoute >= 10) {
            tvTypeRoutes.setText(routeTypeNames[iTypeOfSelectedRoute - 10]);
        }

        selectedCountry = AppUtils.getPrefString(hostActivity, "PREFS_COUNTRY_OF_SELECTED_ROUTE",
                Locale.getDefault().getCountry());
        // Fallback country codes, used until message 63 loads them from the database.
        countryCodes = new String[] {"US", "ES", "FR", "BR", "AT", "NL"};
        tvCountryRoutes.setText(selectedCountry);

        tvAllRoutes.setOnClickListener(this);
        tvTypeRoutes.setOnClickListener(this);
        tvCountryRoutes.setOnClickListener(this);
        rootView.findViewById(R.id.tvPhotoRoutes).setOnClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srAllRoutes);
        routeListView = (ListView)rootView.findViewById(R.id.lvAllRoutes);
        // Cleared so the next display builds an adapter for this new ListView instead of updating
        // one bound to an old view.
        adapter = null;
        Log.d("BusRoutes", "ARLF : iSelectedTabPosition=" + iSelectedTab);
        // A first view selects the All tab; a view rebuilt while the fragment kept its state only
        // restores the highlight on the saved tab.
        if(iSelectedTab<0) {
            setSelectedTab(R.id.tvAllRoutes);
            iSelectedTab = 0;
        } else {
            rootView.findViewById(selectedViewId).setSelected(true);
        }

        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                // fetchLatestRoutes does nothing without a network, so then only the delayed
                // message 73 stops the indicator.
                fetchLatestRoutes();
                // stop the refresh indicator after a timeout
                handler.sendEmptyMessageDelayed(73, 4000L);
            }
        });

        routeListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Any scroll state change hides an open soft keyboard, using the window of
                // whichever view has focus.
                if(inputMethodManager.isActive()){
                    View focusView = hostActivity.getCurrentFocus();
                    if(focusView!=null) {
                        inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // Pull-to-refresh only works while the first row is at the top and the host's
                // search is closed, so a pull in mid-list scrolls instead.
                mSwipeRefreshLayout.setEnabled(!hostActivity.searchExpanded && firstVisibleItem == 0);
                // Any scroll drops the remembered route, so the next redisplay starts at the top.
                mPendingPosition=-1;
            }
        });

        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // The ad row ignores taps.
                if (position == iAdPosition) {
                    return;
                }

                //iAdPosition>=0 && position>iAdPosition -> position=position-1
                if(iAdPosition<0) {
                    mPendingPosition = position;
                } else {
                    if(position<iAdPosition)
                        mPendingPosition = position;
                    else
                        mPendingPosition = position - 1;
                }

                // The photo screen gets the route through MyApplication.selectedSharedRoute;
                // request 110 makes onActivityResult redisplay the current tab.
                MyApplication.selectedSharedRoute = MyApplication.receivedRoutes.get(mPendingPosition);
                startActivityForResult(routePhotoIntent, 110);

            }
        });

        routeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                hostActivity.logEvent("LongClickAllTracksList");
                if (position == iAdPosition) {
                    // Returning true consumes the long press, so no item click follows, including
                    // on the ad row.
                    return true;
                }

                if(iAdPosition<0) {
                    mPendingPosition = position;
                } else {
                    if(position<iAdPosition)
                        mPendingPosition = position;
                    else
                        mPendingPosition = position - 1;
                }

                MyApplication.selectedSharedRoute = MyApplication.receivedRoutes.get(mPendingPosition);
                String points = BusRouteDatabase.getSharedRoutePoints(MyApplication.selectedSharedRoute.getSrid());
                MyApplication.selectedSharedRoute.setPoints(points);
                boolean bFollow = points.length() > 0;
                Log.d("BusRoutes", "points:" + points.length()
                        + ", show Follow menu:" + bFollow);
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                        bFollow ? "shareAndFollowAndDelete" : "shareAndDelete");
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", MyApplication.selectedSharedRoute.getRouteName());
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_shareTime", MyApplication.selectedSharedRoute.getShareTime());
                longPressIntent.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", false);

                startActivityForResult(longPressIntent, 104);
                return true;
            }
        });

        // bAdOn is set false here, so the ad view is hidden, and onResume, onPause and onDestroy
        // skip their ad calls.
        adView = (AdView)rootView.findViewById(R.id.ad);
        bAdOn = false;
        if(bAdOn) {
            adView.setVisibility(View.VISIBLE);

            adView.setAdListener(new InterstitialListener(hostActivity));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        Log.d("BusRoutes", "ARLF : onCreateView finished--");
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);

        // Starts the database poll, message 63, which does the first load; the list stays empty
        // until it succeeds.
        handler.sendEmptyMessage(63);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BusRoutes", "ARLF :  onResume---");
        if(bAdOn) adView.resume();
    }

    @Override
    public void onPause() {
        if(bAdOn) adView.pause();
        Log.d("BusRoutes", "ARLF :  onPause---");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BusRoutes", "ARLF :  onStop---");
        // Removes pending messages so no delayed poll, indicator stop or queued reply redraws the
        // list while the fragment is stopped.
        handler.removeMessages(78);
        handler.removeMessages(79);
        handler.removeMessages(58);
        handler.removeMessages(73);
        handler.removeMessages(63);
        handler.removeMessages(199);
    }

    @Override
    public void onDestroy() {
        if(bAdOn) adView.destroy();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        routeListListener = null;
    }

    @Override
    public void onActivityResult(final int iRequest, final int iResult, final Intent intent){
        Log.d("BusRoutes", "ARLF : onActivityResult---");
        MyApplication.activityState = 10;
        // Back from the photo screen: redisplay the current tab, choosing All if no tab is chosen
        // yet.
        if(iRequest == 110) {
            if(iSelectedTab<0)
            {
                setSelectedTab(R.id.tvAllRoutes);
                iSelectedTab = 0;
            }
            displaySharedRoutes(2, iSelectedTab);
        } else if(iRequest == 104) {
            Log.d("BusRoutes", "ARLF : onActivityResult---longpressRoutelist");
            // Acts on the route stored when the long-press menu opened; the result codes come from
            // that menu.
            String routeName = MyApplication.selectedSharedRoute.getRouteName();
            long dbID = MyApplication.selectedSharedRoute.getSrid();
            if (iResult == 3) { // delete
                // The list is redrawn only when at least one row changed; otherwise the route
                // stays listed and a snackbar says it was not deleted.
                int iEffectedRecordNum = BusRouteDatabase.markGroupRouteDeleted(0L, dbID);
                if (iEffectedRecordNum > 0) {
                    hostActivity.showSnackbarText(getString(R.string.routeDeleted)+routeName);
                    Log.d("BusRoutes", "route name:" + routeName + ","+String.valueOf(dbID)+" is deleted!");
                    if(iSelectedTab<0)
                    {
                        setSelectedTab(R.id.tvAllRoutes);
                        iSelectedTab = 0;
                    }

                    displaySharedRoutes(3, iSelectedTab);
                } else {
                    hostActivity.showSnackbarText(getString(R.string.routeNotDeleted)+routeName);
                    Log.d("BusRoutes", "route name:" + routeName + ","+String.valueOf(dbID)+" is NOT deleted!");
                }
            } else if (iResult == 5) { // share
                Intent shareTrackdIntent = new Intent(hostActivity,
                        RouteShareActivity.class);
                shareTrackdIntent.putExtra("com.obvarex.android.busroutes.routeSrid", dbID);
                startActivity(shareTrackdIntent);
            } else if (iResult == 12) { // follow / record
                // The route and its points stay in MyApplication.selectedSharedRoute from the long
                // press; no extras are passed.
                MyApplication.recordMode = RouteScope.SHARED;
                Intent intent2 = new Intent(hostActivity, MainActivity4.class);
                startActivity(intent2);
            }
        }
    }

    /**
     * Empty interface; routeListListener has this type and is only cleared in onDetach.
     */
    public interface RouteListListener {
    }

    /**
     * Each tab click sets iSelectedTab to the tag that displaySharedRoutes filters by, then
     * redraws the list.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if(id == R.id.tvAllRoutes) {
            Log.d("BusRoutes", "all routes is clicked----");
            setSelectedTab(R.id.tvAllRoutes);
            iSelectedTab = 0;
            displaySharedRoutes(10, iSelectedTab);
        } else if(id == R.id.tvTypeRoutes){
            setSelectedTab(R.id.tvTypeRoutes);
            iSelectedTab = 3;
            iTypeClickCount++;
            // The first type-tab click lists by the saved type; later clicks, or a stored value
            // below 10, open the picker, whose choice is saved before the redraw.
            if(iTypeClickCount == 1 && iTypeOfSelectedRoute >= 10) {
                displaySharedRoutes(10, iSelectedTab);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
                        .setTitle(R.string.type_routes);
                DialogInterface.OnClickListener routeTypeClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        // which is the picker index, so the third entry stores 12 and shows
                        // routeTypeNames[2].
                        iTypeOfSelectedRoute = which+10;
                        tvTypeRoutes.setText(routeTypeNames[which]);
                        AppUtils.setPrefInt(hostActivity, "PREFS_TYPE_OF_SELECTED_ROUTE", iTypeOfSelectedRoute);
                        displaySharedRoutes(10, iSelectedTab);
                    }
                };
                builder.setItems(builder.getContext().getResources()
                        .getTextArray(R.array.route_type_arrays), routeTypeClickListener);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // Width is 70% of the display and height 80%, as worked out by setDialogSize.
                setDialogSize(dialog, 0.7f);
            }


        } else if(id == R.id.tvPhotoRoutes){
            setSelectedTab(R.id.tvPhotoRoutes);
            iSelectedTab = 1;
            displaySharedRoutes(10, iSelectedTab);
        } else if(id == R.id.tvCountryRoutes){
            setSelectedTab(R.id.tvCountryRoutes);
            iSelectedTab = 2;
            iCountryClickCount++;
            if(iCountryClickCount == 1) {
                displaySharedRoutes(10, iSelectedTab);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
                        .setTitle(R.string.country_routes);
                DialogInterface.OnClickListener countryClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        // which indexes the same array given to setItems; the pick is saved and
                        // becomes the filter for every non-type tab.
                        selectedCountry = countryCodes[which];
                        tvCountryRoutes.setText(selectedCountry);
                        AppUtils.setPrefString(hostActivity,
                                "PREFS_COUNTRY_OF_SELECTED_ROUTE", selectedCountry);
                        displaySharedRoutes(10, iSelectedTab);
                    }
                };
                builder.setItems(countryCodes, countryClickListener);
                final AlertDialog dialog = builder.create();
                dialog.show();
                setDialogSize(dialog, 0.6f);
            }
        }
    }

    /**
     * Resizes a dialog that has been shown: width is v times the display width, height is 80% of
     * the display height, centred; a 1080 x 1920 display with v 0.6 gives 648 x 1536.
     */
    private void setDialogSize(final Dialog dialog, final float v) {
        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int)(display.getWidth() * v);
        lp.height = (int)(display.getHeight() * 0.8);
        dialog.getWindow().setAttributes(lp);
    }

    protected final void setSelectedTab(final int id) {
        // Clicking the highlighted tab again changes nothing; -1 means nothing was highlighted
        // yet, so nothing is cleared.
        if (selectedViewId != id) {
            rootView.findViewById(id).setSelected(true);
            if (selectedViewId >= 0) {
                rootView.findViewById(selectedViewId).setSelected(false);
            }
            selectedViewId = id;
        }
    }

    private void stopRefreshing() {
        if(mSwipeRefreshLayout!=null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reloads the routes for tab tag from the database and rebinds the list; messageMode is only
     * logged. Does nothing until message 63 has set routeDatabase while the database is open.
     */
    private void displaySharedRoutes(final int messageMode, final int tag) {
        Log.d("BusRoutes", "ARLF : display sharedRouteList."+messageMode);
        if (null == routeDatabase || !BusRouteDatabase.isOpen()) {
            Log.d("BusRoutes", "ARLF : null == myDB || !myDB.isOpen() = ");
            return;
        }

        int routeDisplayNumber = AppUtils.getRouteDisplayNumber(hostActivity);
        // Tab 3 filters by the type value as a string and every other tab gets the country code,
        // with at most getRouteDisplayNumber routes.
        sharedRoutes = BusRouteDatabase.getGlobalSharedRoutes(routeDisplayNumber, tag,
                tag == 3 ? String.valueOf(iTypeOfSelectedRoute) : selectedCountry);
        sharedRouteCount = sharedRoutes.size();
        if (sharedRouteCount > 0) {
            latestShareTime = sharedRoutes.get(0).getShareTime();
        } else {
            latestShareTime = 0;
        }
        Log.d("BusRoutes", "ARLF : shared routes number:" + sharedRouteCount);
        // This is the same list object as sharedRoutes, so the placeholder appended next is in it
        // too. With 5 routes and iAdPosition 5 the list grows to 6 and the ad is the last row;
        // with iAdPosition 7 nothing is appended.
        MyApplication.receivedRoutes = sharedRoutes;
        // append a placeholder row for the ad when its index lies within the list
        if(iAdPosition>=0 && iAdPosition<=sharedRouteCount) sharedRoutes.add(new SharedRouteBean());

        // The first display after a new view builds the adapter; later displays swap its data in
        // place.
        if (adapter == null) {
            adapter = new RouteListAdapter(hostActivity, sharedRoutes, iAdPosition, 2, itemClickListener);
            // Assign adapter to ListView
            routeListView.setAdapter(adapter);
        } else {
            adapter.routes = sharedRoutes;
            // A new filter, so a search runs over the list now shown.
            adapter.filter = new SharedRouteFilter(adapter, sharedRoutes, 2);
            adapter.notifyDataSetChanged();
            // An open search is run again, so the rows shown stay filtered.
            if(hostActivity.searchExpanded) {
                hostActivity.applySearchFilter();
            }

            // Scrolls to one row above the last opened route: route 4 of 10 selects row 3. Route
            // 0, or any value out of range, including -1 after a scroll, goes to the top.
            if(mPendingPosition >0 && mPendingPosition < sharedRouteCount) {
                routeListView.setSelection(mPendingPosition - 1);
            } else {
                routeListView.setSelection(0);
            }

        }

        Log.d("BusRoutes", "ARLF : finished to display shared routes.");
    }

    /**
     * Reloads from the database with the host's current ad position, always using tag 0 and the
     * country filter, and leaves the tab state and scroll position alone; the adapter's ad
     * position is updated with its rows.
     */
    protected final void reloadRoutes(){
        iAdPosition = hostActivity.globalAdPosition;
        sharedRoutes = BusRouteDatabase.getGlobalSharedRoutes(AppUtils.getRouteDisplayNumber(hostActivity), 0, selectedCountry);
        sharedRouteCount = sharedRoutes.size();
        if(sharedRouteCount>0){
            latestShareTime = sharedRoutes.get(0).getShareTime();
        } else {
            latestShareTime = 0;
        }
        // Here the placeholder is appended before receivedRoutes is set; either way both names
        // point to the same list.
        if(iAdPosition>=0 && iAdPosition<=sharedRouteCount) sharedRoutes.add(new SharedRouteBean());
        MyApplication.receivedRoutes = sharedRoutes;

        if(adapter==null) {
            adapter = new RouteListAdapter(hostActivity, sharedRoutes, iAdPosition, 2, itemClickListener);
            routeListView.setAdapter(adapter);
        } else {
            adapter.routes = sharedRoutes;
            // A new filter, so a search runs over the list now shown.
            adapter.filter = new SharedRouteFilter(adapter, sharedRoutes, 2);
            adapter.adPosition = iAdPosition;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the fragment's message-driven steps through a weak reference, so a collected fragment
     * only produces a log line. Usual order: 63 loads the list, then downloads routes or requests
     * stars and reviews; reply 79 updates those counts on a worker thread and then downloads
     * routes; reply 78 saves the routes and redraws; 58 redraws after the worker's update.
     */
    static final class WeakRouteHandler extends Handler {
        private final WeakReference fragmentRef;

        public WeakRouteHandler(final AllRoutesFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final AllRoutesFragment fragment = (AllRoutesFragment) fragmentRef.get();

            if (fragment != null) {
                switch (msg.what) {
                    case 63: { // check whether the database is ready
                        Log.d("BusRoutes", "ARLF :  MSG_CHECK_IS_DB_READY");
                        // Polls every 150 ms until the host has a database and it is open; onStop
                        // removes a pending poll.
                        if(null == fragment.hostActivity.database || !BusRouteDatabase.isOpen()) {
                            fragment.handler.sendEmptyMessageDelayed(63, 150);
                            return;
                        }
                        fragment.routeDatabase = fragment.hostActivity.database;
                        // Replaces the fixed country list with the countries stored so far.
                        fragment.countryCodes = BusRouteDatabase.getCountries();
                        fragment.displaySharedRoutes(1, fragment.iSelectedTab);
                        // An empty local list downloads at once; otherwise star and review counts
                        // are requested first, and their reply, 79, starts the download.
                        if (fragment.sharedRoutes == null
                                || fragment.sharedRouteCount <= 0) {
                            fragment.fetchLatestRoutes();
                        } else {
                            if (AppUtils.isNetworkConnected(fragment.hostActivity.connectivityManager)) {
                                // Points the route service at this handler so its replies arrive
                                // here.
                                fragment.hostActivity.routeService.handler = fragment.handler;
                                fragment.hostActivity.routeService.getStarsReviews(0L);
                            } else {
                                Log.e("BusRoutes", "No Internet connection.");
                            }
                        }
                    }
                    break;
                    case 58: { // database updated
                        if (fragment.iSelectedTab < 0) {
                            fragment.setSelectedTab(R.id.tvAllRoutes);
                            fragment.iSelectedTab = 0;
                        }
                        fragment.displaySharedRoutes(5, fragment.iSelectedTab);
                    }
                    break;
                    case 78: { // shared routes list returned
                        fragment.stopRefreshing();
                        // msg.obj must be a ResponseBean; a JSON parse failure only shows a
                        // snackbar and leaves the list as it was.
                        ResponseBean response = (ResponseBean) msg.obj;

                        if (response.getErrorCode() == 0) {
                            if (response.getRecordsNumber() > 0) {
                                List<SharedRouteBean> routeList;
                                try {

                                    routeList = JSON.parseArray(
                                            response.getMessage(),
                                            SharedRouteBean.class);
                                } catch (JSONException e) {
                                    Log.e("BusRoutes", "JSONException", e);
                                    fragment.hostActivity.showSnackbarText("Error of parsing response of routes.");
                                    return;
                                }

                                if (fragment.routeDatabase != null
                                        && BusRouteDatabase.isOpen()) {
                                    // A time above 1000 means routes were already stored, so the
                                    // last downloaded item's time is used, otherwise the first
                                    // item's; displaySharedRoutes below sets it again from the
                                    // first stored route.
                                    if(fragment.latestShareTime>1000) {
                                        fragment.latestShareTime = routeList.get(routeList.size()-1).getShareTime();
                                    } else {
                                        fragment.latestShareTime = routeList.get(0).getShareTime();
                                    }

                                    // Saves every route and records each non-empty country, so the
                                    // country picker offers it after the reload below.
                                    for (SharedRouteBean route : routeList) {
                                        BusRouteDatabase.saveSharedRoute(route);
                                        if(!"".equals(route.getCountry())) {
                                            BusRouteDatabase.saveCountry(route.getCountry());
                                        }
                                    }

                                    fragment.countryCodes = BusRouteDatabase.getCountries();
                                    fragment.displaySharedRoutes(4, fragment.iSelectedTab);
                                }
                            }
                        } else {
                            Log.e("BusRoutes", "Download Error:"
                                    + response.getMessage());
                            fragment.hostActivity.showSnackbarText(response.getMessage());
                        }
                    }
                    break;
                    // Network error reply: shows a message and stops the refresh indicator.
                    case 199: {
                        fragment.hostActivity.showSnackbar(R.string.network_error);
                        fragment.stopRefreshing();
                    }
                    break;
                    case 198:
                        fragment.stopRefreshing();
                        fragment.hostActivity.showSnackbar(R.string.error_parsing_response);
                        break;
                    // Sent 4 s after a pull-to-refresh.
                    case 73: // stop refreshing
                        fragment.stopRefreshing();
                        break;
                    case 79: { // stars and reviews returned
                        if(fragment.mSwipeRefreshLayout!=null) {
                            Log.d("BusRoutes", "ARLF-StarReview: set refreshing false---5");
                            fragment.mSwipeRefreshLayout.setRefreshing(false);
                        }
                        ResponseBean response = (ResponseBean) msg.obj;
                        if (response.getErrorCode() == 0) {
                            // The database update runs on a new thread and posts message 58 when
                            // it is done, so the redraw runs on this handler's thread.
                            new Thread(new StarsReviewsUpdater(fragment, response)).start();
                        } else {
                            Log.e("BusRoutes", "Download Error:"
                                    + response.getMessage());
                            fragment.hostActivity.showSnackbarText(response.getMessage());
                        }

                        // Routes are downloaded whether the stars and reviews reply succeeded or
                        // not, without waiting for the update thread.
                        fragment.fetchLatestRoutes();
                    }
                    break;
                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                }
            } else {
                Log.e("BusRoutes", "ARLF :  WeakReference is GCed====");
            }
        }


    }

    /**
     * Requests shared routes from the server if a connection is available.
     * */
    private void fetchLatestRoutes(){
        // Does nothing without a network; the refresh indicator then stops only through message
        // 73.
        if (AppUtils.isNetworkConnected(hostActivity.connectivityManager)) {
            hostActivity.routeService.handler = handler;

            Log.d("BusRoutes", "The latest share time: "+new Timestamp(latestShareTime).toString());
            // Sends latestShareTime, the share time of the first route last loaded, or 0 for an
            // empty list; the reply arrives as message 78.
            hostActivity.routeService.downloadGroupRoutes(0L, latestShareTime, handler);
        } else {
            Log.e("BusRoutes", "No Internet connection.");
        }
    }
}
