/*
 * Drives a screen with three lists: the user's own recorded routes, saved map markers, and routes
 * shared within a chosen group. Selections in each list are mirrored as map overlays drawn through
 * MainActivity4. A row click flips the bean's selected flag and the row background, then either
 * draws or removes a marker overlay directly, or posts a message to WeakMessageHandler, which
 * draws a route's polyline and stations and also selects the markers recorded inside that route's
 * time window. Overlay handles are kept in maps keyed by route id and in MarkerIdRegistry so that
 * hiding and clearing can find them later. refresh must run before the selection, marker and
 * export methods because it loads myRoutes, markers and their adapters. Network replies for
 * groups, group routes and route details return to the same handler under numeric what codes.
 */
package com.obvarex.android.busroutes.record;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.AesEncryptor;
import com.obvarex.android.busroutes.LongPressRouteListActivity;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RouteMapDrawer;
import com.obvarex.android.busroutes.RouteService;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.io.kml.KmlWriter;
import com.obvarex.android.busroutes.util.TimeFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned by MainActivity4, which constructs it with its own views already inflated and calls
 * refresh, reloadAll, selectTab and the marker methods; package-private fields are read by the
 * activity and by the nested handler.
 */
public final class RecordPanel {
	
	/**
	 * Package-private so WeakMessageHandler can call the activity's drawing methods and
	 * showMessage through a panel reference.
	 */
	MainActivity4 activity;
	private BusRouteDatabase db;
	private MarkerIdRegistry markerRegistry;
	
	private String deviceId;	//DeviceId
	/**
	 * One Intent is reused for every long-press and info-window launch, so extras put for one row
	 * stay on it until they are overwritten or removed.
	 */
	Intent launchIntentLongPressListener; //to launch LongPressRouteListActivity from MainActivity.
	
	private Spinner spinnerGroup;
	
	//for gotoMapCheckBox
	private CheckBox cbx2;
	/**
	 * Unticked by the click handlers through performClick whenever a route is opened on the map,
	 * so its own listener runs as though the user had cleared it.
	 */
	CheckBox cbxAlwaysCenter;
	
	//views to hide in case of empty list
	private LinearLayout myRoutesLayout;
	LinearLayout markerListLayout;
	private LinearLayout groupRoutesLayout;
	
	//Route List
	ArrayList<BusRouteBean> myRoutes=null;
	//for long-press:
	BusRouteBean selectedRoute=null;
	/**
	 * Row index read from the long-press icon's tag; it stays valid only while myRoutes is not
	 * reloaded.
	 */
	int selectedRouteIndex;
	/**
	 * Polylines and station markers drawn for own routes, keyed by rid, so that msgHideRoute and
	 * clearRouteOverlays can remove exactly what was drawn; the two shared maps do the same for
	 * group routes keyed by srid.
	 */
	private Map<Long, RouteMapDrawer> myRouteOverlays;
	private Map<Long, ArrayList<Marker>> myRouteMarkers;
	private Map<Long, RouteMapDrawer> sharedRouteOverlays;
	private Map<Long, ArrayList<Marker>> sharedRouteMarkers;
	
	//Marker List
	List<MarkerBean> markers;
	//for long-press:
	MarkerBean selectedMarker;
	/**
	 * Starts at -1 until a marker row is clicked, saved or picked from an info window;
	 * removeSelectedMarker and triggerSelectedMarkerClick use it as a position in markers.
	 */
	int selectedMarkerIndex=-1;
	long selectedMarkerId;
	MarkerListAdapter markersAdapter;
	
	MyRouteListAdapter myRoutesAdapter;
	//group routes
	private ListView lvGroupRoutes;
	private SharedRouteListAdapter groupRoutesAdapter;
	
	//group
	long selectedGroupId;
	ArrayList<GroupBean> groups;
	//for group routes long-press:
	SharedRouteBean selectedSharedRoute=null;
	int selectedSharedRouteIndex;
	ArrayList<SharedRouteBean> sharedRoutes=null;
	int selectedGroupRouteIndex;
	
	//constant to identify messages sending to handler
    private static final int msgShowRoute=301;
    private static final int msgHideRoute=302;
    private static final int msgShowGroupRoute=305;
    private static final int msgReserved=306;
	
	/**
	 * Lower bound for loadMarkers, so every marker stamped after this instant and before the
	 * current time is listed.
	 */
	private long minimumTime;
	
	/**
	 * Drawing is deferred through this handler, so a row click returns first and the map work then
	 * runs on the handler's looper.
	 */
	final Handler handler = new WeakMessageHandler(this);	//for messaging
	
	TextView hintText;	//to hint when RouteList is empty.
	CheckBox cbxGotoMap;	//"goto map" checkbox
	
	/**
	 * Long-press menu for an own route. The icon's tag is cast to an Integer row index. If the
	 * route is not yet shown, a simulated row click draws it before the menu opens, so the route
	 * being acted on is also the one on the map.
	 */
	private View.OnClickListener longPressListenerMyRoute = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
        	final ImageView iv=(ImageView) view;
        	selectedRouteIndex=(Integer) iv.getTag();	//record index for later use.
			BusRouteBean route=myRoutes.get(selectedRouteIndex);
			activity.longPressedRoute=route;
			
        	if(!route.getSelected()) {
	            //Simulate an item click
        		myRoutesList.performItemClick(myRoutesAdapter.getView(selectedRouteIndex, null, null)
	            		, selectedRouteIndex , route.getRid());
				//notify adapter to change checkbox image because selected item is changed.
	            myRoutesAdapter.notifyDataSetChanged();
        	}
        	
