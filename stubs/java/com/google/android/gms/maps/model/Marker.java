/*
 * Stand-in for the Maps API's Marker: a marker kept on the in-memory map; showing its info window
 * asks the map's InfoWindowAdapter for the view.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    final GoogleMap map;
    /**
     * The title is fixed at creation here; the Maps API lets setTitle change it.
     */
    final String title;
    final BitmapDescriptor icon;
    LatLng position;
    String snippet;
    float alpha;
    float rotation;
    boolean visible;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        title = options.title;
        icon = options.icon;
        position = options.position;
        snippet = options.snippet;
        alpha = options.alpha;
        rotation = options.rotation;
        visible = options.visible;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void remove() {
        map.removeMarker(this);
    }
}
