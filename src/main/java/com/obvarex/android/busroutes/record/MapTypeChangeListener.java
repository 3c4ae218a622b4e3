/*
 * Reacts to a map-type radio button being checked. It asks the activity to apply the matching
 * type, then stores that type and the activity's satelliteMode in preferences through AppUtils.
 * Every branch runs the same three steps in the same order; only the int differs.
 */
package com.obvarex.android.busroutes.record;

import android.widget.RadioGroup;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;

/**
 * Saves the chosen map type as an int: 1 for default, 4 for satellite, 3 for terrain.
 */
final class MapTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity4 activity;
    
    MapTypeChangeListener(final MainActivity4 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
        // The int passed to applyMapType is the same one stored under pref_map_type, so the saved
        // value always matches the one last applied. For example, checking rbMapTypeTerrain
        // applies and stores 3.
        switch (checkedId) {
            case R.id.rbMapTypeDefault: {
                this.activity.applyMapType(1);
                AppUtils.setPrefInt(this.activity.context, "pref_map_type", 1);
                // Saved after applyMapType runs, so the stored satelliteMode is whatever that call
                // leaves.
                AppUtils.setPrefBoolean(this.activity.context, "pref_is_satellite", this.activity.satelliteMode);
                return;
            }
            case R.id.rbMapTypeSatellite: {
                this.activity.applyMapType(4);
                AppUtils.setPrefInt(this.activity.context, "pref_map_type", 4);
                AppUtils.setPrefBoolean(this.activity.context, "pref_is_satellite", this.activity.satelliteMode);
                return;
            }
            case R.id.rbMapTypeTerrain: {
                this.activity.applyMapType(3);
                AppUtils.setPrefInt(this.activity.context, "pref_map_type", 3);
                AppUtils.setPrefBoolean(this.activity.context, "pref_is_satellite", this.activity.satelliteMode);
                break;
            }
            // Any other checked id changes nothing and saves nothing.
            default: {
                break;
            }
        }
    }
}
