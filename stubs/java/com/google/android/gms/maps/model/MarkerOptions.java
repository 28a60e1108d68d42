/*
 * Stand-in for the Maps API's MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position = null;
    String title = null;
    String snippet = null;
    BitmapDescriptor icon = null;
    float alpha = 1f;
    float rotation = 0f;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Anchors and dragging only place the drawn icon, which nothing draws here.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
