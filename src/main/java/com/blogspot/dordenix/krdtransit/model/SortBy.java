/*
 * The three sort orders a Config can hold: speed, distance or route.
 */
package com.blogspot.dordenix.krdtransit.model;

public enum SortBy {

	SPEED, DISTANCE, ROUTE

}
