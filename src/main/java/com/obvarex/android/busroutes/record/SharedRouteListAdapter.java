/*
 * Turns a list of SharedRouteBean items into rows showing driver name, begin date and time, route
 * name, station count, description, duration and distance. getView recycles rows through a
 * SharedRouteViewHolder tag and rebinds every view from the bean at the given position. It
 * highlights the driver name when the route's aid equals the value AppUtils.getDeviceId returned
 * at construction. Distance text comes from the owning MainActivity4's formatDistance, so the
 * adapter needs that activity and not just a Context, and every row's overflow icon shares one
 * click listener with its position as its tag.
 */
package com.obvarex.android.busroutes.record;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.SharedRouteBean;

import java.util.List;

public final class SharedRouteListAdapter
extends BaseAdapter {
   
    private MainActivity4 activity;
    private LayoutInflater inflater;
    private List<SharedRouteBean> routes;
    private View.OnClickListener clickListener;

    /**
     * Scratch state for the row being bound, overwritten on every getView call.
     */
    private SharedRouteBean currentRoute;
    private String routeName;
    private String routeDesc;
    /**
     * Light gray background for driver names on routes whose aid equals currentUserAid.
     */
    private int highlightColor;
    /**
     * Read once in the constructor from AppUtils.getDeviceId and compared against each route's
     * aid.
     */
    private String currentUserAid;
    private String beginTimeText;
    
    public SharedRouteListAdapter(MainActivity4 activity,
            List<SharedRouteBean> routes, View.OnClickListener clickListener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.routes = routes;
        this.currentUserAid = AppUtils.getDeviceId(activity);
        highlightColor = Color.rgb(0xdd, 0xdd, 0xdd);
        this.clickListener = clickListener;
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        if (routes == null) return 0;
        return routes.size();
    }

    @Override
    public final Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        SharedRouteViewHolder viewHolder;
        // Without a recycled row, a new one is inflated and its child views are looked up once and
        // kept in the tag.
        if (convertView == null) {
            viewHolder = new SharedRouteViewHolder();
            rowView = inflater.inflate(
                    R.layout.row_simple_group_route_list, null);
            viewHolder.driverNameView = (TextView)rowView.findViewById(R.id.tvDriverName);
            viewHolder.shareTimeView = (TextView)rowView.findViewById(R.id.tvShareTime);
            viewHolder.stationNumberView = (TextView)rowView.findViewById(R.id.tvStationNumber);
            viewHolder.routeNameView = (TextView)rowView.findViewById(R.id.tvRouteName);
            viewHolder.routeDescView = (TextView)rowView.findViewById(R.id.tvRouteDesc);
            viewHolder.overflowIcon = (ImageView)rowView.findViewById(R.id.ivOverflow);
            viewHolder.beginDateView = (TextView)rowView.findViewById(R.id.tvBeginDate);
            viewHolder.beginTimeView = (TextView)rowView.findViewById(R.id.tvBeginTime);
            viewHolder.durationInfoView = (TextView)rowView.findViewById(R.id.tvDurationInfo);
            viewHolder.distanceInfoView = (TextView)rowView.findViewById(R.id.tvDistanceInfo);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (SharedRouteViewHolder)rowView.getTag();
        }
        
        currentRoute = routes.get(position);
        // Begin times below 1000 leave date and time blank; otherwise the formatted text is split
        // into the first ten characters for the date and characters 11 to 15 for the time.
        if (currentRoute.getBeginTime() < 1000) {
            viewHolder.beginDateView.setText("");
            viewHolder.beginTimeView.setText("");
        } else {
            beginTimeText = AppUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
            viewHolder.beginDateView.setText(beginTimeText.substring(0, 10));
            viewHolder.beginTimeView.setText(beginTimeText.substring(11, 16));
        }

        // A null driver name shows blank text on white; white is set on each non-highlight branch,
        // so a recycled row loses an earlier highlight.
        if (currentRoute.getDriverName() == null) {
            viewHolder.driverNameView.setText("");
            viewHolder.driverNameView.setBackgroundColor(Color.WHITE);
        } else {
            viewHolder.driverNameView.setText(currentRoute.getDriverName());
            // Only a non-null aid equal to currentUserAid gets the highlight.
            if (currentRoute.getAid() == null || !currentUserAid.equals(currentRoute.getAid())) {
                viewHolder.driverNameView.setBackgroundColor(Color.WHITE);
            } else {
                viewHolder.driverNameView.setBackgroundColor(highlightColor);
            }
        }

        // The share time view is hidden on every row.
        viewHolder.shareTimeView.setVisibility(View.GONE);
        
        viewHolder.overflowIcon.setOnClickListener(clickListener);
        // The position tag tells the shared listener which row was tapped and is refreshed on each
        // bind of a recycled row.
        viewHolder.overflowIcon.setTag(position);

        routeName = currentRoute.getRouteName();
        // A null or empty route name falls back to the begin time formatted with argument 19, and
        // this runs even when the begin date and time views were blanked above.
        if (routeName != null && !"".equals(routeName)) {
            viewHolder.routeNameView.setText(routeName);
        } else {
            viewHolder.routeNameView.setText(AppUtils.
                    formatTimestamp(currentRoute.getBeginTime(), 19));
        }
        viewHolder.stationNumberView.setText(String.valueOf(currentRoute.
                getStationNumber()));
        
        routeDesc = currentRoute.getRouteDesc();
        // Null, empty or whitespace-only descriptions hide the view, and any other text makes it
        // visible again on a recycled row.
        if (routeDesc == null || "".equals(routeDesc.trim())) {
            viewHolder.routeDescView.setVisibility(View.GONE);
        } else {
            viewHolder.routeDescView.setVisibility(View.VISIBLE);
            viewHolder.routeDescView.setText(routeDesc);
        }

        // Duration goes through formatMinutesSeconds, and distance through the activity's own
        // formatter.
        viewHolder.durationInfoView.setText((AppUtils.
                formatMinutesSeconds(currentRoute.getDuration())));
        viewHolder.distanceInfoView.setText(activity.formatDistance(
                currentRoute.getDistance()));

        return rowView;
    }

    /**
     * Holds one row's looked-up child views so that rebinding needs no findViewById calls.
     */
    final class SharedRouteViewHolder {
        public TextView driverNameView;
        public TextView shareTimeView;
        public TextView routeNameView;
        public TextView stationNumberView;
        public TextView beginDateView;
        public TextView beginTimeView;
        public TextView durationInfoView;
        public TextView distanceInfoView;
        public TextView routeDescView;
        public ImageView overflowIcon;
    }
    
}
