/*
 * Stand-in for Google Play services' fused location provider (a device service, not rebuilt):
 * hands on to the framework LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        requests.put(listener, forward);
        // Only GPS, at the request's interval; priority and fastest interval are ignored, whereas
        // the fused provider picks sources by priority.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = requests.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }
}
