/*
 * Stand-in for the Maps API's UiSettings: keeps the switches of the map's own controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean rotateGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
