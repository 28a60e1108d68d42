/*
 * Runs the left navigation drawer: a sort-order list, a select-all check box, a route filter list
 * with ten digit buttons that type into its filter, and an about button. Every choice is written
 * to the Model held by RndApp, and MainActivity.updateUi is called afterwards, while
 * updateUi(Model) here refreshes the list and check box from the model. The host activity must
 * call setUp once the view exists, to bind the DrawerLayout and the ActionBarDrawerToggle. Closing
 * the drawer clears the typed filter, and opening or closing it rebuilds the options menu, so the
 * global actions appear only while it is open.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.RndApp;
import com.blogspot.dordenix.krdtransit.model.FilterItem;
import com.blogspot.dordenix.krdtransit.model.Model;
import com.blogspot.dordenix.krdtransit.model.SortBy;
import com.blogspot.dordenix.krdtransit.ui.about.AboutDialogBuilder;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public final class SideMenuLeftFragment extends Fragment {
    /**
     * Created in setUp; the configuration and menu callbacks use it, so they expect setUp to have
     * run.
     */
    ActionBarDrawerToggle mDrawerToggle = null;
    DrawerLayout mDrawerLayout = null;
    View mFragmentContainerView = null;

    ListView sortList = null;
    ListView filterList = null;
    CheckBox selectAll = null;
    
    /**
     * Index i holds the button for digit i, and the click listener relies on this order.
     */
    final Button filterBtns[] = new Button[10];
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation of the fragment starts with every route selected in the shared model.
        Model model = ((RndApp) getActivity().getApplication()).getModel();
        model.setAllRoutesSelected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView =
                (LinearLayout) inflater.inflate(R.layout.fragment_side_menu_left, container, false);
        
        Button aboutBtn = (Button) rootView.findViewById(R.id.about);
        aboutBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDialogBuilder.buildNewAboutDialog(getActivity()).show();
            }
        });
        
        final Model model = ((RndApp) getActivity().getApplication()).getModel();
        
