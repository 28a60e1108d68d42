/*
 * Shows the transport list from the application's Model, sorted by the configured order, and when
 * a row is tapped it asks MainActivity to show that vehicle on the map. onCreateView must run
 * before any updateUi call, because updateUi uses listView. The first updateUi call creates the
 * adapter; later calls replace the contents of the adapter's own list in place.
 */
package com.blogspot.dordenix.krdtransit.ui.transport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.RndApp;
import com.blogspot.dordenix.krdtransit.model.Model;
import com.blogspot.dordenix.krdtransit.model.SortBy;
import com.blogspot.dordenix.krdtransit.model.Ts;
import com.blogspot.dordenix.krdtransit.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TransportListFragment extends Fragment {
	ListView listView = null;
	TextView emptyView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.fragment_tses_list, container, false);

		listView = (ListView) rootView.findViewById(R.id.issues);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's list, which is the sorted copy, so the tapped
				// row and the Ts passed to the activity match.
				TransportListAdapter tsAdapter = (TransportListAdapter) listView
						.getAdapter();
				((MainActivity) getActivity()).showTsOnMap(tsAdapter.getTses()
						.get(position));
			}
		});

		emptyView = (TextView) rootView.findViewById(R.id.download_list_item);
		// The list view shows this text view whenever the adapter has no items.
		listView.setEmptyView(emptyView);

		final Model model = ((RndApp) getActivity().getApplication()).getModel();
		final List<Ts> tses = new ArrayList<>(model.getTransport());

		updateUi(model, tses);

		return rootView;
	}

	public void updateUi(Model model, List<Ts> tsez) {
		// Sorts a copy so that the caller's list, such as the model's transport list, keeps its
		// order.
		final List<Ts> tses = new ArrayList<>(tsez);
		final SortBy sortBy = model.getAppConfig().getSortBy();
		// DISTANCE sorts ascending and SPEED sorts descending; any other value, null included,
		// sorts by route name.
		if (sortBy == SortBy.DISTANCE) {
			Collections.sort(tses, Ts.distanceComparatorAsc());
		} else if (sortBy == SortBy.SPEED) {
			Collections.sort(tses, Ts.speedComparatorDesc());
		} else {
			Collections.sort(tses, Ts.routeNameComparator());
		}
		// Later calls clear and refill the list the ArrayAdapter reads, then notify it, so the
		// list view redraws without a new adapter.
		if (listView.getAdapter() == null) {
			listView.setAdapter(new TransportListAdapter(getActivity(),
					R.layout.list_item_ts, tses));
		} else {
			TransportListAdapter tsAdapter = (TransportListAdapter) listView
					.getAdapter();
			tsAdapter.getTses().clear();
			tsAdapter.getTses().addAll(tses);
			tsAdapter.notifyDataSetChanged();
		}
	}
}
