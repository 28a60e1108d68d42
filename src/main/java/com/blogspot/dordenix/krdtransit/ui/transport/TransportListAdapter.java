/*
 * Binds each Ts item to one row of the list_item_ts layout: an icon, the route number, the
 * category name, the registration number, the speed and the distance. Rows are recycled, and each
 * row caches its child views in a ViewHolder stored in the view's tag. Text colour and
 * registration-number background are looked up from the category type through two switch tables.
 * The list given to the constructor is also the list the ArrayAdapter reads, so a caller can clear
 * and refill it through getTses() and then call notifyDataSetChanged.
 */
package com.blogspot.dordenix.krdtransit.ui.transport;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.model.CategoryType;
import com.blogspot.dordenix.krdtransit.model.Ts;

import java.text.DecimalFormat;
import java.util.List;

public final class TransportListAdapter extends ArrayAdapter<Ts> {
	/**
	 * Same reference passed to super, so edits made through getTses() are exactly what getItem and
	 * getCount see.
	 */
	final List<Ts> tses;
	LayoutInflater inflater = null;
	/**
	 * Formats with at most two fraction digits and drops trailing zeros, in the default locale;
	 * for example 0.456 gives "0.46" and 2.0 gives "2".
	 */
	final DecimalFormat doubleFormatter = new DecimalFormat("#.##");

	public TransportListAdapter(Context ctx, int resource, List<Ts> tsez) {
		super(ctx, resource, tsez);
		this.tses = tsez;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View rowView;

		// A recycled row is reused as is; otherwise a new row is inflated with attachToRoot false,
		// because the ListView attaches it itself.
		if (convertView != null) {
			rowView = convertView;
		} else {
			rowView = inflater.inflate(R.layout.list_item_ts, parent, false);
		}

		ViewHolder holder;

		// Only newly inflated rows get a fresh holder; a recycled row came from this adapter, so
		// its tag already holds a ViewHolder.
		if (convertView == null) {
			holder = new ViewHolder();
			holder.pic = (ImageView) rowView.findViewById(R.id.icon);
			holder.num = (TextView) rowView.findViewById(R.id.num);
			holder.ttype = (TextView) rowView.findViewById(R.id.name);
			holder.gosNum = (TextView) rowView.findViewById(R.id.gosNum);
			holder.speed = (TextView) rowView.findViewById(R.id.speed);
			holder.dist = (TextView) rowView.findViewById(R.id.distance);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// getItem reads the list held by ArrayAdapter, which is the same list as tses.
		Ts ts = getItem(position);

		final int txtColor = getColorByType(ts.getTransCat()
				.getCategoryType());
		holder.pic.setImageResource(ts.getTransCat().getCategoryType()
				.getIconResId());
		holder.num
				.setText("\u2116 "
						+ ts.getRoute().getRouteNumber());
		holder.num.setTextColor(txtColor);

		holder.ttype.setText(ts.getTransCat().getCategoryType()
				.getName(getContext()));
		holder.ttype.setTextColor(txtColor);

		holder.gosNum.setText(ts.getGosNumber());
		holder.gosNum.setBackgroundResource(getGosNomerBgByType(ts
				.getTransCat().getCategoryType()));

		// A negative speed is shown as "?" instead of the number; speed must be non-null, because
		// intValue is called on it.
		holder.speed
				.setText((ts.getSpeed().intValue() < 0 ? "?" : ts.getSpeed()
						.toString()) + " \u043a\u043c/\u0447");

		holder.dist
				.setText((ts.getDistanceKm().doubleValue() < 0 ? "?"
						: doubleFormatter.format(ts.getDistanceKm()
								.doubleValue())) + " \u043a\u043c");

		// Highlights distances strictly between 0 and 1, so 0.5 is highlighted while 0 and 1.0 are
		// not. Both branches set a background because a recycled row keeps the one set for its
		// previous item.
		if (ts.getDistanceKm() > 0 && ts.getDistanceKm() < 1) {
			holder.dist.setBackgroundColor(getContext().getResources().getColor(
					R.color.blue30));
		} else {
			holder.dist.setBackgroundColor(getContext().getResources().getColor(
					R.color.transparent));
		}

		// Highlights speeds of 60 and above; the else branch clears any highlight left on a
		// recycled row.
		if (ts.getSpeed().intValue() > 59) {
			holder.speed.setBackgroundColor(getContext().getResources().getColor(
					R.color.red30));
		} else {
			holder.speed.setBackgroundColor(getContext().getResources().getColor(
					R.color.transparent));
		}

		return rowView;
	}

	public List<Ts> getTses() {
		return tses;
	}

	/**
	 * Returns a fixed ARGB text colour for each known category; any other category gets black.
	 */
	int getColorByType(CategoryType ct) {
		final int result;
		switch (ct) {
			case BUS:
				result = 0xFF00A639;
				break;
			case TROLLEYBUS:
				result = 0xFF00A79E;
				break;
			case MINI_BUS:
				result = 0xFF7C7C7C;
				break;
			case TRAMWAY:
				result = 0xFFB52F28;
				break;
			case CITY_BUS:
				result = 0xFF006AA7;
				break;
			default:
				result = Color.BLACK;
		}

		return result;
	}

	/**
	 * Returns the background drawable for the registration number; an unlisted category falls back
	 * to the minibus shape.
	 */
	int getGosNomerBgByType(CategoryType ct) {
		final int result;
		switch (ct) {
			case BUS:
				result = R.drawable.shape_bus_gosnomer;
				break;
			case TROLLEYBUS:
				result = R.drawable.shape_trolley_gosnomer;
				break;
			case MINI_BUS:
				result = R.drawable.shape_minibus_gosnomer;
				break;
			case TRAMWAY:
				result = R.drawable.shape_tram_gosnomer;
				break;
			case CITY_BUS:
				result = R.drawable.shape_citybus_gosnomer;
				break;
			default:
				result = R.drawable.shape_minibus_gosnomer;
		}

		return result;
	}

	/**
	 * Caches the six child views, so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	static class ViewHolder {
		public ImageView pic = null;
		public TextView num = null;
		public TextView ttype = null;
		public TextView gosNum = null;
		public TextView speed = null;
		public TextView dist = null;
	}
}
