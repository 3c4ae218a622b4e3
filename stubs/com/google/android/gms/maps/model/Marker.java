// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.Marker: a marker on the GoogleMap stand-in; keeps its settings so they can be read back.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final GoogleMap map;
    private final String id = "m" + NEXT_ID.getAndIncrement();
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float rotation, alpha, zIndex;
    private boolean flat, draggable, visible, infoWindowShown;
    private Object tag;

    /** GoogleMap.addMarker makes markers; the app does not call this. */
    public Marker(GoogleMap map, MarkerOptions options) {
        // The anchor from the options is not kept here, while the real marker is drawn at that
        // anchor point.
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        rotation = options.getRotation();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
        flat = options.isFlat();
        draggable = options.isDraggable();
        visible = options.isVisible();
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isFlat() { return flat; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    /** Only one info window is open at a time, as on the real map. */
    public void showInfoWindow() {
        for (Marker other : map.getMarkersForTest()) other.infoWindowShown = false;
        infoWindowShown = true;
    }

    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        infoWindowShown = false;
        map.getMarkersForTest().remove(this);
    }

    /** For tests only (the real Marker has no icon getter): the icon last given, e.g. "defaultMarker(210.0)". */
    public BitmapDescriptor getIconForTest() { return icon; }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + "}";
    }
}
