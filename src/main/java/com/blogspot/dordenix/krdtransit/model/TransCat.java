/*
 * Serializable group of the routes in one CategoryType. The route set is a HashSet, and every
 * route method locks on the set itself, so adds, removals and reads from different threads do not
 * overlap. Because Route equality rests on the route number, the set holds at most one route per
 * number. isSelected and setSelected read and write the active flag of every route in the set.
 * Equality and hashing use only the category type, and compareTo orders categories by the type's
 * sort index.
 */
package com.blogspot.dordenix.krdtransit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TransCat implements Serializable, Comparable<TransCat> {

    private static final long serialVersionUID = -6104107123433063877L;

    volatile CategoryType categoryType = null;

    volatile Set<Route> routes = null;

    public TransCat() {
        // The other constructor calls this one first, so the set used as the lock exists before
        // any route method runs.
        routes = new HashSet<>();
    }

    public TransCat(CategoryType categoryType) {
        this();
        this.categoryType = categoryType;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(CategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public void putRoute(Route route) {
        synchronized (routes) {
            routes.add(route);
        }
    }

    public void delRoute(Route route) {
        synchronized (routes) {
            routes.remove(route);
        }
    }

    public void clearRoutes() {
        synchronized (routes) {
            routes.clear();
        }
    }

    public Set<Route> getRoutesSet() {
        synchronized (routes) {
            // The read-only view still reflects later adds and removals, and iterating it is not
            // covered by the lock taken here.
            return Collections.unmodifiableSet(routes);
        }
    }

    public List<Route> getRoutes() {
        synchronized (routes) {
            List<Route> rv = new ArrayList<>(routes);
            // Sorting a copy with Route.compareTo orders the result by route number and leaves it
            // unaffected by later changes to the set.
            Collections.sort(rv);
            return Collections.unmodifiableList(rv);
        }
    }

    public boolean hasRoute(Route route) {
        synchronized (routes) {
            return routes.contains(route);
        }
    }

    /**
     * Finds the stored route with the same number and copies the name and both stop lists into it.
     * This keeps the stored instance and its active flag. getStopsBa(true) keeps stops that have
     * no id. If no route matches, nothing changes.
     */
    public void replaceRoute(Route newRoute) {
        synchronized (routes) {
            for (Route r : routes) {
                if (r.equals(newRoute)) {
                    r.setRouteName(newRoute.getRouteName());
                    r.setStopsAb(newRoute.getStopsAb());
                    r.setStopsBa(newRoute.getStopsBa(true));
                    break;
                }
            }
        }
    }

    /**
     * Every route must be active for this to be true, so an empty category counts as selected.
     */
    public boolean isSelected() {
        synchronized (routes) {
            for (Route route : routes) {
                if (!route.isActive()) {
                    return false;
                }
            }
            return true;
        }
    }

    public void setSelected(boolean value) {
        synchronized (routes) {
            for (Route route : routes) {
                route.setActive(value);
            }
        }
    }

    /**
     * Compares the category id as decimal text; for example, BUS matches "2".
     */
    public boolean equalsCatId(String id) {
        return this.categoryType.getId().toString().equals(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TransCat transCat = (TransCat) o;

        if (categoryType != transCat.categoryType)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = categoryType != null ? categoryType.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        return categoryType.name();
    }

    @Override
    public int compareTo(TransCat another) {
        // For example, BUS (index 1) sorts before MINI_BUS (2), TRAMWAY (3), TROLLEYBUS (4) and
        // CITY_BUS (5).
        return this.categoryType.getSortIdx()
                .compareTo(another.categoryType.getSortIdx());
    }
}
