/*
 * Supplies one icon row per entry of the route type icon array, both for the shown item and for
 * the drop-down list. Every call inflates a fresh row and sets its image from the array entry at
 * that position, and getCount is the array length.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter for the route type icons.
 */
public final class RouteTypeIconAdapter extends BaseAdapter {
    private Context context;
    /**
     * Refers only to the image view of the most recently inflated row.
     */
    private ImageView iconView;
    /**
     * Obtained once in the constructor and read by position afterwards.
     */
    private TypedArray iconArray;

    public RouteTypeIconAdapter(Context context) {
        this.context = context;
        iconArray = this.context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // when the item itself is shown
        return inflateIconRow(position, parent);
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // when the drop down list is shown
        return inflateIconRow(position, parent);
    }
    @Override
    public long getItemId(int id) {
        return id;
    }
    @Override
    public Object getItem(int id) {
        View view = LayoutInflater.from(context).inflate(R.layout.route_type_row, null);
        iconView = (ImageView) view.findViewById(R.id.ivRouteTypeIcon);
        // getResourceId returns -1 when the entry at that index has no resource.
        iconView.setImageResource(iconArray.getResourceId(id, -1));
        return view;
    }
    @Override
    public int getCount() {
        return iconArray.length();
    }

    private View inflateIconRow(int position, ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row layout parameters from parent
        // without adding it; convertView is not reused, so each call builds a new row.
        View view = LayoutInflater.from(context).inflate(R.layout.route_type_row, parent, false);
        iconView = (ImageView) view.findViewById(R.id.ivRouteTypeIcon);
        iconView.setImageResource(iconArray.getResourceId(position, -1));
        return view;
    }
}