//      filters
        filterBtns[0] = (Button)rootView.findViewById(R.id.filter_0);
        filterBtns[1] = (Button)rootView.findViewById(R.id.filter_1);
        filterBtns[2] = (Button)rootView.findViewById(R.id.filter_2);
        filterBtns[3] = (Button)rootView.findViewById(R.id.filter_3);
        filterBtns[4] = (Button)rootView.findViewById(R.id.filter_4);
        filterBtns[5] = (Button)rootView.findViewById(R.id.filter_5);
        filterBtns[6] = (Button)rootView.findViewById(R.id.filter_6);
        filterBtns[7] = (Button)rootView.findViewById(R.id.filter_7);
        filterBtns[8] = (Button)rootView.findViewById(R.id.filter_8);
        filterBtns[9] = (Button)rootView.findViewById(R.id.filter_9);
        
        // One listener serves all ten buttons and finds the pressed one by identity in filterBtns.
        // Pressing filter_3 stops the loop at i = 3, appends "3" to the adapter's filter text, and
        // filters again.
        View.OnClickListener filterBtnLis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index of the pressed button is the digit added to the filter
                int i = 0;
                for (Button btn : filterBtns) {
                    if (v == btn) {
                        break;
                    }
                    i++;
                }
                TsFilterAdapter adapter = (TsFilterAdapter)filterList.getAdapter();
                adapter.addToFilter(String.valueOf(i));
                adapter.performFiltering();
            }
        };
        
        for (Button btn : filterBtns) {
            btn.setOnClickListener(filterBtnLis);
        }
        
        sortList = (ListView)rootView.findViewById(R.id.sortList);
        sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position is turned into a SortBy, so positions must match the order
                // of R.array.sortByNames.
                model.getAppConfig().setSortBy(
                        idxToSortBy(position));
                ((MainActivity)getActivity()).updateUi();
            }
        });
        
        sortList.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item_sort_by, R.id.text, 
                getResources().getStringArray(R.array.sortByNames)));
        
        // Checks the stored sort order when the view is built.
        SortBy sortBy = model.getAppConfig().getSortBy();
        sortList.setItemChecked(sortByToIdx(sortBy), true);
        
        selectAll = (CheckBox) rootView.findViewById(R.id.select_all);
        // The state is set before the listener is attached, so this initial value does not reach
        // the model.
        selectAll.setChecked(model.isAllRoutesSelected());
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a real difference toggles the model. updateUi calls setChecked with the
                // model's own state, and this comparison stops that call from toggling the model
                // back.
                if (isChecked != model.isAllRoutesSelected()) {
                    model.switchRouteSelection();
                    ((MainActivity)getActivity()).updateUi();
                }
            }
        });
        
        
        filterList = (ListView)rootView.findViewById(R.id.filterList);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // in this mode select All changes
                // to selectNone
                // and this allows to select single item
                if (model.isAllRoutesSelected()) {
                    model.setNoRoutesSelected();
                }
                
                FilterItem fi = ((TsFilterAdapter)filterList.getAdapter()).getItem(position);

                // A category header item has no route. Tapping a header flips the category's
                // selected flag, and tapping a route row flips that route's active flag.
                boolean titleItem = fi.getRoute() == null;
                
                if (titleItem) {
                    boolean nowSelected = fi.getCategory().isSelected();
                    fi.getCategory().setSelected(! nowSelected);
                } else {
                    boolean nowActive = fi.getRoute().isActive(); 
                    fi.getRoute().setActive(!nowActive);
                }
                ((MainActivity)getActivity()).updateUi();
            }
        });
        
        // The list starts from model.prepareFilterItems(), and text filtering is enabled on it so
        // the digit buttons narrow it.
        TsFilterAdapter adapter = new TsFilterAdapter(getActivity(), R.layout.list_item_filter, model.prepareFilterItems());
        
        filterList.setAdapter(adapter);
        filterList.setTextFilterEnabled(true);
        
        return rootView;
    }

    /**
     * Clears any typed digits and reapplies filtering, returning true only if there was text to
     * clear. It needs the adapter that onCreateView sets on filterList.
     */
    public boolean resetFilter() {
        // reset filter attributes (buttons)
        
        boolean hadFilter;
        
        TsFilterAdapter adapter = (TsFilterAdapter)filterList.getAdapter();
        if (adapter.hasFilter()) {
            adapter.clearFilter();
            adapter.performFiltering();            
            hadFilter = true;
        } else {
            hadFilter = false;
        }
        
        return hadFilter;
    }
    
    /**
     * The inverse of idxToSortBy: distance is 0, speed 1, route 2, and anything else falls back to
     * 2. The two switches must change together.
     */
    int sortByToIdx(SortBy sortBy) {
        int idx;
        
        switch (sortBy) {
            case ROUTE: idx = 2; break;
            case SPEED: idx = 1; break;
            case DISTANCE: idx = 0; break;
            default: idx = 2;
        }
        return idx;
    }

    /**
     * Called with the model after it changes; the null check covers a list that has no adapter
     * yet. Syncing the check box afterwards leaves the model alone, because its listener sees
     * matching states.
     */
    public void updateUi(Model model) {
        if (filterList.getAdapter() != null) {
            // render instance of filter list with fresh data for proper updating for selected state
            TsFilterAdapter tsAdapter = (TsFilterAdapter)filterList.getAdapter();
            tsAdapter.setNewItems(model.prepareFilterItems());
        }    /* if != null */
        
        selectAll.setChecked(model.isAllRoutesSelected());
    }
    
    /**
     * Positions 0, 1 and 2 give DISTANCE, SPEED and ROUTE, and any other index gives ROUTE.
     */
    SortBy idxToSortBy(int idx) {
        SortBy sortBy;
        
        switch (idx) {
            case 2: sortBy = SortBy.ROUTE; break;
            case 1: sortBy = SortBy.SPEED; break;
            case 0: sortBy = SortBy.DISTANCE; break;
            default: sortBy = SortBy.ROUTE;
        }
        return sortBy;
    }


    /**
     * Returns false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
    
    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment's container in the activity is the view the drawer opens and closes.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.empty,  /* "open drawer" description for accessibility */
                R.string.empty  /* "close drawer" description for accessibility */
                ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can fire after the fragment is detached, when getActivity() would
                // give null, so the callback stops there.
                if (!isAdded()) {
                    return;
                }
                
                // reset filter attributes
                resetFilter();
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()                    
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as the drawer listener is what routes open and close events to
        // the callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
    
    /**
     * Needs setUp to have run, since both fields used here are assigned only there.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }
    
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            // Adds R.menu.main only while the drawer is open; the open and close callbacks
            // invalidate the menu so that this check runs again.
            inflater.inflate(R.menu.main, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the app-icon tap that opens or closes the drawer, and other items
        // fall through.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
}
