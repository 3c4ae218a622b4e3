// Stand-in for Google Maps SDK's com.google.android.gms.maps.SupportMapFragment: an empty view that hands out its GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout that draws no map, unlike the real fragment, which shows map tiles
        // in its view.
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.view = view;
        mainHandler.post(this::deliverMap);
        return view;
    }

    /** Like the real map, the callback never runs at once: it is posted to the main looper once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here, unlike the real getMapAsync, which throws
        // IllegalStateException when called off the main thread.
        waiting.add(callback);
        if (getView() != null) {
            mainHandler.post(this::deliverMap);
        }
    }

    private void deliverMap() {
        if (getView() == null) {
            return;
        }
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
    }
}
