/*
 * Stand-in for the Maps API's CircleOptions.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center = null;
    double radius = 0;
    int fillColor = 0;
    int strokeColor = 0xff000000;
    float strokeWidth = 10;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
