/*
 * A Filter for a route list: it matches a search text against route names and descriptions, then
 * hands the result to a MyRouteListAdapter, which it updates and refreshes.
 */
package com.obvarex.android.busroutes.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.bean.BusRouteBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Route filter for updating linstView.
 */
public final class RouteFilter extends Filter {
    private List<BusRouteBean> routes;
    private BaseAdapter adapter;
    /**
     * Fixed at construction, and the loop runs to this count rather than to the list's current
     * size.
     */
    private int routeCount;

    public RouteFilter(BaseAdapter adapter, List<BusRouteBean> routes) {
        this.adapter = adapter;
        this.routes = routes;
        this.routeCount = this.routes.size();
    }

    @Override
    protected FilterResults performFiltering(CharSequence searchPattern) {
        if (routes == null) {
            return null;
        }
        FilterResults results = new FilterResults();
        // An empty search gives back the whole list unfiltered, including any entries with rid 0
        // or less.
        if (searchPattern == null || searchPattern.length() == 0) {
            results.values = routes;
            results.count = routes.size();
        } else {
            final String regex = searchPattern.toString().toLowerCase();
            final List<BusRouteBean> filtered = new ArrayList<BusRouteBean>();
            for (int i = 0; i < routeCount; i++) {
                final BusRouteBean route = routes.get(i);
                // Entries without a positive rid are never part of a filtered result.
                if (route.getRid() <= 0) {
                    continue;
                }
                if ((route.getRouteName().toLowerCase().contains(regex)) ||
                        (route.getRouteDesc().toLowerCase().contains(regex))) {
                    filtered.add(route);
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            Log.d("BusRoutes", "MyRoute search results:" + results.count);
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Results reach only a MyRouteListAdapter, which also gets them through
        // MyApplication.routes with adRowPosition set to -1; any other adapter is left unchanged.
        if (adapter instanceof MyRouteListAdapter) {
            MyApplication.routes = (List<BusRouteBean>) results.values;
            ((MyRouteListAdapter) adapter).routes = MyApplication.routes;
            ((MyRouteListAdapter) adapter).adRowPosition = -1;

            adapter.notifyDataSetChanged();
        }
    }
}
