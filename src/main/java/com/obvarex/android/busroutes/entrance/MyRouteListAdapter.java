/*
 * Binds a list of recorded bus routes to list rows and can turn one row into a banner ad. The list
 * handed in is expected to carry one extra placeholder entry when the ad row is in range, so the
 * row count covers every route plus the ad. getView hides the route layout on the ad row and loads
 * an ad there. For every other row it maps the list position back to a route index by stepping
 * over the ad row, then fills the row. The overflow icon's tag keeps the raw list position; the
 * owner's click listener turns it back into a route index the same way.
 */
package com.obvarex.android.busroutes.entrance;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.BusRouteBean;

import java.util.List;

/**
 * The adapter to list routes.
 */
public final class MyRouteListAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;
    private RouteListActivity activity;
    private TypedArray routeTypeIcons;
    private String routeName;
    private String routeDesc;
    private String startDateText;
    private int photoNumber;
    private int routeType;
    private int routeTypeIconCount;
    /**
     * Scratch fields reused on every getView call; they carry no state from one row to the next.
     */
    private BusRouteBean currentRoute;
    /**
     * Package-visible so the owning fragment can swap in a new list, a new filter and a new ad
     * position on the same adapter.
     */
    RouteFilter routeFilter;
    List<BusRouteBean> routes;
    /**
     * A negative value means no ad row, so every position maps straight to a route index.
     */
    int adRowPosition;

    /**
     * View.onClickListener to handle clicks on the Overflow ImageView
     */
    private View.OnClickListener overflowClickListener;

    /**
     * Constructor. The row at adRowPosition shows a banner advertisement.
     *
     * @param activity Context
     * @param routes List<BusRouteBean> route list
     * @param adRowPosition ad row position
     */
    public MyRouteListAdapter(final RouteListActivity activity, final List<BusRouteBean> routes,
                              final int adRowPosition, final View.OnClickListener overflowClickListener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.routes = routes;
        // Read once here so every row lookup only indexes the array; routeTypeIconCount is the
        // upper bound checked before indexing.
        routeTypeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
        routeTypeIconCount = routeTypeIcons.length();
        // initialize filter
        routeFilter = new RouteFilter(this, this.routes);
        this.adRowPosition = adRowPosition;
        this.overflowClickListener = overflowClickListener;
    }

    @Override
    public Filter getFilter() {
        return this.routeFilter;
    }

    @Override
    public int getCount() {
        // This count includes the placeholder entry, so with 4 routes and an ad row there are 5
        // rows.
        return this.routes.size();
    }

    @Override
    public Object getItem(int location) {
        return this.routes.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids move when the ad row shifts later rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RouteViewHolder routeVH;
        // A new row is inflated only when there is no recycled view; the holder caches each child
        // lookup on the view's tag for reuse.
        if (convertView == null) {
            routeVH = new RouteViewHolder();
            convertView = inflater.inflate(R.layout.myroute_list_row, null);
            routeVH.tvRouteId = (TextView) convertView.findViewById(R.id.tvRouteId);
            routeVH.tvRouteName = (TextView) convertView.findViewById(R.id.tvRouteName);
            routeVH.tvRouteDesc = (TextView) convertView.findViewById(R.id.tvRouteDesc);
            routeVH.ivRouteType = (ImageView) convertView.findViewById(R.id.ivRouteType);
            routeVH.ivOverflow = (ImageView) convertView.findViewById(R.id.ivOverflow);
            routeVH.tvBeginDate = (TextView) convertView.findViewById(R.id.tvBeginDate);
            routeVH.tvBeginTime = (TextView) convertView.findViewById(R.id.tvBeginTime);
            routeVH.tvDurationInfo = (TextView) convertView.findViewById(R.id.tvDurationInfo);
            routeVH.tvDistanceInfo = (TextView) convertView.findViewById(R.id.tvDistanceInfo);
            routeVH.tvPhotoHint = (TextView) convertView.findViewById(R.id.tvPhotoHint);
            routeVH.tvPhotoInfo = (TextView) convertView.findViewById(R.id.tvPhotoInfo);
            routeVH.bannerAdView = (AdView) convertView.findViewById(R.id.bannerAdView);
            convertView.setTag(routeVH);
        } else {
            routeVH = (RouteViewHolder) convertView.getTag();
        }
        // A recycled view may have shown either kind of row, so both branches set the visibility
        // of the route layout and of the banner every time.
        if (position == adRowPosition) {
            convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
            routeVH.bannerAdView.setVisibility(View.VISIBLE);
            final AdRequest ar = new AdRequest.Builder().build();
            // A fresh ad request is built each time the ad row is bound.
            routeVH.bannerAdView.loadAd(ar);
        } else {
            convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
            routeVH.bannerAdView.setVisibility(View.GONE);

            // Rows after the ad sit one lower in the list. With the ad at 2, position 1 reads
            // route 1 and position 3 reads route 2; the last position reads the last real route
            // and never the placeholder.
            if (adRowPosition < 0)
                currentRoute = routes.get(position);
            else if (position < adRowPosition) {
                currentRoute = routes.get(position);
            } else
                currentRoute = routes.get(position - 1);

            // Start times under 1000 count as unset, and both date and time are blanked so a
            // recycled row shows no stale text.
            if (currentRoute.getStartTime() < 1000) {
                routeVH.tvBeginDate.setText("");
                routeVH.tvBeginTime.setText("");
            } else {
                // The formatted text must be at least 16 characters: characters 0 to 9 fill the
                // date view and 11 to 15 fill the time view.
                startDateText = AppUtils.formatTimestamp(currentRoute.getStartTime(), 16);
                routeVH.tvBeginDate.setText(startDateText.substring(0, 10));
                routeVH.tvBeginTime.setText(startDateText.substring(11, 16));
            }
            routeName = currentRoute.getRouteName();
            if (routeName == null || "".equals(routeName)) {
                routeVH.tvRouteName.setVisibility(View.GONE);
            } else {
                routeVH.tvRouteName.setVisibility(View.VISIBLE);
                routeVH.tvRouteName.setText(routeName);
            }
            routeDesc = currentRoute.getRouteDesc();
            if (routeDesc == null || "".equals(routeDesc.trim())) {
                routeVH.tvRouteDesc.setVisibility(View.GONE);
            } else {
                routeVH.tvRouteDesc.setVisibility(View.VISIBLE);
                routeVH.tvRouteDesc.setText(routeDesc);
            }
            routeType = currentRoute.getRouteType();
            // Stored types are remapped to icon indexes: 1 becomes 6, 2 to 5 become 8 to 11, and
            // 10 or more drop by 10 (12 becomes 2). Values 0 and 6 to 9 are left as they are.
            if (routeType == 1)
                routeType = 6;
            else if (routeType >= 2 && routeType <= 5) {
                routeType += 6;
            } else if (routeType >= 10) {
                routeType -= 10;
            }

            // Any index outside the icon array hides the icon instead of reading past its end; for
            // example, a negative type hides it.
            if (routeType < 0 || routeType >= routeTypeIconCount) {
                routeVH.ivRouteType.setVisibility(View.GONE);
            } else {
                routeVH.ivRouteType.setVisibility(View.VISIBLE);
                routeVH.ivRouteType.setImageResource(routeTypeIcons.getResourceId(routeType, -1));
            }

            routeVH.ivOverflow.setOnClickListener(overflowClickListener);
            // The tag holds the list position, ad row included, so the click handler must undo the
            // ad offset itself.
            routeVH.ivOverflow.setTag(position);

            routeVH.tvDurationInfo.setText(AppUtils.formatMinutesSeconds(currentRoute.getDuration()));
            routeVH.tvDistanceInfo.setText(activity.formatDistance(currentRoute.getDistance()));

            photoNumber = currentRoute.getPhotoNumber();
            // INVISIBLE rather than GONE keeps the photo area's space, so the row layout does not
            // shift when a route has no photos.
            if (photoNumber == 0) {
                routeVH.tvPhotoHint.setVisibility(View.INVISIBLE);
                routeVH.tvPhotoInfo.setVisibility(View.INVISIBLE);
            } else {
                routeVH.tvPhotoHint.setVisibility(View.VISIBLE);
                routeVH.tvPhotoInfo.setVisibility(View.VISIBLE);
                routeVH.tvPhotoInfo.setText(String.valueOf(photoNumber));
            }
        }
        return convertView;
    }

    /**
     * The ViewHolder class to save TextView for route viewing
     */
    final class RouteViewHolder {
        /**
         * These are filled once when a row is inflated and are reused through the view tag for as
         * long as the row view is recycled.
         */
        public TextView tvRouteId, tvRouteName, tvBeginDate, tvBeginTime, tvDurationInfo,
                tvDistanceInfo, tvPhotoHint, tvPhotoInfo, tvRouteDesc;
        public ImageView ivRouteType, ivOverflow;
        public AdView bannerAdView;
    }
}
