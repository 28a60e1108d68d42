/*
 * Static helpers that report whether location is turned on and that open a route between two
 * points in the Google Maps app. The location check uses the LOCATION_MODE setting on KitKat and
 * later, and the GPS and network providers on older releases. Route building shows an error toast
 * when the Maps activity cannot be started.
 */
package com.blogspot.dordenix.krdtransit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;

import com.blogspot.dordenix.krdtransit.R;

public final class LocationUtils {
	private LocationUtils() {
	}

	/**
	 * Every mode other than LOCATION_MODE_OFF counts as enabled; a missing setting counts as off.
	 */
	static boolean isLocationEnabledKitKatPlus(Context ctx) {
		boolean result;
		try {
			final int mode = Settings.Secure.getInt(ctx.getContentResolver(),
					Settings.Secure.LOCATION_MODE);

			result = mode != Settings.Secure.LOCATION_MODE_OFF;

		} catch (Settings.SettingNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns true if either the GPS or the network provider is enabled, and false when no
	 * LocationManager is returned.
	 */
	static boolean isLocationEnabledPreKitKat(Context ctx) {
		final LocationManager lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);

		boolean result = false;

		if (lm != null) {
			final boolean gpsEnabled = lm
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			final boolean networkEnabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			result = gpsEnabled || networkEnabled;
		}

		return result;
	}

	public static boolean isLocationServicesEnabled(Context ctx) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
				isLocationEnabledKitKatPlus(ctx) :
				isLocationEnabledPreKitKat(ctx);
	}

	public static void buildGoogleMapsRoute(String fromLatLon, String toLatLon,
			Activity ctx, Boolean isWalking) {
		// A null flag adds no dirflg parameter, true adds "w" and false adds "r".
		final String walking;
		if (isWalking == null) {
			walking = "";
		} else if (isWalking){
			walking = "&dirflg=w";
		} else {
			walking = "&dirflg=r";
		}
		// Both coordinate strings go into the query exactly as given, with no encoding, so they
		// must already be valid in a URL query.
		Intent intent = new Intent(
				android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?saddr=" + fromLatLon
						+ "&daddr=" + toLatLon + walking));
		// Pins the Maps activity, so without that app startActivity throws
		// ActivityNotFoundException, which is caught to show a toast near the top-left corner,
		// offset by 5 and 5.
		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			UIUtils.showErrToast(
					ctx,
					ctx.getResources().getString(R.string.poi_google_maps_absent),
					Gravity.TOP | Gravity.LEFT, 5, 5);
		}
	}
}
