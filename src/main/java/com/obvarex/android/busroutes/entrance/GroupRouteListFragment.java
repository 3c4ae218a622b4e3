/*
 * Shows the shared routes of the group picked in a spinner, read from the local database and
 * topped up from the server through the activity's routeService. Until the activity's database is
 * open, message 63 polls every 150 ms. Once the database is adopted, the spinner is filled, and
 * choosing a group loads its stored routes and then either downloads them in full or asks for star
 * and review counts. Every reply comes back as a message on a weakly bound handler, which saves
 * data and then calls loadSharedRoutes again. The route list, the selected route and the
 * placeholder row at adPosition are shared with other screens through static fields of
 * MyApplication.
 */
package com.obvarex.android.busroutes.entrance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.bean.StarsReviewsBean;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.busroutes.record.RouteScope;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the shared routes of one group in a list that may hold one extra placeholder row at
 * adPosition. It syncs them with the server through the activity's routeService, with replies
 * coming back as messages on handler.
 */
public final class GroupRouteListFragment extends Fragment {

    private String mParam1;
    private String mParam2;
    /**
     * Built once in onCreate and reused for every plain row click.
     */
    private Intent photoIntent;
    /**
     * Reused for every long press and menu-button click; each putExtra with the same key replaces
     * the value left from the previous route.
     */
    private Intent longPressIntent;

    private LinearLayout groupChooser;
    private Spinner groupSpinner;
    private SwipeRefreshLayout refreshLayout;
    private ListView routeListView;
    private TextView emptyHint;

    /**
     * Filled by populateGroupSpinner, in the same order as the spinner entries, so a spinner
     * position is also an index into this list.
     */
    private ArrayList<GroupBean> groups;
    private List<SharedRouteBean> sharedRoutes;
    /**
     * Stays 0 until a group is chosen, and loadSharedRoutes treats 0 as no group.
     */
    private long selectedGroupId;
    /**
     * An index into MyApplication.sharedRoutes, with the placeholder row already skipped, or -1
     * for none; every onScroll callback sets it back to -1.
     */
    private int selectedPosition;

    private AdView adView;
    private boolean adsEnabled;

    /**
     * Set in onAttach and used by nearly every method, so no method should run before the fragment
     * is attached.
     */
    RouteListActivity activity;
    private String userId;
    private InputMethodManager inputMethodManager;
    private final float dimAlpha = 0.8f;
    /**
     * The number of routes read from the database, counted before the placeholder row is appended.
     */
    private int sharedRouteCount;
    /**
     * Stays null until message 63 finds the activity's database open; loading, saving and the
     * onResume refresh all check it first.
     */
    BusRouteDatabase routeDatabase = null;
    protected RouteListAdapter adapter = null;
    /**
     * The list position of the extra row, or -1 when the list has none; it is copied from
     * activity.groupAdPosition on attach and on reload.
     */
    protected int adPosition = -1;
    private GroupRouteListener listener;

    /**
     * Replies from routeService and the fragment's own timers and polls all arrive here, so this
     * handler is where most work is started.
     */
    final Handler handler = new WeakHandler(this);

    public interface GroupRouteListener {
    }

    /**
     * The two strings travel in the argument bundle, so they are still there when the system
     * recreates the fragment, and onCreate reads them back.
     */
    public static GroupRouteListFragment newInstance(String param1, String param2) {
        GroupRouteListFragment fragment = new GroupRouteListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public GroupRouteListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RouteListActivity, otherwise this cast throws. onAttach runs before
        // onCreate, so activity is already set when the intents are built there.
        activity = (RouteListActivity) getActivity();
        userId = AppUtils.getDeviceId(activity);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Taken once here; reloadSharedRoutes reads it again in case the activity has changed it.
        adPosition = activity.groupAdPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BusRoutes", "GRLF:onCreate()---");

        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }

        photoIntent = new Intent(activity, RoutePhotoActivity3.class);
        longPressIntent = new Intent(activity, LongPressRouteListActivity.class);

        // No route is selected yet, so the list later scrolls to the top.
        selectedPosition = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("BusRoutes", "GRLF:onCreateView()---");

        final View view = inflater.inflate(R.layout.fragment_grouproutes_list, container, false);

