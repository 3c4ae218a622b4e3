/*
 * Draws one bus route on a Google map as a polyline plus optional stop markers, and formats the
 * speed and distance text shown in those markers. parseRoutePoints turns a comma-separated
 * coordinate string into the raw and adjusted point lists, and drawPolyline puts an empty polyline
 * on the map. zoomToRoute fills that polyline with one of the two lists and animates the camera to
 * fit it. drawStops adds a marker per stop whose snippet comes from formatSpeed and
 * formatDistance, using the speed settings and the unit system read at construction. zoomToRoute
 * uses polyline without a check, so drawPolyline must run first.
 */
package com.obvarex.android.busroutes;

import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Responsible for importing, displaying and processing a bus route.
 */
public final class RouteMapDrawer {
    private GoogleMap map;
    /**
     * Key 0 holds the raw points and key 1 the adjusted ones. After construction,
     * clearPolyline and parseRoutePoints, both keys are present.
     */
    public SparseArray<ArrayList<LatLng>> routePoints;
    public Polyline polyline;
    private PolylineOptions polylineOptions;

    /**
     * stops stays null until set from outside; drawStops reads key 0 for satellite view and key 1
     * otherwise, as with routePoints.
     */
    public SparseArray<ArrayList<RoutePoint>> stops;
    BitmapDescriptor startIcon, arrowIcon;
    /**
     * Holds the markers drawStops added, so that clearMarkers can take them off the map.
     */
    ArrayList<Marker> markers;
    public String routeName,
            unitSystem;
    /**
     * drawMode "1" shows stop markers and "0" hides them; speedMode "2" formats pace instead of
     * speed.
     */
    private String drawMode, speedMode, speedUnit;
    private float speedFactor;
    private DecimalFormat wholeNumberFormat, oneDecimalFormat, twoDecimalFormat, preciseFormat;
    public boolean useYards;

    public RouteMapDrawer(GoogleMap map) {
        this.map = map;

        routePoints = new SparseArray<>(2); // 0 raw, 1 adjusted
        routePoints.put(0, new ArrayList<LatLng>());
        routePoints.put(1, new ArrayList<LatLng>());

        polyline = null;

        stops = null;
		startIcon = BitmapDescriptorFactory.fromResource(R.drawable.red_point_10);
		arrowIcon = BitmapDescriptorFactory.fromResource(R.drawable.arrow_up_16_2);

        routeName = "";

        speedFactor = 1f;
        speedMode = "1";
		speedUnit = "km/h";

        drawMode = "1";

        // Read once here; later changes to the app-wide settings reach this object only through
        // the public fields.
        unitSystem = MyApplication.distanceUnit;
        useYards = MyApplication.useYards;
        wholeNumberFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        preciseFormat = new DecimalFormat("##0.00000");
    }

    /**
     * Create a new polyline on the map.
     * @param map the map listed the polyline
     * @param color the color of polyline
     * @param width the width of polyline
     */
    public final void drawPolyline(GoogleMap map, int color, int width) {
        // 先从地图中移除旧的线路
        if (polyline != null) {
            // Replacing a polyline also empties both point lists, so for a new route
            // parseRoutePoints must run after drawPolyline or its points are lost.
            routePoints.put(0, new ArrayList<LatLng>());
            routePoints.put(1, new ArrayList<LatLng>());
            polyline.remove();
        }
        // 创建新的Polyline
        polylineOptions = new PolylineOptions();
        polylineOptions.color(color);
        polylineOptions.width(width);
        polylineOptions.clickable(true);
        // The new polyline starts with no points; zoomToRoute sets them.
        polyline = map.addPolyline(polylineOptions);
    }
    public final void clearPolyline() {
        routePoints.put(0, new ArrayList<LatLng>());
        routePoints.put(1, new ArrayList<LatLng>());
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }
    public final void reset() {
        // Markers are removed only while the draw mode is "1" (see clearMarkers), and setting
        // stops to null keeps drawStops from drawing until new stops are set.
        clearPolyline();
        stops = null;
        clearMarkers();
    }

