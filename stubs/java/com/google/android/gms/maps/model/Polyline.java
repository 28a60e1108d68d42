/*
 * Stand-in for the Maps API's Polyline: a line kept on the in-memory map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    final List<Polyline> onMap;
    final List<LatLng> points;
    final int color;

    public Polyline(List<Polyline> onMap, PolylineOptions options) {
        this.onMap = onMap;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
    }

    public void remove() {
        onMap.remove(this);
    }
}
