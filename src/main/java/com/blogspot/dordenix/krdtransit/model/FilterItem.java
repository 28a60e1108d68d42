package com.blogspot.dordenix.krdtransit.model;

/**
 * Pairs a category with a route; either may be null.
 */
public final class FilterItem {

	final TransCat category;

    final Route route;

    public FilterItem(TransCat category, Route route) {
		this.category = category;
		this.route = route;
	}

	/**
	 * @return value of category property without null check
	 */
	public TransCat getCategory() {
		return category;
	}

	/**
	 * @return value of route property without null check
	 */
	public Route getRoute() {
		return route;
	}

}
