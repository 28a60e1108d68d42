/*
 * Stand-in for the Maps API's Circle: a circle kept on the in-memory map.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    LatLng center;
    double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
