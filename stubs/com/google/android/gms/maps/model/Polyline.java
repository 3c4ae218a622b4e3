// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.Polyline: a line on the GoogleMap stand-in; keeps its points and settings.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Polyline {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final GoogleMap map;
    private final String id = "pl" + NEXT_ID.getAndIncrement();
    private List<LatLng> points;
    private float width, zIndex;
    private int color;
    private boolean clickable, geodesic, visible;
    private Cap startCap, endCap;
    private Object tag;

    /** GoogleMap.addPolyline makes polylines; the app does not call this. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        zIndex = options.getZIndex();
        color = options.getColor();
        clickable = options.isClickable();
        geodesic = options.isGeodesic();
        visible = options.isVisible();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
    }

    public String getId() { return id; }

    /** A copy, as with the real Polyline: changing it does not change the line. */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isGeodesic() { return geodesic; }
    public void setGeodesic(boolean geodesic) { this.geodesic = geodesic; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Cap getStartCap() { return startCap; }
    public void setStartCap(Cap cap) { startCap = cap; }
    public Cap getEndCap() { return endCap; }
    public void setEndCap(Cap cap) { endCap = cap; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        map.getPolylinesForTest().remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{" + id + ", " + points.size() + " points}";
    }
}
