// Stand-in for Google Maps SDK's com.google.android.gms.maps.GoogleMap: draws nothing, keeps what the app gives it so that code and tests can read it back.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    /** The map's view, set by SupportMapFragment; its size is what newLatLngBounds(bounds, padding) fits into. */
    View view;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled, myLocationEnabled;
    private MapStyleOptions mapStyle;
    private LocationSource locationSource;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener = location -> myLocation = location;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    /** The app gets its map from SupportMapFragment.getMapAsync; tests may also make one directly. */
    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    /** There is no animation: the camera is at its end at once, and the callback's onFinish is posted. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    /**
     * onCancel is never called: a new move does not interrupt an earlier one, whose onFinish still
     * follows, whereas the real map cancels the earlier animation.
     */
    private void applyCamera(CameraUpdate update, CancelableCallback callback) {
        int width = view == null ? 0 : view.getWidth(), height = view == null ? 0 : view.getHeight();
        CameraPosition next = update.move.apply(camera, width, height);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        // Like the real map, the camera listeners hear of the move afterwards, on the main looper.
        mainHandler.post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (callback != null) callback.onFinish();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** Returns true: the style is always taken. Null goes back to the default style. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Nothing is parsed, so a bad style is not rejected; the real map returns false for a
        // style it cannot parse.
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && locationSource != null) locationSource.activate(myLocationListener);
    }

    /** Turning it on activates the location source (if any); turning it off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here; Google Maps throws SecurityException when location
        // permission is missing.
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        // Without a source set, nothing gives fixes here, so getMyLocation stays null; the real
        // map falls back to its own location provider.
        if (locationSource != null) {
            if (enabled) locationSource.activate(myLocationListener);
            else locationSource.deactivate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix the location source gave the map, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { polylineClickListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    // ---- For tests only (not in the real API); the app never calls these. ----

    /** The live list of markers on the map: addMarker adds, Marker.remove and clear take away. */
    public List<Marker> getMarkersForTest() {
        return markers;
    }

    /** The live list of polylines on the map: addPolyline adds, Polyline.remove and clear take away. */
    public List<Polyline> getPolylinesForTest() {
        return polylines;
    }

    public MapStyleOptions getMapStyleForTest() {
        return mapStyle;
    }

    public InfoWindowAdapter getInfoWindowAdapterForTest() {
        return infoWindowAdapter;
    }

    /** A tap on the map: closes any open info window, then tells the map click listener. */
    public void clickMapForTest(LatLng point) {
        for (Marker marker : markers) marker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void longClickMapForTest(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    /** A tap on a marker: unless the listener returns true, the camera centres on it and its info window opens. */
    public boolean clickMarkerForTest(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        if (marker.getTitle() != null || infoWindowAdapter != null) marker.showInfoWindow();
        return false;
    }

    public void clickInfoWindowForTest(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Only a clickable polyline reports taps, as on the real map. */
    public void clickPolylineForTest(Polyline polyline) {
        if (polyline.isClickable() && polylineClickListener != null) polylineClickListener.onPolylineClick(polyline);
    }

    // ---- Listener and adapter types ----

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
