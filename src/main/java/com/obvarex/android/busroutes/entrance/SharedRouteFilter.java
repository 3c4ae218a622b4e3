/*
 * Narrows a list of shared routes to those whose name, driver name or description contains the
 * search text, ignoring case. A positive shared id is also required. performFiltering builds the
 * result list; publishResults then picks a global list, main shared or received, by filter mode.
 * It points the adapter at that list, sets its ad position to -1 so no ad row appears, and
 * notifies the adapter.
 */
package com.obvarex.android.busroutes.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.bean.SharedRouteBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters shared routes by name, driver name or description.
 */
public final class SharedRouteFilter extends Filter {
    private BaseAdapter adapter;
    private List<SharedRouteBean> sourceList;
    /**
     * Mode 1 publishes to MyApplication.sharedRoutes and mode 2 to MyApplication.receivedRoutes;
     * any other mode filters but publishes nothing.
     */
    private int filterMode;

    public SharedRouteFilter(final BaseAdapter adapter, final List<SharedRouteBean> sourceList,
                       final int filterMode) {
        this.adapter = adapter;
        this.sourceList = sourceList;
        this.filterMode = filterMode;
    }

    @Override
    protected FilterResults performFiltering(final CharSequence constraint) {
        if (sourceList == null)
            return null;
        final FilterResults results = new FilterResults();
        // An empty search returns the source list object itself, not a copy.
        if (constraint == null || constraint.length() == 0) {
            results.values = sourceList;
            results.count = sourceList.size();
            return results;
        }
        // Both sides are lowercased, so "Bay" matches a route named "bayside loop".
        final String filterString = constraint.toString().toLowerCase();
        final List<SharedRouteBean> filterList = new ArrayList<>();
        final int size = sourceList.size();
        for (int i = 0; i < size; i++) {
            final SharedRouteBean route = sourceList.get(i);
            // only shared routes (srid > 0) can match
            if (route.getSrid() > 0 && (route.getRouteName().toLowerCase().contains(filterString) ||
                    route.getDriverName().toLowerCase().contains(filterString) ||
                    route.getRouteDesc().toLowerCase().contains(filterString))) {
                filterList.add(route);
            }
        }
        results.values = filterList;
        results.count = filterList.size();
        if (filterMode == 1)
            Log.d("BusRoutes", "Group search results:" + results.count);
        else if (filterMode == 2)
            Log.d("BusRoutes", "All search results:" + results.count);
        return results;
    }

    @Override
    protected void publishResults(final CharSequence constraint, final FilterResults results) {
        // The adapter passed in must be a RouteListAdapter for either mode to publish.
        if (filterMode == 1) {
            MyApplication.sharedRoutes = (List<SharedRouteBean>) results.values;
            ((RouteListAdapter) adapter).routes = MyApplication.sharedRoutes;
            ((RouteListAdapter) adapter).adPosition = -1;
            adapter.notifyDataSetChanged();
        } else if (filterMode == 2) {
            MyApplication.receivedRoutes = (List<SharedRouteBean>) results.values;
            ((RouteListAdapter) adapter).routes = MyApplication.receivedRoutes;
            ((RouteListAdapter) adapter).adPosition = -1;
            adapter.notifyDataSetChanged();
        }
    }
}
