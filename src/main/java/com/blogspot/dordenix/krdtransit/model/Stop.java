package com.blogspot.dordenix.krdtransit.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A bus stop of a route; equality and hashing use id only. A stop with a null id separates
 * sub-routes in a route's return direction.
 */
public final class Stop implements Serializable {

	private static final long serialVersionUID = 2718049912277367461L;

	volatile String id = null;

	volatile String name = null;

	volatile Double latitude = null;

	volatile Double longitude = null;

	public Stop() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * An empty or blank name is bad; such a stop takes the name of the previous good one.
	 */
	public boolean isBadName() {
		return name == null || name.trim().length() == 0;
	}

	public LatLng getPosition() {
		// Both coordinates are unboxed here, so a stop with a null latitude or longitude throws
		// NullPointerException.
		return new LatLng(latitude, longitude);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Stop stop = (Stop) o;

		// Two stops with null ids are equal, so every separator stop is the same key in a set or
		// map.
		if (id != null ? !id.equals(stop.id) : stop.id != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		return result;
	}
}
