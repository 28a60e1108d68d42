/*
 * Serializable model of one tracked vehicle, identified by gosNumber, with its server position,
 * speed, heading, distance, category and route. recalcCoords takes the previous fix's coordinates
 * and time. If the position is unchanged, it keeps the old fix time and projects a position from
 * speed and heading over the elapsed time, capped at 12 seconds. Otherwise it clears the
 * projection and stamps the fix with the current time. getLatitude and getLongitude return the
 * projected value when one exists, unless onlyServer is set. The transient fields hold this state
 * and are lost on serialization.
 */
package com.blogspot.dordenix.krdtransit.model;

import com.blogspot.dordenix.krdtransit.util.AlphanumComparator;

import java.io.Serializable;
import java.util.Comparator;

public final class Ts implements Serializable, Comparable<Ts> {

	private static final long serialVersionUID = -6086177833512207210L;

	volatile String gosNumber = null;

	volatile Double latitude = null;

	volatile Double longitude = null;

	volatile Integer speed = null;

	volatile Integer angle = null;

	volatile Double distanceKm = null;

	volatile TransCat transCat = null;

	volatile Route route = null;

	transient volatile int generation = 0;// не сохраняется

	transient volatile Long lastUpdateGpsTs = null;

	volatile transient Double calcLatitude = null;

	volatile transient Double calcLongitude = null;


	public Ts() {

	}

	public String getGosNumber() {
		return gosNumber;
	}

	public void setGosNumber(String gosNumber) {
		this.gosNumber = gosNumber;
	}

	public Double getLatitude(boolean onlyServer) {
		return !onlyServer && calcLatitude != null ? calcLatitude : latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude(boolean onlyServer) {
		return !onlyServer && calcLongitude != null ? calcLongitude : longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getSpeed() {
		return speed;
	}

	public void setSpeed(Integer speed) {
		this.speed = speed;
	}

	public Integer getAngle() {
		return angle;
	}

	public void setAngle(Integer angle) {
		this.angle = angle;
	}

	public Double getDistanceKm() {
		return distanceKm;
	}

	public void setDistanceKm(Double distanceKm) {
		this.distanceKm = distanceKm;
	}

	public TransCat getTransCat() {
		return transCat;
	}

	public void setTransCat(TransCat transCat) {
		this.transCat = transCat;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public boolean isActiveRoute() {
		return route != null && route.isActive();
	}

	public int getGeneration() {
		return generation;
	}

	public void setGeneration(int generation) {
		this.generation = generation;
	}

	public long getLastUpdateGpsTs() {
		// With no fix time recorded, this reports the current time, so getSecondsUpdatedAgo gives
		// 0.
		return this.lastUpdateGpsTs == null ? System.currentTimeMillis()
				: lastUpdateGpsTs;
	}

	public void recalcCoords(double oldLatitude, double oldLongitude, long oldTs) {

		double eqLatitude = 1e-6;

		// A change of less than 1e-6 degrees on both axes counts as the same fix.
		if (latitude > (oldLatitude - eqLatitude)
				&& latitude < (oldLatitude + eqLatitude)
				&& longitude > (oldLongitude - eqLatitude)
				&& longitude < (oldLongitude + eqLatitude)) {
			
			this.lastUpdateGpsTs = oldTs;

			int maxTimeDelta = 12;

			long tDiffSec = Math.abs(((this.lastUpdateGpsTs) - System
					.currentTimeMillis()) / 1000);
			if (tDiffSec > maxTimeDelta) {
				tDiffSec = maxTimeDelta;
			}

			// Converts km/h to whole m/s with integer division; for example, 40 km/h gives 40000 /
			// 3600 = 11 m/s. Speeds under 4 km/h give 0, so there is no movement.
			long U = Math.abs(this.speed * 1000L / 3600L);

			long S = U * tDiffSec; // S = U * dT, путь в метрах

			long Re = 6378137;// радиус земли

			// Turns the heading into an angle for the trig below. Heading 0 becomes 270, giving kX
			// = 0 and kY = -1, which raises latitude. Heading 90 becomes 0, giving dX = S, which
			// raises longitude.
			int myAngle = this.angle - 90;
			if (myAngle < 0)
				myAngle = 360 + myAngle;

			// dX
			double kX = Math.cos(Math.toRadians(myAngle));
			double dX = S * kX;

			// dY
			double kY = Math.sin(Math.toRadians(myAngle));
			double dY = S * kY;

			double radToDeg = 180 / Math.PI;
			// Flat-earth step: metres divided by the radius 6378137 give radians, which are then
			// converted to degrees. The longitude step is widened by 1/cos(latitude). For example,
			// 11 m/s over 12 s moves 132 m northward, about 0.00119 degrees of latitude.
			this.calcLatitude = this.latitude - radToDeg * (dY / Re);
			this.calcLongitude = this.longitude + radToDeg * (dX / Re)
					/ Math.cos(Math.toRadians(this.latitude));

		} else {

			this.lastUpdateGpsTs = System.currentTimeMillis();
			this.calcLatitude = null;
			this.calcLongitude = null;
		}

	}
	
	public long getSecondsUpdatedAgo() {
		return Math.abs((System.currentTimeMillis() - getLastUpdateGpsTs()) / 1000);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Ts ts = (Ts) o;

		// Vehicles with the same gosNumber are equal whatever their position or route.
		if (gosNumber != null ? !gosNumber.equals(ts.gosNumber)
				: ts.gosNumber != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = gosNumber != null ? gosNumber.hashCode() : 0;
		return result;
	}

	@Override
	public String toString() {
		return gosNumber;
	}

	public static Comparator<Ts> speedComparatorDesc() {
		return new Comparator<Ts>() {
			@Override
			public int compare(Ts lhs, Ts rhs) {
				// Negated so faster vehicles come first.
				return -lhs.speed.compareTo(rhs.speed);
			}
		};
	}

	public static Comparator<Ts> distanceComparatorAsc() {
		return new Comparator<Ts>() {
			@Override
			public int compare(Ts lhs, Ts rhs) {
				return lhs.distanceKm.compareTo(rhs.distanceKm);
			}
		};
	}

	public static Comparator<Ts> routeNameComparator() {
		return new Comparator<Ts>() {
			@Override
			public int compare(Ts lhs, Ts rhs) {
                AlphanumComparator c = new AlphanumComparator();
                // Orders by the route numbers through AlphanumComparator, reading each vehicle's
                // route directly.
                return c.compare(lhs.route.routeNumber, rhs.route.routeNumber);
            }
		};
	}

	@Override
	public int compareTo(Ts another) {
		// The natural order is plain string order of gosNumber.
		return this.gosNumber.compareTo(another.gosNumber);
	}

}