    /**
     * Place and resize the map by zooming to a route on it.
     * @param map the map that lists the route
     * @param satellite whether the map shows satellite imagery: then the raw points are shown, else the adjusted ones
     * @param mapViewWidth the width of mapView
     * @param mapViewHeight the height of mapView
     */
    public final void zoomToRoute(GoogleMap map, boolean satellite, int mapViewWidth, int mapViewHeight) {
        if (map != null) {
            int pointsKey = satellite ? 0 : 1;
            ArrayList<LatLng> routePointSequence = routePoints.get(pointsKey);
            polyline.setPoints(routePointSequence);
            // 起点和终点使用圆形线帽
            polyline.setStartCap(new RoundCap());
            polyline.setEndCap(new RoundCap());

            // =========================定位展示线在地图的中心位置=========================
            if (routePointSequence.size() >= 2) {
                LatLngBounds latLngBounds = null;
                LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
                if (routePointSequence.size() > 0) {
                    for (int j = 0; j < routePointSequence.size(); j++) {
                        latLngBoundsBuilder.include(routePointSequence.get((j)));
                    }
                    latLngBounds = latLngBoundsBuilder.build();
                }
                if (latLngBounds != null) {
                    // 以宽高中较小值的十分之一作为边距
                    int edgePadding = Math.min(mapViewWidth, mapViewHeight) / 10;
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, mapViewWidth, mapViewHeight - edgePadding, edgePadding),
                            600, null);
                }
            }
        }
    }
    /**
     * Counts only the raw list. Returns -1 when it or routePoints is absent.
     */
    public final int getPointCount() {
        return (routePoints != null && routePoints.get(0) != null)
                ? routePoints.get(0).size()
                : -1;
    }
    public final void setLineWidth(int lineWidth) {
        if (polyline != null) {
            polyline.setWidth(lineWidth);
        }
    }
    public final void setDrawMode(String mode, boolean satellite, boolean applyCoordFormat) {
        // Returning early on the same mode keeps the markers from being drawn twice.
        if (this.drawMode.equals(mode))
            return;

        if ("0".equals(mode)) {
            // Markers are cleared before drawMode changes, because clearMarkers does nothing once
            // the mode is "0". Any mode other than "0" or "1" is ignored.
            clearMarkers();
            this.drawMode = mode;
        }
        else if ("1".equals(mode)) {
            this.drawMode = mode;
            drawStops(satellite, applyCoordFormat);
        }
    }
    public final void parseRoutePoints(String coordlist) {
        // 解析CSV格式的经纬度坐标数据
        ArrayList<LatLng> rawPoints = new ArrayList<LatLng>();
        ArrayList<LatLng> adjustedPoints = new ArrayList<LatLng>();
        // Tokens are read in pairs as latitude and longitude, and with an odd count the last token
        // is dropped: "1.5,2.5,3.5" gives one point. A token that is not a number makes
        // Double.valueOf throw NumberFormatException before routePoints is touched, and an empty
        // string yields no points.
        String[] coords = coordlist.split(",");
        for (int i = 0; i < coords.length / 2; i++) {
            double lat = Double.valueOf(coords[i * 2]);
            double lon = Double.valueOf(coords[i * 2 + 1]);
            rawPoints.add(new LatLng(lat, lon));
            // Both lists get the same coordinates here, as separate LatLng objects.
            adjustedPoints.add(new LatLng(lat, lon));
        }
        if (routePoints == null) {
            routePoints = new SparseArray<>(2);
        }
        routePoints.put(0, rawPoints);
        routePoints.put(1, adjustedPoints);
    }
    private void clearMarkers() {
        // In mode "0" nothing is removed and the list is kept; in mode "1" each marker comes off
        // the map and the list is replaced by an empty one.
        if ("0".equals(drawMode))
            return;
        else if ("1".equals(drawMode)) {
            if (markers != null) {
                for (int i=0; i<markers.size(); i++) {
                    markers.get(i).remove();
                }
            }
            markers = new ArrayList<>();
        }
    }
    /**
     * Replaces the markers list without removing markers already on the map, so earlier markers
     * should be cleared first. If there is no list for the chosen kind, nothing is drawn.
     */
    public final void drawStops(boolean satellite, boolean applyCoordFormat) {
        if (map != null && stops != null) {
            // 按方向选取要显示的站点列表
            ArrayList<RoutePoint> currentListShown = stops.get(satellite ? 0 : 1);
            if (currentListShown == null) {
                return;
            }
            markers = new ArrayList<>();
            for (int i = 0; i < currentListShown.size(); i++) {
                RoutePoint routePoint = currentListShown.get(i);
                float speed = routePoint.speed;
                float bearing = routePoint.bearing;
                Marker marker;
                // A negative bearing marks a point drawn with startIcon. Other values go
                // through % 360, so 370 becomes 10.
                if (bearing < 0) {
                    MarkerOptions options = new MarkerOptions().position(routePoint.position);
                    options.icon(startIcon);
                    MarkerOptions markerOptions = options.anchor(0.5f, 0.5f);
                    // The title is the point's time, and the snippet is the speed, two spaces, the
                    // distance, then the position formatted through preciseFormat.
                    markerOptions.title(AppUtils.formatTimestamp(routePoint.timeMillis, 19));
                    markerOptions.snippet(formatSpeed(speed) + "  "
                            + formatDistance(routePoint.distance)
                            + AppUtils.formatLatLngObject(preciseFormat, routePoint.position, applyCoordFormat));
                    marker = map.addMarker(markerOptions);
                }
                else {
                    MarkerOptions options = new MarkerOptions().position(routePoint.position);
                    options.icon(arrowIcon);
                    options.rotation(bearing % 360);
                    MarkerOptions markerOptions = options.anchor(0.5f, 0.5f);
                    markerOptions.title(AppUtils.formatTimestamp(routePoint.timeMillis, 19));
                    markerOptions.snippet(formatSpeed(speed) + "  "
                            + formatDistance(routePoint.distance)
                            + AppUtils.formatLatLngObject(preciseFormat, routePoint.position, applyCoordFormat));
                    marker = map.addMarker(markerOptions);
                }
                markers.add(marker);
            }
        }
    }
    private String formatSpeed(float kmh) {
        // In pace mode the speed becomes minutes per distance unit: 60 / kmh for kilometres, so 12
        // km/h is "5.0m/km". For miles the speed is converted first, so 12 * 0.621371 = 7.46 mph
        // gives "8.0m/mi".
        if ("2".equals(speedMode)) {
            // 分钟/公里
            if (kmh < 0.0001f)
                return "";

            if ("1".equals(unitSystem))
                return oneDecimalFormat.format(60f / kmh) + "m/km";
            else if ("2".equals(unitSystem))
                return oneDecimalFormat.format(60f / (kmh * 0.621371f)) + "m/mi";
            else if ("3".equals(unitSystem))
                return oneDecimalFormat.format(60f / (kmh * 0.5399568f)) + "m/nm";
            else
                return oneDecimalFormat.format(60f / kmh) + "m/km";
        }

        // 其他显示模式
        if (kmh < 0.01f)
            return "0.0" + speedUnit;
        else
            return oneDecimalFormat.format(kmh * speedFactor) + speedUnit;
    }
    /**
     * Only later formatting is affected; the snippets of markers already on the map keep their old
     * text.
     */
    public final void setSpeedSettings(float factor, String mode, String unit) {
        speedFactor = factor;
        speedMode = mode;
        speedUnit = unit;
    }
    /**
     * Unit system "1" uses metres and kilometres, "2" miles and "3" nautical miles; any other
     * value yields an empty string. In "1", 500 m is "500m", 1234 m is "1.23km" and 12345 m is
     * "12.3km".
     */
    public String formatDistance(float meter) {
        if ("1".equals(unitSystem)) {
            if (meter < 1000) {
                return wholeNumberFormat.format(meter) + "m";
            }
            else if (meter < 10000) {
                return twoDecimalFormat.format(meter/1000) + "km";
            }
            else {
                return oneDecimalFormat.format(meter/1000) + "km";
            }
        }
        else if ("2".equals(unitSystem)) {
            // With yards, distances under one mile (1609.34 m) show in yards, so 1000 m times
            // 1.0936133 is "1094yds". From ten miles (16093.4 m) up, one decimal is used instead
            // of two.
            if (useYards) {
                if (meter < 1609.34f) {
                    return wholeNumberFormat.format(meter * 1.0936133f) + "yds";
                }
                else if (meter < 16093.4f) {
                    return twoDecimalFormat.format(meter/1000*0.621371f) + "mi";
                }
                else {
                    return oneDecimalFormat.format(meter/1000*0.621371f) + "mi";
                }
            }
            else {
                if (meter < 16093.4f) {
                    return twoDecimalFormat.format(meter/1000*0.621371f) + "mi";
                }
                else {
                    return oneDecimalFormat.format(meter/1000*0.621371f) + "mi";
                }
            }
        }
        else if ("3".equals(unitSystem)) {
            // 18520 m is ten nautical miles: 1852 m gives "1.00nm" and 20000 m gives "10.8nm".
            if (meter < 18520f) {
                return twoDecimalFormat.format(meter/1000*0.5399568f) + "nm";
            }
            else {
                return oneDecimalFormat.format(meter/1000*0.5399568f) + "nm";
            }
        }
        return "";
    }
}
