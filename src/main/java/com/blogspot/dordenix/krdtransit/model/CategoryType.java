/*
 * Enumerates the transport categories, each with a numeric id, icon and name resource ids, and a
 * sort index that TransCat.compareTo orders by. The sort index is separate from the id; for
 * example, BUS has id 2 but index 1, so it sorts first. Display names come from string resources,
 * so fromName matches against the localized text and returns null when no constant's name equals
 * the given string.
 */
package com.blogspot.dordenix.krdtransit.model;

import android.content.Context;

import com.blogspot.dordenix.krdtransit.R;

public enum CategoryType {

	TROLLEYBUS(1, R.drawable.trolley, R.string.trolleybus, 4), BUS(2,
			R.drawable.bus, R.string.bus, 1), TRAMWAY(3, R.drawable.tram,
			R.string.tramway, 3), MINI_BUS(4, R.drawable.minibus,
			R.string.minibus, 2),CITY_BUS(5, R.drawable.citybus,
			R.string.citybus, 5);

	private Integer id = null;

	private Integer iconResId = null;

	private Integer nameResId = null;

	private Integer sortIdx = null;

	private CategoryType(Integer id, Integer iconResId, Integer nameResId,
                         Integer sortIdx) {
		this.id = id;
		this.iconResId = iconResId;
		this.nameResId = nameResId;
		this.sortIdx = sortIdx;
	}

	public Integer getId() {
		return this.id;
	}

	public Integer getIconResId() {
		return this.iconResId;
	}

	public Integer getSortIdx() {
		return this.sortIdx;
	}

    public String getName(Context context) {
		return context.getString(nameResId);
	}

    public static CategoryType fromName(String name, Context context) {
		for (CategoryType ctype : CategoryType.values()) {
			if (ctype.getName(context).equals(name)) {
				return ctype;
			}
		}
		return null;
	}

	/**
	 * Returns a fixed abbreviation for each constant that does not depend on the device locale,
	 * unlike getName.
	 */
	public String getShortName() {
		String shortName = "";
		switch (this) {
		case TROLLEYBUS:
			shortName = "T\u041b";
			break;
		case BUS:
			shortName = "A";
			break;
		case TRAMWAY:
			shortName = "T\u041c";
			break;
		case MINI_BUS:
			shortName = "MT";
			break;
		case CITY_BUS:
			shortName = "\u041f\u0410";
			break;
		}
		return shortName;
	}


}
