/*
 * Serializable model of one route: its number, display name, active flag and two stop lists, one
 * for each direction. Identity rests on the route number alone: equals and hashCode use only that
 * field, and compareTo hands the two numbers to AlphanumComparator. The stop getters return
 * copies, so changes a caller makes to the result never reach the stored lists. tsType is
 * transient and is lost on serialization.
 */
package com.blogspot.dordenix.krdtransit.model;

import com.blogspot.dordenix.krdtransit.util.AlphanumComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Route implements Serializable, Comparable<Route> {

	private static final long serialVersionUID = -4455742634097435240L;

	volatile String routeNumber = null;

	volatile Boolean active = null;

	volatile String routeName = null;

    volatile List<Stop> stopsAb = null;

    volatile List<Stop> stopsBa = null;

	transient volatile String tsType = null;

	public Route() {

	}

	public String getTsType() {
		return tsType;
	}

	public void setTsType(String tsType) {
		this.tsType = tsType;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	/**
	 * An unset (null) flag counts as inactive.
	 */
	public boolean isActive() {
		return active != null && active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public List<Stop> getStopsAb() {
        // A null list yields a fresh empty list. Otherwise the getter returns a read-only
        // snapshot, so later edits to the stored list do not show through.
        return stopsAb == null ? new ArrayList<Stop>() : Collections.unmodifiableList(new ArrayList<>(stopsAb));
    }

    /**
     * @param includeTerminus if false, stops without id are left out
     */
    public List<Stop> getStopsBa(boolean includeTerminus) {
        if (stopsBa == null) {
            return Collections.unmodifiableList(new ArrayList<Stop>());
        }
        if (includeTerminus) {
            return Collections.unmodifiableList(new ArrayList<>(stopsBa));
        }
        // Filters a snapshot of the list. For example, stops [A with id 5, a stop with no id, B
        // with id 7] give [A, B].
        List<Stop> rv = new ArrayList<>(stopsBa);
        List<Stop> filtered = new ArrayList<>();
        for (Stop s : rv) {
            if (s.getId() != null) {
                filtered.add(s);
            }
        }
        return Collections.unmodifiableList(filtered);
    }

    public void setStopsAb(List<Stop> stopsAb) {
        this.stopsAb = stopsAb;
    }

    public void setStopsBa(List<Stop> stopsBa) {
        this.stopsBa = stopsBa;
    }

    @Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Route route = (Route) o;

		// Routes with the same number are equal whatever their names or stops, and two routes with
		// null numbers are also equal.
		if (routeNumber != null ? !routeNumber.equals(route.routeNumber)
				: route.routeNumber != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = routeNumber != null ? routeNumber.hashCode() : 0;
		return result;
	}

	@Override
	public String toString() {
		return routeNumber + " : " + routeName;
	}

	@Override
	public int compareTo(Route another) {
        AlphanumComparator c = new AlphanumComparator();
        return c.compare(routeNumber, another.routeNumber);
	}
}
