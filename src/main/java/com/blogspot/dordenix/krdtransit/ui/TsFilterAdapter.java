/*
 * Shows a list of transport category headers and routes whose visible rows can be narrowed by a
 * route-number text. The full data lives in items, while the list view reads only filteredItems
 * through getCount, getItem and getPosition. Callers build the text with addToFilter or
 * clearFilter and then call performFiltering. That hands the text to the single RouteNumberFilter,
 * which scans items under a lock on items, and publishResults then swaps the matches into
 * filteredItems. Rows without a route are headers and always pass.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.model.CategoryType;
import com.blogspot.dordenix.krdtransit.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public final class TsFilterAdapter extends ArrayAdapter<FilterItem> {
	LayoutInflater inflater = null;
	volatile RouteNumberFilter routeNumberFilter = null;
	/**
	 * Only takes effect when performFiltering runs; each filter pass also writes back the
	 * constraint it received, so an empty pass leaves it empty.
	 */
	volatile String filterStr = "";
	final List<FilterItem> items;
	/**
	 * Starts as a copy of every item, so all rows show before any filter pass; after that only
	 * publishResults changes it.
	 */
	final List<FilterItem> filteredItems;

	static class ViewHolder {
		public LinearLayout root = null;
		public ImageView icon = null;
		public TextView routeNum = null;
		public TextView routeName = null;
		public CheckBox checkBox = null;
	}

	public TsFilterAdapter(final Context context, final int textViewResourceId,
			final List<FilterItem> objs) {
		super(context, textViewResourceId, objs);
		this.items = objs;
		this.filteredItems = new ArrayList<FilterItem>(items);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends without refiltering, e.g. adding "1" then "5" gives "15", which applies only after
	 * performFiltering.
	 */
	public void addToFilter(final String add) {
		filterStr += add;
	}

	public void clearFilter() {
		filterStr = "";
	}

	public boolean hasFilter() {
		return filterStr.length() > 0;
	}

	void performFiltering() {
		getFilter().filter(filterStr);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// A recycled row already holds its ViewHolder in its tag, so only a newly inflated row
		// pays for the findViewById lookups below.
		View rowView = (convertView != null) ? convertView : inflater.inflate(
				R.layout.list_item_filter, parent, false);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			holder.root = (LinearLayout) rowView.findViewById(R.id.item_root);
			holder.icon = (ImageView) rowView.findViewById(R.id.icon);
			holder.routeNum = (TextView) rowView.findViewById(R.id.ts_num);
			holder.routeName = (TextView) rowView.findViewById(R.id.ts_name);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.check_box);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		final FilterItem item = getItem(position);
		// A null route marks a category header, which gets the icon, larger text, a tinted
		// background and a checkbox bound to the category's selection; route rows show the number
		// badge and bind to the route's active flag.
		final boolean isCategoryItem = (item.getRoute() == null);
		if (isCategoryItem) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(item.getCategory().getCategoryType()
					.getIconResId());
			holder.routeNum.setVisibility(View.GONE);

			holder.routeName
					.setText(item.getCategory().getCategoryType().getName(getContext()));
			holder.routeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
			holder.routeName.setTextColor(getColorByType(item.getCategory()
					.getCategoryType()));
			holder.checkBox.setChecked(item.getCategory().isSelected());
			holder.root.setBackgroundColor(getBgColorByType(item.getCategory()
					.getCategoryType()));
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.routeNum.setVisibility(View.VISIBLE);
			String num = item.getRoute().getRouteNumber();
			// Long numbers keep their last 8 characters, e.g. "A123456789" (10 chars) becomes
			// "..23456789".
			if (num.length() > 8) {
				num = ".." + num.substring(num.length() - 8, num.length());
			}
			holder.routeNum.setText(num);
			holder.routeNum.setBackgroundResource(getGosNomerBgByType(item.getCategory()
					.getCategoryType()));
			holder.routeName.setText(item.getCategory().getCategoryType().getName(getContext()));
			holder.routeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			holder.routeName.setTextColor(getColorByType(item.getCategory()
					.getCategoryType()));
			holder.checkBox.setChecked(item.getRoute().isActive());
			// Sets the selector again because a recycled header row may still carry a plain
			// background color.
			holder.root.setBackgroundResource(R.drawable.selector_issue_list_item);
		}
		return rowView;
	}

	/**
	 * Replaces the contents of the list given to the constructor, then reruns the current filter
	 * text so filteredItems reflects the new data.
	 */
	public void setNewItems(List<FilterItem> items) {
		// Locked, since a filter pass may be reading the list on its worker thread.
		synchronized (this.items) {
			this.items.clear();
			this.items.addAll(items);
		}
		performFiltering();
	}

	public static int getColorByType(CategoryType ct) {
		int color = Color.BLACK;
		switch (ct) {
			case TROLLEYBUS:
				color = 0xff00a79e;
				break;
			case BUS:
				color = 0xff00a639;
				break;
			case MINI_BUS:
				color = 0xff7c7c7c;
				break;
			case CITY_BUS:
				color = 0xff006aa7;
				break;
			case TRAMWAY:
				color = 0xffb52f28;
				break;
		}
		return color;
	}

	public static int getBgColorByType(CategoryType ct) {
		// For the opaque colors above, e.g. 0xff00a79e minus 0xbb000000 gives 0x4400a79e, the same
		// hue at alpha 0x44.
		int c = getColorByType(ct);
		// lowers the alpha channel of the category color
		return c - 0xbb000000;
	}

	int getGosNomerBgByType(CategoryType ct) {
		int resid = R.drawable.shape_minibus_gosnomer;
		switch (ct) {
			case TROLLEYBUS:
				resid = R.drawable.shape_trolley_gosnomer;
				break;
			case BUS:
				resid = R.drawable.shape_bus_gosnomer;
				break;
			case MINI_BUS:
				resid = R.drawable.shape_minibus_gosnomer;
				break;
			case CITY_BUS:
				resid = R.drawable.shape_citybus_gosnomer;
				break;
			case TRAMWAY:
				resid = R.drawable.shape_tram_gosnomer;
				break;
		}
		return resid;
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public FilterItem getItem(int position) {
		return filteredItems.get(position);
	}

	@Override
	public int getPosition(FilterItem item) {
		return filteredItems.indexOf(item);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in filteredItems, so an item's id changes whenever a filter pass drops
		// rows before it.
		return position;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so every performFiltering call goes through the same filter
		// instance.
		if (routeNumberFilter == null) {
			routeNumberFilter = new RouteNumberFilter();
		}
		return routeNumberFilter;
	}

	class RouteNumberFilter extends Filter {

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return ((FilterItem) resultValue).getRoute() == null ? "" : ((FilterItem) resultValue)
					.getRoute().getRouteNumber();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// notifyDataSetChanged makes the list read the new contents back through getCount and
			// getItem.
			filteredItems.clear();
			filteredItems.addAll((List<FilterItem>) results.values);
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			final List<FilterItem> filtered = new ArrayList<FilterItem>();
			// A null or empty constraint copies all items; otherwise each item is tested against
			// the text.
			if (constraint != null && constraint.toString().length() > 0) {
				final String filter = constraint.toString();
				filterStr = filter;
				synchronized (items) {
					for (final FilterItem item : items) {
						if (shouldBeAdded(item, filter)) {
							filtered.add(item);
						}
					}
				}
				result.values = filtered;
				result.count = filtered.size();
			} else {
				filterStr = "";
				synchronized (items) {
					result.values = new ArrayList<FilterItem>(items);
					result.count = items.size();
				}
			}
			return result;
		}

		// category items always pass; a route matches when the filter is not
		// directly preceded or followed by another digit
		boolean shouldBeAdded(final FilterItem item, final String filter) {
			boolean result = true;
			if (item.getRoute() != null) {
				final String rNum = item.getRoute().getRouteNumber();
				// Only the first occurrence found by indexOf is checked. With filter "5", "5" and
				// "5A" match, while "15" fails on the left digit and "52" on the right.
				final int pos = rNum.indexOf(filter);
				if (pos != -1) {
					final int end = pos + filter.length();
					final boolean leftSymbolOk = (pos == 0 || (pos != 0 && !isNumber(rNum.substring(
							pos - 1, pos))));
					final boolean rightSymbolOk = (end == rNum.length() || (end != rNum.length() && !isNumber(rNum
							.substring(end, end + 1))));
					result = leftSymbolOk && rightSymbolOk;
				} else {
					result = false;
				}
			}
			return result;
		}

		/**
		 * Called on single characters; it returns true only if Integer.valueOf parses the
		 * character, so a letter, space or sign gives false.
		 */
		boolean isNumber(final String str) {
			boolean result = false;
			try {
				Integer.valueOf(str);
				result = true;
			} catch (final NumberFormatException nfe) {

			}
			return result;
		}
	}
}
