/*
 * Turns a list of MarkerBean items into rows for an Android list, each showing a title, a
 * formatted creation time and, in the overflow layout, a colored circle icon and a clickable
 * overflow icon. getView inflates a row once, keeps its child views in a MarkerViewHolder stored
 * as the row's tag, and on later calls rebinds that recycled row from the bean at the given
 * position. Every row's overflow icon shares the one click listener passed in and carries its row
 * position as its tag. The adapter holds the caller's list by reference.
 */
package com.obvarex.android.busroutes.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.MarkerBean;

import java.util.List;

public final class MarkerListAdapter
extends BaseAdapter {
    
    private LayoutInflater inflater;
    private List<MarkerBean> markers;
    private View.OnClickListener clickListener;
    
    /**
     * Per-row scratch values that each getView call overwrites; they carry nothing from one row to
     * the next.
     */
    private String title;
    private String makeTimeText;
    private int color;
    private int iconResId;
    /**
     * Chooses between the two row layouts; only the constructor assigns it, to true.
     */
    private boolean showOverflow;
    
    public MarkerListAdapter(Context context, List<MarkerBean> markers,
            View.OnClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.markers = markers;
        this.showOverflow = true;
        this.clickListener = clickListener;
    }

    @Override
    public final int getCount() {
        return markers.size();
    }

    @Override
    public final Object getItem(int position) {
        return markers.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are just positions, so an id follows the slot and not the bean if the list is
        // reordered.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        MarkerViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once here rather than on every bind.
        if (convertView == null) {
            viewHolder = new MarkerViewHolder();
            if (showOverflow) {
                rowView = inflater.inflate(R.layout.row_marker_list_2, null);
                // Only the overflow layout's icon is looked up, so overflowIcon stays null in the
                // other layout, and every later use of it sits under showOverflow.
                viewHolder.overflowIcon = (ImageView)rowView.findViewById(R.id.ivOverflow);
            } else {
                rowView = inflater.inflate(R.layout.row_marker_list, null);
            }
            viewHolder.titleView = (TextView)rowView.findViewById(R.id.tvMarkerDesc);
            viewHolder.dateView = (TextView)rowView.findViewById(R.id.tvMarkerDate);
            viewHolder.colorIcon = (ImageView)rowView.findViewById(R.id.ivMarkerColor);
            viewHolder.row = rowView;
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (MarkerViewHolder)rowView.getTag();
        }
        final MarkerBean bean = markers.get(position);
        if (showOverflow) {
            color = bean.getColor();
            // Colors 0 to 4 each select a circle drawable and every case sets iconResId; any other
            // value, such as -1 or 5, hides the icon instead.
            if (color < 0 || color >= 5) {
                viewHolder.colorIcon.setVisibility(View.GONE);
            } else {
                viewHolder.colorIcon.setVisibility(View.VISIBLE);
                switch (color) {
                case 0:
                    iconResId = R.drawable.red_circle3;
                    break;
                case 1:
                    iconResId = R.drawable.green_circle3;
                    break;
                case 2:
                    iconResId = R.drawable.blue_circle3;
                    break;
                case 3:
                    iconResId = R.drawable.redblue_circle3;
                    break;
                case 4:
                    iconResId = R.drawable.greenblue_circle3;
                    break;
                }
                viewHolder.colorIcon.setImageResource(iconResId);
            }
            // The position tag lets the shared listener tell which row was tapped, and it is reset
            // on every bind because a recycled row may have held another position.
            viewHolder.overflowIcon.setOnClickListener(clickListener);
            viewHolder.overflowIcon.setTag(position);
        }
        title = bean.getTitle();
        // Both visibility states are set explicitly because a recycled row may still show the
        // previous item's state; a null or empty title hides the view.
        if (title == null || "".equals(title)) {
            viewHolder.titleView.setVisibility(View.GONE);
        } else {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(title);
        }
        makeTimeText = AppUtils.formatTimestamp(bean.getMakeTime(), 19);
        viewHolder.dateView.setText(makeTimeText);
        // Selected rows get a highlight whose color depends on the layout in use; resource 0
        // clears any highlight left on a recycled row.
        if (bean.getSelected()) {
            viewHolder.row.setBackgroundResource(showOverflow ?
                    R.color.route_marker_row_clicked_background :
                        R.color.myroute_row_clicked_background);
        } else {
            viewHolder.row.setBackgroundResource(0);
        }
        return rowView;
    }
    
    /**
     * Holds one row's looked-up child views so that rebinding needs no findViewById calls.
     */
    final class MarkerViewHolder {
        public TextView titleView;
        public TextView dateView;
        public ImageView colorIcon;
        public ImageView overflowIcon;
        public View row;
    }
    
}
