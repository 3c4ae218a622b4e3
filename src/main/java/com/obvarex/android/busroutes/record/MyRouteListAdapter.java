/*
 * Turns a list of BusRouteBean items into rows showing name, route-type icon, description, start
 * date and time, distance, duration, average and maximum speed, in/out counts and station count.
 * Unit preferences and number formats are read once in the constructor and reused for every row,
 * so only a newly built adapter sees a preference change. getView recycles rows through a
 * RouteViewHolder tag and formats distance inline, while formatSpeed converts a speed and also
 * sets speedUnitLabel as a side effect, which getView then appends after the speeds. Every row's
 * overflow icon shares one click listener and carries its position as its tag.
 */
package com.obvarex.android.busroutes.record;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.BusRouteBean;

import java.text.DecimalFormat;
import java.util.List;

public final class MyRouteListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<BusRouteBean> routes;
    private View.OnClickListener clickListener;

    // cached preference values
    private String distanceUnitPref;
    /**
     * "2" selects pace (minutes per distance unit); any other value selects speed.
     */
    private String speedUnitPref;
    /**
     * In miles mode, true shows short distances in yards instead of hundredths of a mile.
     */
    private boolean useYardsAndMiles;

    private DecimalFormat integerFormat;
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat twoDecimalFormat;

    /**
     * Written by formatSpeed as a side effect, and read by getView after it has formatted a row's
     * speeds.
     */
    private String speedUnitLabel;
    /**
     * Icon resources indexed by mapped route type; routeTypeCount bounds the valid indices.
     */
    private TypedArray routeTypeIcons;
    private int routeTypeCount;
    /**
     * Per-row scratch values that each getView call overwrites.
     */
    private String routeDesc;
    private String startTimeText;
    private String maxSpeedText;
    private String speedText;

    public MyRouteListAdapter(Context context, List<BusRouteBean> routes,
            View.OnClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.routes = routes;
        this.clickListener = clickListener;

        Resources res = context.getResources();
        routeTypeIcons = res.obtainTypedArray(R.array.route_type_icon_arrays);
        routeTypeCount = routeTypeIcons.length();
        // Distance unit "1" is metric, "2" miles and "3" nautical miles, going by the branches
        // below, with "1" as the default.
        distanceUnitPref = AppUtils.getDefaultPrefString(context, "pref_distance_unit", "1");
        speedUnitPref = AppUtils.getDefaultPrefString(context, "pref_speed_unit", "1");
        useYardsAndMiles = AppUtils.getDefaultPrefBoolean(context, "pref_yards_and_miles");
        integerFormat = new DecimalFormat("##0"); // for distance < 1 km and yards
        oneDecimalFormat = new DecimalFormat("##0.0"); // for speed, distance >= 10k
        twoDecimalFormat = new DecimalFormat("##0.00"); // for distance < 10k
        // Sets speedUnitLabel for the unit, which a zero pace would leave unset on the first row.
        formatSpeed(1.0F);
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        RouteViewHolder viewHolder;

        // Without a recycled row, a new one is inflated and its child views are looked up once and
        // cached in the tag.
        if (convertView == null) {
            viewHolder = new RouteViewHolder();
            rowView = inflater.inflate(R.layout.row_my_route_list, null);

            viewHolder.nameView = (TextView)rowView.findViewById(R.id.tvRouteName);
            viewHolder.beginDateView = (TextView)rowView.findViewById(R.id.tvBeginDate);
            viewHolder.beginTimeView = (TextView)rowView.findViewById(R.id.tvBeginTime);
            viewHolder.durationView = (TextView)rowView.findViewById(R.id.tvDuration);
            viewHolder.distanceView = (TextView)rowView.findViewById(R.id.tvDistance);
            viewHolder.speedView = (TextView)rowView.findViewById(R.id.tvSpeed);
            viewHolder.routeDescView = (TextView)rowView.findViewById(R.id.tvRouteDesc);
            viewHolder.inOutView = (TextView)rowView.findViewById(R.id.tvInOut);
            viewHolder.stationsView = (TextView)rowView.findViewById(R.id.tvStations);
            viewHolder.routeTypeIcon = (ImageView)rowView.findViewById(R.id.ivRouteType);
            viewHolder.overflowIcon = (ImageView)rowView.findViewById(R.id.ivOverflow);
            viewHolder.row = rowView;
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (RouteViewHolder)rowView.getTag();
        }

        // The position tag lets the shared listener know which row's overflow icon was tapped, and
        // it is reset because a recycled row may have held another position.
        viewHolder.overflowIcon.setOnClickListener(clickListener);
        viewHolder.overflowIcon.setTag(position);

        final BusRouteBean bean = routes.get(position);
        viewHolder.nameView.setText(bean.getRouteName());
        // Stored types map to icons as in LongPressRouteListActivity: 1 -> 6, 2..5 -> 8..11, 10 and up drop by 10.
        int type = bean.getRouteType();
        type = (type == 1) ? 6 : (type >= 2 && type <= 5) ? type + 6 : (type >= 10) ? type - 10 : type;
        // A mapped type outside the typed array's range hides the icon and skips the lookup; for
        // example, stored 12 maps to 2, while a negative stored type stays negative and is hidden.
        viewHolder.routeTypeIcon.setVisibility(type >= 0 && type < routeTypeCount ? View.VISIBLE : View.GONE);
        if (type >= 0 && type < routeTypeCount) viewHolder.routeTypeIcon.setImageResource(routeTypeIcons.getResourceId(type, 0));
        routeDesc = bean.getRouteDesc();
        if (routeDesc == null || "".equals(routeDesc.trim())) {
            viewHolder.routeDescView.setVisibility(View.GONE);
        } else {
            viewHolder.routeDescView.setVisibility(View.VISIBLE);
            viewHolder.routeDescView.setText(routeDesc);
        }

        // The first ten characters go to the date view and characters 11 to 15 to the time view,
        // skipping the one in between; a result shorter than 16 characters would make substring
        // throw.
        startTimeText = AppUtils.formatTimestamp(bean.getStartTime(), 16);
        viewHolder.beginDateView.setText(startTimeText.substring(0, 10));
        viewHolder.beginTimeView.setText(startTimeText.substring(11, 16));
        // Distance is taken as meters. In metric, 850 gives "850m", 2500 gives "2.50km" and 12345
        // gives "12.3km". In miles, 1000 gives "1094yds" with yards on or "0.62mi" with it off,
        // and 16093.4 (ten miles) switches to one decimal. In nautical miles, 18520 (ten nm) is
        // the switch point and 5000 gives "2.70nm". Any other preference shows an empty string.
        float distance = bean.getDistance();
        viewHolder.distanceView.setText(
                "1".equals(distanceUnitPref) ? /* km or m */ (
                        distance < 1000.0F ?
                        (integerFormat.format(distance) + "m") :
                        ((distance < 10000.0F) ?
                                (twoDecimalFormat.format(distance / 1000.0F) + "km") :
                                    (oneDecimalFormat.format(distance / 1000.0F) + "km")))
                : "2".equals(distanceUnitPref) ? /* mi or yd */ (
                        useYardsAndMiles ?
                                (distance < 1609.34F ?
                                        (integerFormat.format(distance * 1.0936133F) + "yds") :
                                        ((distance < 16093.4F) ?
                                            (twoDecimalFormat.format(distance / 1000.0F * 0.621371F) + "mi") :
                                                (oneDecimalFormat.format(distance / 1000.0F * 0.621371F) + "mi"))) :
                                (distance < 16093.4F) ?
                                        (twoDecimalFormat.format(distance / 1000.0F * 0.621371F) + "mi") :
                                            (oneDecimalFormat.format(distance / 1000.0F * 0.621371F) + "mi"))
                : "3".equals(distanceUnitPref) ? /* nm */ (
                        distance < 18520.0F ?
                                (twoDecimalFormat.format(distance / 1000.0F * 0.5399568F) + "nm") :
                                    (oneDecimalFormat.format(distance / 1000.0F * 0.5399568F) + "nm"))
                : "");

        // Durations below 1000 blank both the duration and the speed; the explicit empty strings
        // also clear what a recycled row showed.
        if (bean.getDuration() < 1000) {
            viewHolder.durationView.setText("");
            viewHolder.speedView.setText("");
        } else {
            viewHolder.durationView.setText(AppUtils.formatHoursMinutesSeconds(bean.getDuration()));
            maxSpeedText = formatSpeed(bean.getMaxSpeed());
            // A maximum that formats to "0.0" shows as "-"; for example, an average of 12 and a
            // maximum of 30 in metric speed mode give "12.0/30.0 km/h".
            if ("0.0".equals(maxSpeedText)) {
                maxSpeedText = "-";
            }
            speedText = formatSpeed(bean.getAverageSpeed()) + "/" + maxSpeedText + " " + speedUnitLabel;
            viewHolder.speedView.setText(speedText);
        }

        // Both lines fill format string resources, the first with the up and down counts and the
        // second with the station count.
        viewHolder.inOutView.setText(context.getString(R.string.number_in_out, bean.getUp(), bean.getDown()));
        viewHolder.stationsView.setText(context.getString(R.string.number_stations, bean.getStationNumber()));
        if (bean.getSelected()) {
            viewHolder.row.setBackgroundResource(R.color.route_marker_row_clicked_background);
        } else {
            viewHolder.row.setBackgroundResource(0);
        }
        return rowView;
    }

    /**
     * Speed is taken as km/h. Speed mode multiplies by 0.621371 for mi/h or 0.5399568 for knots,
     * so 12 gives "12.0" km/h or "7.5" mi/h. Pace mode divides 60 by the speed in the chosen unit,
     * so 12 km/h gives "5.0" min/km and "8.0" min/mi.
     */
    private String formatSpeed(float speed) {
        if ("2".equals(speedUnitPref)) { // pace
            // A near-zero speed returns an empty string before any division and leaves
            // speedUnitLabel unchanged.
            if (speed < 0.0001F) {
                return "";
            }
            if ("1".equals(distanceUnitPref)) { // km or m
                speedUnitLabel = "min/km";
                return oneDecimalFormat.format(60.0F / speed);
            } else if ("2".equals(distanceUnitPref)) { // mi or yd
                speedUnitLabel = "min/mi";
                return oneDecimalFormat.format(60.0F / (speed *
                        0.621371F));
            } else if ("3".equals(distanceUnitPref)) { // nm
                speedUnitLabel = "min/nm";
                return oneDecimalFormat.format(60.0F / (speed *
                        0.5399568F));
            } else {
                return oneDecimalFormat.format(60.0F / speed);
            }
        } else {
            if ("1".equals(distanceUnitPref)) { // km or m
                speedUnitLabel = "km/h";
                return oneDecimalFormat.format(speed);
            } else if ("2".equals(distanceUnitPref)) { // mi or yd
                speedUnitLabel = "mi/h";
                return oneDecimalFormat.format(speed * 0.621371F);
            } else if ("3".equals(distanceUnitPref)) { // nm
                speedUnitLabel = "kt";
                return oneDecimalFormat.format(speed * 0.5399568F);
            } else {
                return "";
            }
        }
    }

    /**
     * Holds one row's looked-up child views so that rebinding needs no findViewById calls.
     */
    final class RouteViewHolder {
        public TextView nameView;
        public TextView beginDateView;
        public TextView beginTimeView;
        public TextView durationView;
        public TextView distanceView;
        public TextView speedView;
        public TextView routeDescView;
        public ImageView routeTypeIcon;
        public ImageView overflowIcon;
        public View row;
        public TextView inOutView;
        public TextView stationsView;
    }

}
