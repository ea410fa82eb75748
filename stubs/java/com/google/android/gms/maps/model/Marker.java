// Stand-in for Google Maps (com.google.android.gms:play-services-maps) Marker: keeps position,
// title, snippet, tag, whether it is draggable and whether its info window is shown (one at a
// time on a map, as in the real one); the look (icon, anchors, rotation, z-index, visibility) is
// taken and dropped.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private boolean infoWindowShown;
    private boolean draggable;

    /** Made by the GoogleMap stand-in; map is its list of markers. */
    public Marker(String id, MarkerOptions options, List<Marker> map) {
        this.id = id;
        this.map = map;
        // A null position is kept here, whereas the library's addMarker rejects options without a
        // position.
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        draggable = options.draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * No InfoWindowAdapter is called here; only the shown flags change.
     */
    public void showInfoWindow() {
        for (Marker marker : map) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float u, float v) {
    }

    public void setInfoWindowAnchor(float u, float v) {
    }

    public void setRotation(float rotation) {
    }

    public void setVisible(boolean visible) {
    }

    public void setZIndex(float zIndex) {
    }
}