        	MyApplication.selectedRoute = route;
        	// Puts the action, name, description and ownership extras and opens
        	// LongPressRouteListActivity; the result comes back to the activity under request code
        	// 122.
        	launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
        	launchIntentLongPressListener.removeExtra("com.obvarex.android.busroutes.intentExtraName_action_type");	//left by a group route
        	launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", route.getRouteName());
        	launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc", route.getRouteDesc());
        	launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", true);
			activity.startActivityForResult(launchIntentLongPressListener, 122);
		}
	};
	
	/**
	 * Same flow for a group route, except the row is not selected on the map first and the
	 * action_type extra is set; the result comes back under request code 123.
	 */
	private View.OnClickListener longPressListenerSharedRoute = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
        	final ImageView iv
				=(ImageView) view;
        	selectedSharedRouteIndex=(Integer) iv.getTag();	//record index for later use.
			SharedRouteBean sharedRoute=sharedRoutes.get(selectedSharedRouteIndex);
			activity.longPressedSharedRoute=sharedRoute;
			MyApplication.selectedSharedRoute=sharedRoute;
			launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_longpress_routelist");
			launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_action_type", "shareAndDelete");
			launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", sharedRoute.getRouteName());
			launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_routeDesc", sharedRoute.getRouteDesc());
			launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.isMyOwnRoute", true);
			activity.startActivityForResult(launchIntentLongPressListener, 123);
		}
	};
	
	private View.OnClickListener infoWindowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        // The tag is read as a row index into markers; the launch happens only while the list
	        // is non-empty, and the result comes back under request code 118.
	        final ImageView iv=(ImageView) v;
	        int index = (Integer) iv.getTag();	//record index for later use.
        	if(markers!=null && markers.size()>0){	//ListView
        		selectedMarkerIndex=index;
        		selectedMarker=markers.get(selectedMarkerIndex);
        		selectedMarkerId=selectedMarker.getMid();
        		
        		launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_action", "action_click_infowindow");
        		launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_routeName", selectedMarker.getTitle());
        		launchIntentLongPressListener.putExtra("com.obvarex.android.busroutes.intentExtraName_markerColorId", selectedMarker.getColor());
				activity.startActivityForResult(launchIntentLongPressListener, 118);	//go edit marker
        	}
	        
	        return;
		}
	};
	
	ListView myRoutesList;
	private ListView markersList;
	/**
	 * -1 matches no view, so the first selectTab call finds nothing to deselect.
	 */
	private int lastSelectedTab = -1;
	
	/**
	 * Joins ids in saveSelectedMarkerIds and splits them in restoreSelectedMarkers, so both must
	 * use the same value.
	 */
	private final String idSeparator=";"; //the separator between saved marker ids

	/**
	 * Looks up every list, spinner and checkbox from the activity's current layout and wires the
	 * click handlers; list data is not loaded until refresh.
	 */
	RecordPanel(MainActivity4 activity, BusRouteDatabase db){
		this.activity = activity;
		this.db = db;
		deviceId=AppUtils.getDeviceId(activity);
		launchIntentLongPressListener = new Intent(this.activity,LongPressRouteListActivity.class);
		myRoutesLayout = ((LinearLayout) this.activity.findViewById(R.id.llMyRoutesList));
		markerListLayout = ((LinearLayout) this.activity.findViewById(R.id.llMarkerList));
		groupRoutesLayout = ((LinearLayout) this.activity.findViewById(R.id.llGroupRoutesList));
		myRoutesList = ((ListView) this.activity.findViewById(R.id.lvMyRoutes));
		markersList = ((ListView) this.activity.findViewById(R.id.lvMarkerList));
		lvGroupRoutes = ((ListView) this.activity.findViewById(R.id.lvGroupRoutes));
		spinnerGroup = (Spinner) this.activity.findViewById(R.id.spGroup);
		hintText=(TextView) this.activity.findViewById(R.id.tvHintOfNothing);
		cbxGotoMap=(CheckBox) this.activity.findViewById(R.id.cbxGotoMap);
		cbxGotoMap.performClick();	//mimic user's click
		cbx2=(CheckBox) this.activity.findViewById(R.id.cbxGotoMap);
		cbx2.performClick();
		cbxAlwaysCenter=(CheckBox) this.activity.findViewById(R.id.cbxAlwaysCenter);
		
		// Parsed once so that loadMarkers can list everything after this fixed instant.
		minimumTime = AppUtils.parseTimestamp("2010-01-01 00:00:01");
		
		// Toggles one own route. Selecting it records it in MyApplication.selectedRoute,
		// highlights the row and posts msgShowRoute; deselecting clears it and posts msgHideRoute.
		// The handler reads selectedRoute, so this field must be set before the message is sent.
		// The bounds check ignores clicks that arrive while the list is null, empty or shorter
		// than the index.
		myRoutesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long selectedMyRouteId) {
			Log.d("BusRoutes", "========MyRouteListItem clicked:"+index);

			if(myRoutes!=null && myRoutes.size()>0 && index<myRoutes.size()) {
				selectedRoute = myRoutes.get(index);
				if(selectedRoute.getSelected()) {
					MyApplication.selectedRoute=null;
					selectedRoute.setSelected(false);
					view.setBackgroundResource(0);
					handler.sendEmptyMessage(msgHideRoute);
				}
				else {
					MyApplication.selectedRoute=selectedRoute;
					selectedRoute.setSelected(true);
					view.setBackgroundResource(R.color.route_marker_row_clicked_background);
	        		handler.sendEmptyMessage(msgShowRoute);
		        	// Switching to the map tab happens only when the "goto map" box is ticked and
		        	// only for a newly shown route, never for a hidden one.
		        	if(cbxGotoMap.isChecked()){	//"goto map" checkbox
		        		RecordPanel.this.activity.showMapTab();	//to map tab
		        	}
		        	if(cbxAlwaysCenter.isChecked()) {
		            	cbxAlwaysCenter.performClick();	//mimic user's click
		            }
				}
			}
 		}
		});
		
		// Marker rows toggle independently, so any number can be shown at once; the overlay is
		// drawn or removed at once instead of through the handler.
		markersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long markerId) {
			if(markers!=null && markers.size()>0 && index<markers.size()) {
				Log.d("BusRoutes", "marker item clicked---");
				selectedMarkerIndex = index;
				selectedMarker=markers.get(selectedMarkerIndex);
				selectedMarkerId=selectedMarker.getMid();
				if(selectedMarker.getSelected()){
					selectedMarker.setSelected(false);
					view.setBackgroundResource(0);
					removeMarkerOverlay(selectedMarkerId);
				}
				else{
					selectedMarker.setSelected(true);
					view.setBackgroundResource(R.color.route_marker_row_clicked_background);
					showMarkerOverlay(selectedMarker,selectedMarkerId);
					
				}
			}
 		}
		});
		
		//group routes list
		lvGroupRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			if(sharedRoutes!=null && sharedRoutes.size()>0 && index<sharedRoutes.size()) {
				selectedGroupRouteIndex = index;
				selectedSharedRoute = sharedRoutes.get(selectedGroupRouteIndex);
				MyApplication.selectedSharedRoute=null;
				//Hide previous one, if any
				clearGroupRouteOverlays();
				//Show this one
	        	RecordPanel.this.activity.showMapTab();	//to map tab
				handler.sendEmptyMessage(msgShowGroupRoute);	//show route on map
	            if(cbxAlwaysCenter.isChecked()) {
	            	cbxAlwaysCenter.performClick();	//mimic user's click
	            }
			}
 		}
		});
		
		//"Group" Spinner
		spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 		    // Persists the chosen position so fillGroupSpinner can restore it later. Routes are
 		    // reloaded only when the group id changes, so selecting the same group again, for
 		    // example after fillGroupSpinner re-adds the adapter, neither reloads nor downloads.
 		    // groups must be in the same order as the spinner items for pos to match.
 		    @Override
 		    public void onItemSelected(AdapterView<?> parent, View view, int pos,	long id) {
 		    	Log.d("BusRoutes", "spGroup selected: "+pos);
 		    	AppUtils.setPrefInt(RecordPanel.this.activity, "pref_last_selected_group_position", pos);
 		    	if(groups.get(pos).getSgid()!=selectedGroupId){
 		    		selectedGroupId=groups.get(pos).getSgid();
 		    		//Populate the group routes into list view
 		    		showGroupRoutes(selectedGroupId);
 		    		//Download the group routes and add them to the list view
 		    		if(AppUtils.isNetworkConnected(RecordPanel.this.activity)) {
 		    			Log.d("BusRoutes", "download group routes---");
 		    			// Sends the newest stored share time for this group with the handler that
 		    			// receives the reply; local routes are shown first, so the list is filled
 		    			// even without a network.
 		    			long groupLatestSharingTime = BusRouteDatabase.getLatestGroupShareTime(selectedGroupId);
 		        		RecordPanel.this.activity.routeService.downloadGroupRoutes(selectedGroupId, groupLatestSharingTime, handler);
 		        	} else {
 		        		Log.d("BusRoutes", "No Internet connection!");
 		        		RecordPanel.this.activity.showMessage(RecordPanel.this.activity.getString(R.string.connect_to_internet));
 		        	}
 		    	}
 		    }

 		    @Override
 		    public void onNothingSelected(AdapterView<?> parent) {
 		      // Do nothing.
 		    }
 		});
	}
	
	/**
	 * To load and refresh ListViews
	 */
	public void refresh() {
		// Own routes and markers are loaded first; the shared-route overlay maps are then
		// replaced, and any old handles still in them are no longer reachable, which is why
		// reloadAll clears the overlays before calling this.
		loadMyRoutes();
		loadMarkers();
		
		//Initialize drawlists
		sharedRouteOverlays = new HashMap<Long, RouteMapDrawer>();
		sharedRouteMarkers = new HashMap<Long, ArrayList<Marker>>();

		//Populate Group Spinner
		groups = BusRouteDatabase.getGroups();
		fillGroupSpinner(groups);	//will auto-show routes of last selected group
	}

	/**
	 * Load my owned route list
	 */
	private void loadMyRoutes() {
		// The maps are replaced before the database check so later put and get calls find a map
		// even when the database is closed and the lists stay unloaded.
		myRouteOverlays = new HashMap<Long, RouteMapDrawer>();
		myRouteMarkers = new HashMap<Long, ArrayList<Marker>>();

		if (null == db || !BusRouteDatabase.isOpen()) {
			return;
		}

		// The number of routes listed comes from the user's display setting, most recent first as
		// the method name states.
		myRoutes = BusRouteDatabase.getRecentRoutes(AppUtils.getRouteDisplayNumber(activity));
		myRoutesAdapter = new MyRouteListAdapter(activity, myRoutes, longPressListenerMyRoute);
		myRoutesList.setAdapter(myRoutesAdapter);
	}
	
	/**------------Fill Group Spinner------------*/
	//And load route list according to "last viewed group id"
	private void fillGroupSpinner(ArrayList<GroupBean> groups) {
		//convert groups into group names(to show them on the spinner)
		ArrayList<String> names=new ArrayList<String>();
		// Names are built in the same order as groups, so a spinner position indexes groups
		// directly.
		for(GroupBean group:groups){
			names.add(group.getGroupName());
		}
		
		//	Fill in spinner with group.
		//================================
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGroup.setAdapter(adapter);
		
		// A saved position outside the current list, for example 5 when only 3 groups exist, falls
		// back to the first group.
		if(names.size()>0) {
			int lastSelecteGrouPosition = AppUtils.getPrefInt(activity, "pref_last_selected_group_position", 0);
			if(lastSelecteGrouPosition>=0 && lastSelecteGrouPosition < names.size()) {
				spinnerGroup.setSelection(lastSelecteGrouPosition);
			} else {
				spinnerGroup.setSelection(0);
			}
		} else {
			// With no groups, an empty adapter replaces any list left from earlier groups.
			groupRoutesAdapter = new SharedRouteListAdapter(
					activity, new ArrayList<SharedRouteBean>(), null);
			lvGroupRoutes.setAdapter(groupRoutesAdapter);
		}
	}
	
	/**
	 * Display shared routes of a particular group.
	 * @param sgid
	 */
	void showGroupRoutes(long sgid) {
		Log.d("BusRoutes", "Display groupRoutes");
		if(sgid<=0){
			Log.d("BusRoutes", "NO group selected.");
			return;
		}
		
		if (null == db || !BusRouteDatabase.isOpen()) {
			Log.d("BusRoutes", "---null == myDB || !myDB.isOpen() = ");
			return;
		}
		
		// Replaces sharedRoutes and the adapter, which drops any routes that
		// handleGroupRoutesResponse had prepended in memory.
		sharedRoutes = BusRouteDatabase.getGroupSharedRoutes(AppUtils.getRouteDisplayNumber(activity), sgid);
		groupRoutesAdapter = new SharedRouteListAdapter(
				activity, sharedRoutes, longPressListenerSharedRoute);
		lvGroupRoutes.setAdapter(groupRoutesAdapter);

		Log.d("BusRoutes", "Finished to display group routes.");
	}

	
	/**
	 * Selects or clears every marker made between startTime and endTime. The database rows are
	 * reversed so they run in the same order as the list, then both lists are walked together:
	 * each search starts from the last matched row. For example, list mids 9,7,5,3 and range mids
	 * 7,5 match rows 1 and 2 with one pass. Only rows whose flag actually changes get an overlay
	 * drawn or removed, so markers the user already chose stay as they are.
	 */
	private void setMarkersSelected(boolean selected, long startTime, long endTime) {
		long start = System.currentTimeMillis();
		ArrayList<MarkerBean> mps = BusRouteDatabase.getMarkers(startTime, endTime);
		Collections.reverse(mps);	//in the marker list's order
		int selected_offset=0;
		for(int i=0;i<mps.size();i++){
			MarkerBean mp = mps.get(i);
			long mid = mp.getMid();
			//search from the last matched position on
			for(int j=selected_offset;j<markers.size();j++){
				MarkerBean marker = markers.get(j);
				if(mid!=marker.getMid()){
					continue;
				}
				if(selected!=marker.getSelected()) {
					marker.setSelected(selected);
					// The adapter is notified once after the loop so the list redraws with the new
					// flags.
					markersAdapter.getView(j, null, null).setBackgroundResource(selected?R.color.route_marker_row_clicked_background:0);
					if(selected)
						showMarkerOverlay(marker,mid);	//show
					else
						removeMarkerOverlay(mid);	//hide
				}
				selected_offset=j;
				break;
			}
		}
		markersAdapter.notifyDataSetChanged();
		Log.d("BusRoutes", "setMarkersSelected:"+selected+", time:"+(System.currentTimeMillis()-start)+"ms");
	}
	
	/**
	 * Finds the row by linear search and replays a row click, which toggles it: a hidden route is
	 * shown and a shown route is hidden; an unknown rid does nothing.
	 */
	public void selectRouteById(long rid) {
		//locate route and fake a item-click
		int index=0;
		for(;index<myRoutes.size();index++)
			if(rid==myRoutes.get(index).getRid()){//find
				break;
			}
		if(index>=myRoutes.size())
			index=-1;	//not found
		if(index>=0) {
			myRoutesList.performItemClick(
					myRoutesAdapter.getView(index, null, null)
					, index
					, rid);
			myRoutesAdapter.notifyDataSetChanged();
		}
	}

	/**------------Clear Overlays------------*/
	private void clearRouteOverlays() {
		if (myRouteOverlays == null)
			return;
		//Remove Polylines on the Map
		for ( Long rid : myRouteOverlays.keySet()) {
			RouteMapDrawer poly = myRouteOverlays.get(rid);
			if(poly!=null) poly.reset();
		}
		myRouteOverlays.clear();

		//Remove Markers on the Map
		for ( Long rid : myRouteMarkers.keySet()) {
			for(Marker m:myRouteMarkers.get(rid)){
				if(m!=null) m.remove();
			}
		}
		myRouteMarkers.clear();
		
		//refresh the list, keep one track the current as selected.
		for(int i=0;i<myRoutes.size();i++){
			if(myRoutes.get(i).getSelected()){
				myRoutes.get(i).setSelected(false);
				myRoutesAdapter.getView(i, null, null).setBackgroundResource(0);
			}
		}
		myRoutesAdapter.notifyDataSetChanged();

	}
	
	/*--------------------------------------------
	 * Display a shared route (remembered in selectedSharedRoute) on map.
	 */
	private void loadGroupRouteDetail() {
		if(selectedSharedRoute==null)
			return;
		long srid=selectedSharedRoute.getSrid();
		boolean hasData = BusRouteDatabase.hasSharedRouteData(srid);
		if(hasData){
			if(selectedSharedRoute.getLocationList()==null
										||selectedSharedRoute.getLocationList().size()<=0)
				selectedSharedRoute.setLocationList(
												BusRouteDatabase.getSharedLocations(srid));
			RouteMapDrawer poly = activity.drawSharedRoute(selectedSharedRoute);
			if(poly!=null)
				sharedRouteOverlays.put(srid,poly);
			
			if(selectedSharedRoute.getStationList()==null||selectedSharedRoute.getStationList().size()<=0)
				selectedSharedRoute.setStationList(BusRouteDatabase.getSharedStations(srid));
			ArrayList<Marker> pointList = activity.drawSharedStations(selectedSharedRoute);
			if(pointList!=null&&pointList.size()>0)
				sharedRouteMarkers.put(srid,pointList);
			
			return;
		}
		//need to download data from server
		String agid = selectedSharedRoute.getAid();
		long sgid = selectedSharedRoute.getSgid();
		long beginTime=selectedSharedRoute.getBeginTime();
		long endTime=selectedSharedRoute.getEndTime();

		if(AppUtils.isNetworkConnected(activity)) {
    		Log.d("BusRoutes", "download group route detail---");
    		activity.showMessage(activity.getString(R.string.hint_downloading_route_details));
    		RouteService service = activity.routeService;
    		// The request is sent only when the id is at least 3 characters, srid is not negative
    		// and both times are at least 10000; otherwise only the downloading hint is shown.
    		if(agid!=null && agid.length()>=3 && srid>=0L && beginTime>=10000L && endTime>=10000L) {
    			//request parameters are sent encrypted
    			String params = agid+"<:>"+String.valueOf(sgid)+"<:>"+String.valueOf(srid)+"<:>"
    					+String.valueOf(beginTime)+"<:>"+String.valueOf(endTime);
    			String encrypted;
    			try {
    				encrypted = AesEncryptor.encrypt("BusRoutes", params);
    			} catch (Exception e) {
    				Log.e("BusRoutes", "NS: encrypt error", e);
    				// If encryption fails, the method returns after logging, and no request is
    				// sent.
    				return;
    			}
    			String url = RouteService.baseUrl + "downloadGroupRouteDetail.jsp";
    			service.sendRequest(url + "?p=" + encrypted, null, 114, this.handler);
    		}
    	} else {
    		Log.d("BusRoutes", "No Internet connection!");
    		activity.showMessage(activity.getString(R.string.connect_to_internet));
    	}
	}
	
	/**
	 * Clear all overlays showing the shared route.
	 */
	void clearGroupRouteOverlays() {
		if (sharedRouteOverlays == null)
			return;
		//Remove Polylines on the Map
		for ( Long rid : sharedRouteOverlays.keySet()) {
			RouteMapDrawer poly = sharedRouteOverlays.get(rid);
			if(poly!=null) poly.reset();
		}
		sharedRouteOverlays.clear();

		//Remove Markers on the Map
		for ( Long rid : sharedRouteMarkers.keySet()) {
			for(Marker m:sharedRouteMarkers.get(rid)){
				if(m!=null) m.remove();
			}
		}
		sharedRouteMarkers.clear();
		
	}
	
	
	/**
	 * Load markers into the marker list.
	 */
	private void loadMarkers() {
		// A new registry instance is made each load, but the marker ids are held through
		// MarkerIdRegistry's static methods.
		markerRegistry=new MarkerIdRegistry();
		
		if (null == db || !BusRouteDatabase.isOpen()) {
			return;
		}

		// Loads every marker from minimumTime up to the current moment.
		markers = BusRouteDatabase.getMarkers(minimumTime, System.currentTimeMillis());
		Collections.reverse(markers);	//newest first, as saveMarker and restoreSelectedMarkers expect
		markersAdapter = new MarkerListAdapter(activity, markers, infoWindowClickListener);

		markersList.setAdapter(markersAdapter);
	}

	//=======Marker Overlay Management=====================
	private void showMarkerOverlay(MarkerBean markerBean,long mid){
		// The drawn Marker is linked to mid in the registry so that removeMarkerOverlay, which
		// only has the id, can find and remove it.
		Marker m = activity.drawMarker(markerBean);
		if(m!=null)
			MarkerIdRegistry.putMarkerId(m, mid);
	}

	/**
	 * Static because it only touches the static registry; an id with no drawn marker does nothing.
	 */
	static void removeMarkerOverlay(long cid){
		Marker m = MarkerIdRegistry.getMarker(cid);
		if(m!=null){
			m.remove();
			MarkerIdRegistry.removeMarker(m, cid);
		}
	}
	
	/**
	 * Acts on selectedMarkerIndex and selectedMarkerId from the last click. It deletes the row
	 * from the database, then from the list, and shows the tap hint instead of the list once it is
	 * empty. The map overlay is removed last.
	 */
	public void removeSelectedMarker() {
		//using values in activity
		if(selectedMarkerIndex<markers.size()) {
			BusRouteDatabase.deleteMarker(selectedMarkerId);
			markers.remove(selectedMarkerIndex);
			markersAdapter.notifyDataSetChanged();
			if(markers.size()<=0){
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(R.string.hint_tap_mark);
				markerListLayout.setVisibility(View.GONE);
			}
			removeMarkerOverlay(selectedMarkerId);	//clear vOverlays
		} else {
			activity.showMessage("Error of marker list, exit the app and restart. ");
		}
	}
	
	/**
	 * Replays a click on the last chosen marker row, so its selection and overlay toggle exactly
	 * as a user tap would.
	 */
	public void triggerSelectedMarkerClick() {
		markersList.performItemClick(
				markersAdapter.getView(selectedMarkerIndex, null, null)
				, selectedMarkerIndex
				, selectedMarkerId);
        markersAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stores a marker the caller has already placed on the map. An id of -1 from the database
	 * means the save failed, and nothing else changes. On success the bean goes to index 0 to keep
	 * the list newest first, is marked selected, and the existing map Marker is registered under
	 * the new id instead of being drawn again.
	 */
	public void saveMarker(Marker marker, String markerName, int colorIndex, long time) {
		LatLng latLng = marker.getPosition();
		
		double latitude=latLng.latitude;
		double longitude=latLng.longitude;
		long mid = BusRouteDatabase.saveMarker(
							new double[]{latitude,latitude},
							new double[]{longitude,longitude},
							markerName,
							colorIndex);
		if(mid==-1){
			Log.e("BusRoutes", "ERROR in saving marker.");
			return;
		}
		
		//Prepare markerBean
		selectedMarkerId=mid;
		selectedMarker=new MarkerBean(mid, latitude, longitude, 
				markerName, colorIndex, time);
		selectedMarkerIndex=0;
		markers.add(0,selectedMarker);
		
		/*>>>>>>>>Simulate an item click: on TapMark
		 * refresh the list, keep the new marker as selected.
		*/
		selectedMarker.setSelected(true);
		markersAdapter.getView(0, null, null).setBackgroundResource(R.color.route_marker_row_clicked_background);
		markersAdapter.notifyDataSetChanged();
		hintText.setVisibility(View.GONE);

		MarkerIdRegistry.putMarkerId(marker, mid);

		Log.d("BusRoutes", "one marker saved:"+markerName);
	}
	
	/**
	 * Removes every registered marker from the map, clears all row flags and empties the registry;
	 * route station markers are held elsewhere and are not touched.
	 */
	private void clearMarkerOverlays() {
		//Remove Markers on the Map
		for (Marker m : MarkerIdRegistry.getAllMarkers()) {
			if(m!=null) m.remove();
		}
		//refresh the list, unselect all items
		for(int i=0;i<markers.size();i++){
			if(markers.get(i).getSelected()){
				markers.get(i).setSelected(false);
				markersAdapter.getView(i, null, null).setBackgroundResource(0);
			}
		}
		markersAdapter.notifyDataSetChanged();
		MarkerIdRegistry.clearAll();
	}
	
	/**
	 * Clears own routes, markers and group routes together; reloadAll runs this before refresh
	 * replaces the maps.
	 */
	public void clearAllOverlays() {
		clearRouteOverlays();
		clearMarkerOverlays();
		clearGroupRouteOverlays();
	}
	
	//To save the ids of selected markers to PREF.
	//Count all selected markers
	public int saveSelectedMarkerIds() {
		StringBuilder sb = new StringBuilder(100);
		int count=0;
		for(MarkerBean m:markers){
			if(m.getSelected()){
				count++;
				if(count>1)
					sb.append(idSeparator);
				sb.append(String.valueOf(m.getMid()));
			}
		}
		AppUtils.setPrefString(activity, "pref_multi_selection_marker_id_string", sb.toString());
		return count;
	}
	
	/**
	 * Writes a KML document holding only the selected markers, one Placemark each, and counts them
	 * in kmlWriter.count. Every write checks that the writer exists, so if it could not be opened
	 * the method still finishes and the message reports a count of 0. The Folder element is
	 * written only when the list is non-empty, even if no marker in it is selected.
	 */
	public void exportKml() {
		//Create file
		KmlWriter kmlWriter = new KmlWriter(activity, markers);
		Log.d("BusRoutes", "Now begin to write kml file---");
		KmlWriter.log(kmlWriter.filePath+"\nwrite header---");
		//Header
		String name = kmlWriter.fileStem;
		if(kmlWriter.writer!=null){
			kmlWriter.writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			kmlWriter.writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
			kmlWriter.writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
			kmlWriter.writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
			kmlWriter.writer.println("<Document>");
			kmlWriter.writer.println("<open>1</open>");
			kmlWriter.writer.println("<visibility>1</visibility>");
			kmlWriter.writer.println("<name>"+TimeFormat.escapeXml(name)+"</name>");
			kmlWriter.writer.println("<atom:author><atom:name>"
					+TimeFormat.escapeXml("Created by My Tracks from Alex Morgan")
					+"</atom:name></atom:author>");
			// Declares the shared icon styles; each Placemark below points to the waypoint style.
			kmlWriter.writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
			kmlWriter.writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
			kmlWriter.writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
			kmlWriter.writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
		}
		KmlWriter.log(kmlWriter.filePath+"\nwrite markers---");
		if(kmlWriter.markers.size()>0){
			String folderName = kmlWriter.context.getString(R.string.markers);
			if(kmlWriter.writer!=null){
				kmlWriter.writer.println("<Folder><name>"+TimeFormat.escapeXml(folderName)+"</name>");
				kmlWriter.writer.println("<open>1</open>");
			}
			for(MarkerBean marker:kmlWriter.markers){
				if(marker.getSelected() && kmlWriter.writer!=null){
					kmlWriter.count++;
					String title=marker.getTitle();
					String color=String.valueOf(marker.getColor());
					// Coordinates are narrowed to float before being written, so the file keeps
					// fewer digits than the stored doubles.
					float latitude=(float)marker.getLatitude();
					float longitude=(float)marker.getLongitude();
					long makeTime=marker.getMakeTime();
					kmlWriter.writer.println("<Placemark>");
					kmlWriter.writer.println("<name>"+TimeFormat.escapeXml(title)+"</name>");
					kmlWriter.writer.println("<description>"+TimeFormat.escapeXml("")+"</description>");
					kmlWriter.writer.println("<TimeStamp><when>"+TimeFormat.formatTimestamp(makeTime)
							+"</when></TimeStamp>");
					kmlWriter.writer.println("<styleUrl>#"+"waypoint"+"</styleUrl>");
					if(color!=null && !color.equals("")){
						kmlWriter.writer.println("<ExtendedData>");
						kmlWriter.writer.println("<Data name=\"color\"><value>"+color+"</value></Data>");
						kmlWriter.writer.println("</ExtendedData>");
					}
					kmlWriter.writer.println("<Point>");
					// KML lists longitude first, then latitude.
					kmlWriter.writer.println("<coordinates>"+String.valueOf(longitude)+","+String.valueOf(latitude)+"</coordinates>");
					kmlWriter.writer.println("</Point>");
					kmlWriter.writer.println("</Placemark>");
				}
			}//>>>
			if(kmlWriter.writer!=null){
				kmlWriter.writer.println("</Folder>");
			}
		}
		
		KmlWriter.log(kmlWriter.filePath+"\nwrite footer---");
		if(kmlWriter.writer!=null){
			kmlWriter.writer.println("</Document>");
			kmlWriter.writer.println("</kml>");
		}

		Log.d("BusRoutes", "End of writing kml file.---");
		
		// The writer is closed and set to null so nothing can be written after the footer.
		if(kmlWriter.writer!=null){
			kmlWriter.writer.close();
			kmlWriter.writer=null;
		}
		
		KmlWriter.log(kmlWriter.filePath+"\nFinished---");
		
		activity.showMessage(activity.getString(R.string.hint_export_markers,
											kmlWriter.count,
											kmlWriter.filePath));

	}
	
	//Select previously selected markers for map overlay:
	public void restoreSelectedMarkers(){
		if(markers==null||  markers.size()<=0)	//make entire method safe.
			return;
		String idString=AppUtils.getPrefString(activity, "pref_multi_selection_marker_id_string", "");
		// An empty preference means nothing was saved, so no row is clicked.
		if(idString.equals("")) return;
		String[] strId=idString.split(idSeparator);
		if(strId!=null&&strId.length>0){
			ArrayList<Long> ids=new ArrayList<Long>(strId.length);
			for(String id:strId){
				try{
					ids.add(Long.parseLong(id));
				}catch(NumberFormatException e){
					Log.e("BusRoutes", "parse Long error:"+id, e);
				}
			}//>>
			//compare id across the two ArrayList to find match.
			int search_offset=0;
			int i,j,l1=ids.size(),l2=markers.size();
			for(i=0;i<l1;i++) {
				long id = ids.get(i);
				for (j=search_offset;j<l2;j++) {
					long mid = markers.get(j).getMid();
					if (id==mid) {
						markersList.performItemClick(
								markersAdapter.getView(j, null, null)
								, j
								, id);
						search_offset=j+1;
						break;
					} else if(id>mid){
						search_offset=j;//not in the list, keep this position for the next id
						break;
					}
				}
			}//>>>two loop
			
			if(ids.size()>0) markersAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Publishes the selected markers through a new static list in MyApplication, so other screens
	 * can read the current selection without this panel.
	 */
	public void collectSelectedMarkers(){
		MyApplication.markers=new ArrayList<MarkerBean>();
		for(MarkerBean m:markers){
			if(m.getSelected()){
				MyApplication.markers.add(m);
			}
		}
	}
	
	//Count all selected markers
	public int countSelectedMarkers() {
		int count=0;
		for(MarkerBean m:markers){
			if(m.getSelected()){
				count++;
			}
		}
		return count;
	}
	
	/*-----------------------------------------
	 * Reload on start and return (from one of the three activities) to clear map:
	 *-----------------------------------------*/
	public void reloadAll() {
		clearAllOverlays();
		refresh();
	}
	
	/**
	 * Show parts of this CLASS when TAB is clicked.
	 */
	public void selectTab(int tabID) {
		activity.findViewById(tabID).setSelected(true);
		if (lastSelectedTab != tabID) {
			if (activity.findViewById(lastSelectedTab) != null)
				activity.findViewById(lastSelectedTab)
								.setSelected(false);
		}

		switch (tabID) {
		case R.id.tvMyRoutesList:
			boolean empty = (myRoutes.size() <= 0);
			hintText.setText(R.string.hint_record);
			hintText.setVisibility(empty ? View.VISIBLE : View.GONE);
			myRoutesLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
			markerListLayout.setVisibility(View.GONE);
			groupRoutesLayout.setVisibility(View.GONE);
			break;
		case R.id.tvMarkerList:
			empty = (markers.size() <= 0);
			hintText.setText(R.string.hint_tap_mark);
			hintText.setVisibility(empty ? View.VISIBLE : View.GONE);
			myRoutesLayout.setVisibility(View.GONE);
			markerListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
			groupRoutesLayout.setVisibility(View.GONE);
			break;
		case R.id.tvGroupRoutesList:
			empty = (groups.size() <= 0);
			hintText.setText(R.string.hint_record);
			hintText.setVisibility(empty ? View.VISIBLE : View.GONE);
			groupRoutesLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
			markerListLayout.setVisibility(View.GONE);
			myRoutesLayout.setVisibility(View.GONE);
			
			downloadGroups();
			
			break;
		default:
			break;
		}
		
		lastSelectedTab = tabID;
	}
	
	/**------------Load group list------------*/
	private void downloadGroups() {
		long currentMillis = System.currentTimeMillis();
		long lastLoadTime = AppUtils.getPrefLong(activity,"pref_latest_time_download_groups",0L);
		if(currentMillis-lastLoadTime
				<3600000L) {
			Log.d("BusRoutes", "< 1 hour, no need to download, use local group data.");
			return;
		}

		
		if(AppUtils.isNetworkConnected(activity)) {
			MemberBean member=new MemberBean(deviceId,"","");
			// The reply comes back to this panel's handler under code 76.
			activity.routeService.sendRequest(RouteService.getGroupsUrl(),
																member, 76, handler);
    	} else {
    		Log.d("BusRoutes", "No Internet connection!");
    		activity.showMessage(activity.getString(R.string.connect_to_internet));
    	}
	}
	
	
	/**
	 * Handles reply code 78. On success the parsed routes are saved to the database and placed in
	 * front of the list already shown; if nothing was shown yet, the group is reloaded from the
	 * database instead, which then includes the routes just saved. A zero record count does
	 * nothing, and a non-zero error code shows the server message.
	 */
	private void handleGroupRoutesResponse(Message msg) {
		ResponseBean response=(ResponseBean) msg.obj;
		if (response.getErrorCode() == 0) {//if succeeded, refresh the shared routes
			if (response.getRecordsNumber() > 0) {
				List<SharedRouteBean> srBeans;
				try {
					srBeans = JSON.parseArray(response.getMessage(), SharedRouteBean.class);
				} catch (JSONException e) {
					Log.e("BusRoutes", "JSONException", e);
					activity.showMessage("Error of parsing response of group routes.");
					return;
				}
				if(srBeans.size()>0){
				//	Save into db===========
					if (null != db && BusRouteDatabase.isOpen()) {
						for(SharedRouteBean srBean:srBeans){
							BusRouteDatabase.saveSharedRoute(srBean);
						}
						Log.d("BusRoutes", "Group routes saved:"+srBeans.size());
					} else {
						Log.e("BusRoutes", "No active DB.");
					}
				}else{
					Log.e("BusRoutes", "No group routes.");
				}
				
				//Add to array adapter
				if(sharedRoutes!=null&&sharedRoutes.size()>0){
					sharedRoutes.addAll(0, srBeans);
					groupRoutesAdapter.notifyDataSetChanged();
				}else {
					//If no data was displayed, show it.
					showGroupRoutes(selectedGroupId);
				}
			} 
		} else {
			Log.e("BusRoutes", "Download Error:"+response.getMessage());
			activity.showMessage(response.getMessage());
		}
	}
	
	private void handleGroupRouteDetailResponse(Message msg) {
		ResponseBean response=(ResponseBean) msg.obj;
		if (response.getErrorCode() == 0) {
			if (response.getRecordsNumber() > 0) {
				SharedRouteBean srBean;
				try {
					srBean = JSON.parseObject(response.getMessage(), SharedRouteBean.class);
				} catch (JSONException e) {
					Log.e("BusRoutes", "JSONException", e);
					activity.showMessage("Error of parsing response of group route detail.");
					return;
				}
			//Save into db===========
				if (null != db && BusRouteDatabase.isOpen()) {
					BusRouteDatabase.saveSharedRouteDetails(srBean);
					Log.d("BusRoutes", "Group route saved.");
				} else {
					Log.e("BusRoutes", "No active DB.");
				}
				
				// If the reply is for the route still selected, the bean is filled and drawn at
				// once. If the user has moved on within the same group, the matching row is filled
				// instead so that selecting it later needs no download.
				if(selectedSharedRoute.getSrid()==srBean.getSrid()) {
					selectedSharedRoute.setStationList(srBean.getStationList());
					selectedSharedRoute.setMarkerList(srBean.getMarkerList());
					selectedSharedRoute.setLocationList(srBean.getLocationList());
					loadGroupRouteDetail();
				} else {
					if(selectedSharedRoute.getSgid()==srBean.getSgid()) {
						for(SharedRouteBean sr:sharedRoutes) {
							if(sr.getSrid()==srBean.getSrid()) {
								sr.setStationList(srBean.getStationList());
								sr.setMarkerList(srBean.getMarkerList());
								sr.setLocationList(srBean.getLocationList());
								break;
							}
						}
					}
				}
			}
		} else {
			Log.e("BusRoutes", "Download Error:"+response.getMessage());
			activity.showMessage(response.getMessage());
		}
	}


	  /**
	   * Static nested class holding the panel only through a WeakReference, so queued messages and
	   * pending network replies do not keep the panel alive; each message is dropped once the
	   * panel has been collected.
	   */
	  static final class WeakMessageHandler extends Handler {
	    private final WeakReference ownerRef;

	    WeakMessageHandler(RecordPanel propertyOwner) {
	      this.ownerRef = new WeakReference(propertyOwner);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	RecordPanel panel = (RecordPanel) ownerRef.get();
	      if (panel != null) {
	    		switch (msg.what) {
				// Marks the route's time-window markers as selected, then draws the polyline and
				// station markers and stores both under the route's rid for msgHideRoute.
				case msgShowRoute: {
					//Show "selected" markers on map for the Show route
					panel.setMarkersSelected(true,
							panel.selectedRoute.getStartTime(),
							panel.selectedRoute.getEndTime());
					
					if (panel.selectedRoute != null) {
						RouteMapDrawer poly = panel.activity.drawRoute(panel.selectedRoute);
						if(poly!=null)
							panel.myRouteOverlays.put(panel.selectedRoute.getRid(), poly);
						
						//Show Markers on route overlay
						if(panel.selectedRoute.getStationList()==null
								||panel.selectedRoute.getStationList().size()<=0)
							panel.selectedRoute.setStationList(
									BusRouteDatabase.getStations(panel.selectedRoute.getStartTime(),
																			panel.selectedRoute.getEndTime()));
						ArrayList<Marker> markerList = panel.activity.drawStations(panel.selectedRoute);
						if(markerList!=null&&markerList.size()>0)
							panel.myRouteMarkers.put(panel.selectedRoute.getRid(), markerList);
					}
					break;
				}
				// Undoes msgShowRoute for selectedRoute: resets the polyline, removes its station
				// markers, drops both map entries and deselects the markers in its time window.
				case msgHideRoute: {
					long selectedRid=panel.selectedRoute.getRid();
					RouteMapDrawer poly = panel.myRouteOverlays.get(selectedRid);
					if(poly!=null) poly.reset();
					panel.myRouteOverlays.remove(selectedRid);
					ArrayList<Marker> routeMarkers = panel.myRouteMarkers.get(selectedRid);
					if(routeMarkers!=null) {
						for(Marker m:routeMarkers){
							if(m!=null) m.remove();
						}
					}
					panel.myRouteMarkers.remove(selectedRid);
					
					//==========Hide "selected" markers(for show) on map for the HIDE route
					panel.setMarkersSelected(false, panel.selectedRoute.getStartTime(), panel.selectedRoute.getEndTime());
					break;
					
				}
				
				case msgShowGroupRoute: {
					panel.loadGroupRouteDetail();
					break;
				}
				// On success the download time is saved for the hourly limit and the group list is
				// replaced with the parsed one, stored, and loaded back into the spinner, which
				// restores the last chosen position. A reply with no records sets a different
				// pref_in_group_status value and shows a message.
				case 76: {	//groups downloaded
					ResponseBean response=(ResponseBean) msg.obj;
					if (response.getErrorCode() == 0) {//if succeeded, refresh the groups array
						AppUtils.setPrefLong(panel.activity, "pref_latest_time_download_groups", System.currentTimeMillis());
						if (response.getRecordsNumber() > 0) {
							AppUtils.setPrefInt(panel.activity, "pref_in_group_status", 1);
							try {
								List<GroupBean> tmp = JSON.parseArray(response.getMessage(), GroupBean.class);
								panel.groups=new ArrayList<GroupBean>();
								panel.groups.addAll(tmp);
							} catch (JSONException e) {
								Log.e("BusRoutes", "JSONException", e);
								panel.activity.showMessage("Error of parsing response of groups.");
								// On a parse failure the group list stays as it was and the
								// spinner is not refilled.
								return;
							}
							ArrayList<GroupBean> data = panel.groups;
							//Save into db===========
							if (null != panel.db && BusRouteDatabase.isOpen()) {
								BusRouteDatabase.saveGroups(data);
							}
							//Populate Group Spinner
							panel.fillGroupSpinner(panel.groups);
						} else {
							AppUtils.setPrefInt(panel.activity, "pref_in_group_status", 2);
							panel.activity.showMessage("No groups.");
						}
					} else {
						Log.e("BusRoutes", "Error of download groups:"+response.getMessage());
						panel.activity.showMessage(response.getMessage());
					}
					break;
				}
				case 78: {	//group routes downloaded
					panel.handleGroupRoutesResponse(msg);
					break;
				}
				case 114: {	//group route detail downloaded
					panel.handleGroupRouteDetailResponse(msg);
					break;
				}
				
				// Codes 198 and 199 only show a message; no list or overlay changes.
				case 198: {
					panel.activity.showMessage(panel.activity.getString(R.string.error_parsing_response));
					break;
				}
				case 199: {
					panel.activity.showMessage(panel.activity.getString(R.string.network_error));
					break;
				}
				// Unknown codes are logged at verbose level and ignored.
				default:{
	    			Log.v("BusRoutes", "Unhandled message: " + msg.what);
	    			return;
	    		}
	    		}
	      }else{
	    	  Log.e("BusRoutes", "RLML: WeakReference is GCed====");
	      }
	    }
	  }
	
}