        groupChooser = (LinearLayout) view.findViewById(R.id.llChooseGroup);
        groupSpinner = (Spinner) view.findViewById(R.id.spGroup);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srGroupRoutes);
        routeListView = (ListView) view.findViewById(R.id.lvGroupRoutes);
        emptyHint = (TextView) view.findViewById(R.id.tvGroupHint);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("BusRoutes", "spGroup selected: " + String.valueOf(position));
                // Saved so populateGroupSpinner can select the same group the next time the
                // spinner is filled.
                AppUtils.setPrefInt(activity, "pref_last_selected_group_position", position);
                // The position indexes groups directly, because the spinner adapter was built from
                // groups in the same order.
                selectedGroupId = groups.get(position).getSgid();
                loadSharedRoutes(selectedGroupId);

                // With nothing stored locally for the group, a full incremental fetch is made.
                // Otherwise the stored routes stay on screen and routeService is pointed at this
                // handler so its replies arrive here.
                if (sharedRoutes == null || sharedRouteCount <= 0) {
                    fetchRoutesFromServer(selectedGroupId);
                } else {
                    if (AppUtils.isNetworkConnected(activity.connectivityManager)) {
                        // routeService sends its replies to whichever handler it holds, so it is
                        // pointed at this fragment before the request is made.
                        activity.routeService.handler = handler;
                        activity.routeService.getStarsReviews(selectedGroupId);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A swipe downloads again, starting from the latest share time stored for the
                // group.
                refreshLayout.setRefreshing(true);
                fetchRoutesFromServer(selectedGroupId);

                // A fallback: if no reply arrives within 4 seconds, message 73 stops the spinner.
                // This also covers the offline case, where fetchRoutesFromServer sends nothing.
                handler.sendEmptyMessageDelayed(73, 4000);

            }
        });

        routeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // hide the soft keyboard when scrolling
                if (inputMethodManager.isActive()) {
                    // Hiding needs a window token, which is taken from whichever view has focus,
                    // and there may be none.
                    View v = activity.getCurrentFocus();
                    if (v != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is at the top and no search
                // is open. This stops a swipe meant for scrolling from starting a download.
                refreshLayout.setEnabled(activity.searchExpanded ? false : firstVisibleItem == 0);
                selectedPosition = -1; // reset

            }
        });

        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position == adPosition) {
					return;
				}

				// Maps the list position to an index in MyApplication.sharedRoutes by skipping the
				// placeholder. With adPosition 3, positions 0 to 2 map to themselves and
				// position 5 maps to index 4.
				if (adPosition < 0) {
					selectedPosition = position;
				} else {
					if (position < adPosition) {
						selectedPosition = position;
					} else {
						selectedPosition = position - 1;
					}
				}
				// The placeholder is appended at the end of the list, so after this mapping an
				// index never lands on it.
				MyApplication.selectedSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);

                startActivityForResult(photoIntent, 117);
            }
        });

        routeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {

				// Returning true consumes the long press on the placeholder, so it does nothing
				// and no plain click follows it.
				if (position == adPosition) {
					return true;
				}

				// The same mapping as for a plain click; see the worked example there.
				if (adPosition < 0) {
					selectedPosition = position;
				} else {
					if (position < adPosition) {
						selectedPosition = position;
					} else {
						selectedPosition = position - 1;
					}
				}
				MyApplication.selectedSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);

                // check if route points exist.
                String points = BusRouteDatabase
                        .getSharedRoutePoints(MyApplication.selectedSharedRoute.getSrid());
                // The route's stored points are attached to the shared selected route object.
                // Whether any exist decides which menu the next screen shows.
                MyApplication.selectedSharedRoute.setPoints(points);
                // An empty string means no points are stored, so the Follow choice is left out of
                // the menu.
                boolean menuFollow = points.length() > 0;
                Log.d("BusRoutes", "points:" + points.length() + ", show Follow menu:" + menuFollow);

                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                        menuFollow ? "shareAndFollowAndDelete" : "shareAndDelete");
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName",
                        MyApplication.selectedSharedRoute.getRouteName());
                longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_shareTime",
                        MyApplication.selectedSharedRoute.getShareTime());
                longPressIntent.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", false);
                // The screen opened here reports its choice as a result code, which
                // onActivityResult handles under request code 104.
                startActivityForResult(longPressIntent, 104);

                return true;
            }
        });

        adView = (AdView) view.findViewById(R.id.ad);

        // With the flag false, only the else branch runs and the ad view is hidden; pause, resume
        // and destroy check the same flag.
        adsEnabled = false;
        if (adsEnabled) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialListener(activity));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        Log.d("BusRoutes", "GRLF:onCreateView finished--");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        Log.d("BusRoutes", "GRLF:onViewCreated---");

        // Starts polling for the activity's database; message 63 posts itself again every 150 ms
        // until the database is open.
        handler.sendEmptyMessage(63);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BusRoutes", "GRLF:onResume---:"
                + String.valueOf(routeDatabase != null) + "," + MyApplication.groupsChanged);
        if (adsEnabled) {
            adView.resume();
        }

        // Another screen can set groupsChanged. The spinner is refilled only once the database has
        // been adopted, and the flag is cleared so this happens only once.
        if (routeDatabase != null && MyApplication.groupsChanged) {
            Log.d("BusRoutes", "GRLF:getGroupListAndSetSpinner---:");
            populateGroupSpinner();
            MyApplication.groupsChanged = false;
        }
        // onStop drops the poll for the database, so it starts again until the database is adopted.
        if (routeDatabase == null && !handler.hasMessages(63)) handler.sendEmptyMessage(63);
    }

    @Override
    public void onPause() {
        Log.d("BusRoutes", "GRLF:onPause---");
        if (adsEnabled) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("BusRoutes", "GRLF:onStop---");
        // Drops the pending database poll, the route and review replies, the network-error message
        // and the refresh timeout, so none of them runs while the fragment is stopped. Messages 58
        // and 198 are not removed.
        handler.removeMessages(63);
        handler.removeMessages(78);
        handler.removeMessages(79);
        handler.removeMessages(199);
        handler.removeMessages(73);
    }

    @Override
    public void onDestroy() {
        if (adsEnabled) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nothing else in the fragment sets or reads the listener.
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BusRoutes", "GRLF:onActivityResult---");
        MyApplication.activityState = 10;

        switch (requestCode) {
            case 117:
                // Reloads the list from the database whatever the result, so changes made on the
                // photo screen show up.
                loadSharedRoutes(selectedGroupId);
                break;

            case 104:
                Log.d("BusRoutes", "GRLF:onActivityResult---longpressRoutelist");
                // Read from the shared selected route, which the long press or menu click set
                // before the menu screen opened.
                String routeName = MyApplication.selectedSharedRoute.getRouteName();
                long groupId = MyApplication.selectedSharedRoute.getSgid();
                long sharedRouteId = MyApplication.selectedSharedRoute.getSrid();
                // Result 3 marks the route deleted, 5 opens the share screen, and 12 switches the
                // record screen to shared mode and opens it; any other code does nothing.
                if (resultCode == 3) {
                    int flag = BusRouteDatabase.markGroupRouteDeleted(groupId, sharedRouteId);
                    // A count above zero means a row was marked; only then is the list reloaded,
                    // so the route drops out of view.
                    if (flag > 0) {
                        activity.showSnackbarText(getString(R.string.routeDeleted) + routeName);
                        Log.d("BusRoutes", "route name:" + routeName + "," + String.valueOf(sharedRouteId) + " is deleted!");
                        loadSharedRoutes(selectedGroupId);
                    } else {
                        activity.showSnackbarText(getString(R.string.routeNotDeleted) + routeName);
                        Log.d("BusRoutes", "route name:" + routeName + "," + String.valueOf(sharedRouteId) + " is NOT deleted!");
                    }

                } else if (resultCode == 5) {
                    Intent shareRouteIntent = new Intent(activity, RouteShareActivity.class);
                    shareRouteIntent.putExtra("com.obvarex.android.busroutes.routeSrid", sharedRouteId);
                    startActivity(shareRouteIntent);

                } else if (resultCode == 12) {
                    MyApplication.recordMode = RouteScope.SHARED;
                    startActivity(new Intent(activity, MainActivity4.class));
                }
                break;

            default:
                break;
        }
    }

    private void stopRefreshing() {
        // The refresh layout is null until onCreateView has run, and a handler message can arrive
        // before that.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

    }

    private void loadSharedRoutes(long sgid) {
        Log.d("BusRoutes", "Display groupRouteList.---");
        // The spinner has not yet chosen a group, so there is nothing to load.
        if (sgid == 0) {
            Log.d("BusRoutes", "---NO group selected.");
            return;
        }

        // Also covers the time before message 63 has adopted the database.
        if (routeDatabase == null || !BusRouteDatabase.isOpen()) {
            Log.d("BusRoutes", "---null == myDB || !myDB.isOpen() = ");
            return;
        }

        // Replaces the whole list with the group's stored routes; the display setting is read from
        // AppUtils on each call.
        sharedRoutes = BusRouteDatabase.getGroupSharedRoutes(
                AppUtils.getRouteDisplayNumber(activity), sgid);
        sharedRouteCount = sharedRoutes.size();
        Log.d("BusRoutes", "---shared routes number:" + sharedRouteCount);
        // The placeholder added below goes into this same list object, so
        // MyApplication.sharedRoutes holds it too, as its last element.
        MyApplication.sharedRoutes = sharedRoutes;

        // The placeholder is added only when adPosition falls within 0..size, the range where
        // the extra row can sit.
        if (adPosition >= 0 && adPosition <= sharedRoutes.size()) {
            sharedRoutes.add(new SharedRouteBean());
        }

        // The first load creates and attaches the adapter. Later loads swap the list into the same
        // adapter, keeping the ListView's adapter in place.
        if (adapter == null) {
            adapter = new RouteListAdapter(activity, sharedRoutes, adPosition, 1, itemClickListener);
            routeListView.setAdapter(adapter);
        } else {
            adapter.routes = sharedRoutes;
            // A new filter, so a search runs over the list now shown.
            adapter.filter = new SharedRouteFilter(adapter, sharedRoutes, 1);
            adapter.adPosition = adPosition;
            adapter.notifyDataSetChanged();
            if (activity.searchExpanded) {
                activity.applySearchFilter();
            }

            // Scrolls so the row just above the last chosen route is at the top. For example,
            // selectedPosition 5 gives setSelection(4). Position 0, or -1 after any scroll,
            // returns to the top.
            if (selectedPosition > 0 && selectedPosition < sharedRoutes.size()) {
                routeListView.setSelection(selectedPosition - 1);
            } else {
                routeListView.setSelection(0);
            }
        }

        Log.d("BusRoutes", "Finished to display shared group routes.---");
    }

    /**
	 * Reloads the shared routes of the selected group and refreshes the list.
	 */
    protected final void reloadSharedRoutes() {
        // Unlike loadSharedRoutes, this checks neither the group id nor the database, so the
        // caller must make sure both are ready.
        adPosition = activity.groupAdPosition;
        sharedRoutes = BusRouteDatabase.getGroupSharedRoutes(
                AppUtils.getRouteDisplayNumber(activity), selectedGroupId);
        sharedRouteCount = sharedRoutes.size();
        Log.d("BusRoutes", "---shared routes number:" + sharedRouteCount);

        // Same placeholder rule as in loadSharedRoutes, applied with the fresh adPosition.
        if (adPosition >= 0 && adPosition <= sharedRoutes.size()) {
            sharedRoutes.add(new SharedRouteBean());
        }
        // Assigned after the placeholder is added; this is the same list object, so the contents
        // match what loadSharedRoutes produces.
        MyApplication.sharedRoutes = sharedRoutes;

        if (adapter == null) {
            adapter = new RouteListAdapter(activity, sharedRoutes, adPosition, 1, itemClickListener);
            routeListView.setAdapter(adapter);
        } else {
            adapter.routes = sharedRoutes;
            // A new filter, so a search runs over the list now shown.
            adapter.filter = new SharedRouteFilter(adapter, sharedRoutes, 1);
            adapter.adPosition = adPosition;
            adapter.notifyDataSetChanged();
        }

    }

    private void populateGroupSpinner() {
        // Every call replaces groups and the spinner adapter, so spinner positions stay in step
        // with the list.
        groups = BusRouteDatabase.getGroups();

        List<String> groupNames = new ArrayList<>();

        for (GroupBean group: groups) {
            groupNames.add(group.getGroupName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, groupNames
        );
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(dataAdapter);

        if (groupNames.size() > 0) {
            groupChooser.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
            // This local is a spinner index and hides the field of the same name; a stored value
            // outside the current group count falls back to the first group.
            int selectedPosition = AppUtils.getPrefInt(activity, "pref_last_selected_group_position", 0);
            if (selectedPosition >= 0 && selectedPosition < groupNames.size()) {
                groupSpinner.setSelection(selectedPosition);
            } else {
                groupSpinner.setSelection(0); // *** will call onItemSelected() callback method ***
            }

        } else {
            groupChooser.setVisibility(View.GONE);
            // No groups exist, so an empty adapter replaces any list of the previous group before
            // the hint is shown.
            adapter = new RouteListAdapter(
                    activity, new ArrayList<>(),
                    new ArrayList<>(), itemClickListener);
            routeListView.setAdapter(adapter);
            emptyHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a tap on a row's image, and opens the same long-press menu that a long press on the
     * row opens.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The clicked view must be an ImageView whose tag is an Integer list position,
            // otherwise the casts throw.
            final int tag = (Integer) ((ImageView) view).getTag();
            if (tag == adPosition) {
                return;
            }

            // Maps the list position to a route index in the same way as the row click handlers.
            if (adPosition < 0) {
                selectedPosition = tag;
            } else {
                if (tag < adPosition) {
                    selectedPosition = tag;
                } else {
                    selectedPosition = tag - 1;
                }
            }
            MyApplication.selectedSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);

            // check if route points exist.
            String points = BusRouteDatabase
                    .getSharedRoutePoints(MyApplication.selectedSharedRoute.getSrid());
            MyApplication.selectedSharedRoute.setPoints(points);
            boolean menuFollow = points.length() > 0;
            Log.d("BusRoutes", "points:" + points.length() + ", show Follow menu:" + menuFollow);

            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type",
                    menuFollow ? "shareAndFollowAndDelete" : "shareAndDelete");
            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName",
                    MyApplication.selectedSharedRoute.getRouteName());
            longPressIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_shareTime",
                    MyApplication.selectedSharedRoute.getShareTime());
            longPressIntent.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", false);
            // The result arrives in onActivityResult under the same request code as a long press,
            // so both paths share its handling.
            startActivityForResult(longPressIntent, 104);

        }
    };

    /**
     * Does nothing when offline; no reply comes, so only the 4-second timeout stops a running
     * refresh.
     */
    private void fetchRoutesFromServer(long sgid) {
        if (AppUtils.isNetworkConnected(activity.connectivityManager)) {
            // Sends the latest share time stored for the group, with this fragment's handler to
            // receive the reply as message 78.
            long prevTime = BusRouteDatabase.getLatestGroupShareTime(sgid);
            activity.routeService.downloadGroupRoutes(sgid, prevTime, handler);
        }

    }

    /**
     * Holds the fragment only weakly, so queued or delayed messages do not keep a destroyed
     * fragment in memory.
     */
    static final class WeakHandler extends Handler {

        private final WeakReference owner;

        public WeakHandler(GroupRouteListFragment fragment) {
            owner = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected the message is only logged and dropped.
            final GroupRouteListFragment fragment = (GroupRouteListFragment) owner.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Reloads from the database; the worker thread in case 79 posts this after its
                    // updates, so the reload runs here and not on that thread.
                    case 58:
                        fragment.loadSharedRoutes(fragment.selectedGroupId);
                        break;

                    case 69:
                        fragment.fetchRoutesFromServer(fragment.selectedGroupId);
                        break;

                    // A reply to downloadGroupRoutes: the spinner is stopped and the routes are
                    // saved and shown by handleRoutesResponse.
                    case 78:
                        fragment.stopRefreshing();
                        fragment.handleRoutesResponse(msg);
                        break;

                    // The refresh timeout posted by onRefresh.
                    case 73:
                        fragment.stopRefreshing();
                        break;

                    case 198:
                        fragment.stopRefreshing();
                        fragment.activity.showSnackbar(R.string.error_parsing_response);
                        break;

                    case 199:
                        fragment.stopRefreshing();
                        fragment.activity.showSnackbar(R.string.network_error);
                        break;

                    case 79:
                        if (fragment.refreshLayout != null) {
                            Log.d("BusRoutes", "GRLF: set refreshing false---5");
                            fragment.refreshLayout.setRefreshing(false);
                        }
                        final ResponseBean responseB = (ResponseBean) msg.obj;
                        // Error code 0 means success; any other code shows the server's message as
                        // the only feedback.
                        if (responseB.getErrorCode() == 0) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    List<StarsReviewsBean> newData;
                                    // When the record count is 0 the JSON is not parsed, no
                                    // database write is made and no reload follows.
                                    if (responseB.getRecordsNumber() > 0) {
                                        try {
                                            newData = JSON
                                                    .parseArray(responseB.getMessage(),
                                                            StarsReviewsBean.class);
                                        } catch (JSONException e) {
                                            Log.e("BusRoutes", "JSONException", e);
                                            fragment.activity.showSnackbarText("Error of parsing response of reviews.");
                                            return;
                                        }
                                        // Updates are skipped if the database was never adopted or
                                        // has been closed since.
                                        if (newData.size() > 0 && fragment.routeDatabase != null
                                                && BusRouteDatabase.isOpen()) {
                                            // All star, review and share counts are written in one
                                            // transaction, marked successful only after every row
                                            // is updated.
                                            BusRouteDatabase
                                                    .beginTransaction();
                                            for (StarsReviewsBean aData : newData) {
                                                BusRouteDatabase
                                                        .execSql(
                                                                "update tInAppShareRoute set stars="
                                                                        + aData.getStars()
                                                                        + ",reviews="
                                                                        + aData.getReviews()
                                                                        + ",shares="
                                                                        + aData.getShares()
                                                                        + " where sid="
                                                                        + aData.getSrid());
                                            }
                                            BusRouteDatabase
                                                    .setTransactionSuccessful();
                                            BusRouteDatabase
                                                    .endTransaction();
                                            fragment.handler
                                                    .sendEmptyMessage(58);
                                        }
                                    }
                                }
                            }).start();
                        } else {
                            Log.e("BusRoutes", "Download Error:" + responseB.getMessage());
                            fragment.activity.showSnackbarText(responseB.getMessage());
                        }

                        // Whatever the outcome of the counts, a route download follows. In this
                        // way, choosing a group that already has stored routes still fetches any
                        // newer ones.
                        fragment.fetchRoutesFromServer(fragment.selectedGroupId);
                        break;

                    case 63:
                        // The database is adopted only once it is open; until then the check
                        // repeats 150 ms later, and onStop cancels the repeat.
                        if (fragment.activity.database != null && BusRouteDatabase.isOpen()) {
                            fragment.routeDatabase = fragment.activity.database;
                            fragment.populateGroupSpinner();
                        } else {
                            fragment.handler.sendEmptyMessageDelayed(63, 150);
                        }
                        break;

                    default:
                        Log.v("BusRoutes", "Unhandled message: " + msg.what);
                        break;
                }

            } else {
                Log.e("BusRoutes", "GRLF: WeakReference is GCed====");
            }
        }
    }

    /**
     * Clears the refresh spinner again, then saves the downloaded routes and shows them.
     */
    private void handleRoutesResponse(Message msg) {
        if (refreshLayout != null) {
            Log.d("BusRoutes", "GRLY:  set refreshing false---6");
            refreshLayout.setRefreshing(false);
        }

        ResponseBean responseBean = (ResponseBean) msg.obj;
        // Error code 0 means success; any other code shows the server's message as a snackbar, and
        // the list is left as it is.
        if (responseBean.getErrorCode() == 0) {
            List<SharedRouteBean> newSharedRoutes;
            // Zero records means nothing newer exists, so the list is not reloaded.
            if (responseBean.getRecordsNumber() > 0) {
                try {
                    newSharedRoutes = JSON.parseArray(responseBean.getMessage(), SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("BusRoutes", "JSONException", e);
                    activity.showSnackbarText("Error of parsing response of routes.");
                    return;
                }

                // Saves each route one at a time, with no transaction. If the database is not
                // open, the routes are dropped, and the reload below shows only what was already
                // stored.
                if (newSharedRoutes.size() > 0 && routeDatabase != null && BusRouteDatabase.isOpen()) {
                    for (SharedRouteBean newSharedRoute : newSharedRoutes) {
                        BusRouteDatabase.saveSharedRoute(newSharedRoute);
                    }
                }

                // Reloads from the database, not from newSharedRoutes, so the list shows the saved
                // routes merged with the stored ones.
                loadSharedRoutes(selectedGroupId);
            }
        } else {
            Log.e("BusRoutes", "Download Error:" + responseBean.getMessage());
            activity.showSnackbarText(responseBean.getMessage());
        }

    }
}
