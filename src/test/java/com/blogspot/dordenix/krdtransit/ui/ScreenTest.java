/*
 * Exercises MainActivity's vehicle list, filter drawer, action bar, bottom-pane mover, about
 * dialog and location prompt under Robolectric. Each test starts the app through AppHarness and
 * acts through real views, fake menu items and key events. It reads results back by asking
 * adapters for fresh row views: column builds every row of a list and collects one text view's
 * text, and MapTest reuses it. tearDown stops the harness after every test, whatever the outcome.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.commons.Prefs;
import com.blogspot.dordenix.krdtransit.model.FilterItem;
import com.blogspot.dordenix.krdtransit.model.Route;
import com.blogspot.dordenix.krdtransit.model.SortBy;
import com.blogspot.dordenix.krdtransit.model.TransCat;
import com.blogspot.dordenix.krdtransit.ui.font.TypefaceCoolSpan;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.blogspot.dordenix.krdtransit.ui.AppHarness.listView;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.model;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.run;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Assigned first in each test so tearDown can stop it.
     */
    AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The cell must have a ColorDrawable background; a colour of 0 means the cell is not
     * highlighted.
     */
    static int background(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    /**
     * Builds each row afresh with getView(i, null, list), so the result follows the adapter's
     * current data and order rather than which rows happen to be on screen.
     */
    static List<String> column(MainActivity activity, int listId, int textId) {
        ListView list = listView(activity, listId);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(text(adapter.getView(i, null, list), textId));
        }
        return texts;
    }

    /**
     * Passes a freshly built row with position as both position and id, which is what the list's
     * item click listener gets from a real tap.
     */
    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Row index of a route in the filter list, matched on ts_num; it is -1 when no row shows that
     * text. Category rows are found through ts_name instead.
     */
    static int filterRow(MainActivity activity, String text) {
        return column(activity, R.id.filterList, R.id.ts_num).indexOf(text);
    }

    @Test
    public void listRowsShowVehiclesAndATapShowsItOnTheMap() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        ListView list = listView(activity, R.id.issues);
        View first = list.getAdapter().getView(0, null, list);
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.icon)).getDrawable());
        assertEquals("№ 10", text(first, R.id.num));
        assertEquals("Автобус", text(first, R.id.name));
        assertEquals("А110КР", text(first, R.id.gosNum));
        assertEquals("42 км/ч", text(first, R.id.speed));
        // The nearest vehicle's distance of 0.13 км is the value that MapTest's 0\.1\d pattern
        // allows for.
        assertEquals("0.13 км", text(first, R.id.distance));
        // The nearest row tints its distance cell blue30 and leaves speed uncoloured; А151КР's
        // speed cell is tinted red30.
        int blue = activity.getColor(R.color.blue30);
        int red = activity.getColor(R.color.red30);
        assertEquals(blue, background(first, R.id.distance));
        assertEquals(0, background(first, R.id.speed));
        int fast = column(activity, R.id.issues, R.id.gosNum).indexOf("А151КР");
        assertEquals(red, background(list.getAdapter().getView(fast, null, list), R.id.speed));

        // A row tap opens that vehicle's info window and centres the camera on it at zoom 15.
        click(list, fast);
        Marker marker = activity.mapFragment.onMapTses.get("А151КР");
        assertTrue(marker.isInfoWindowShown());
        CameraPosition camera = activity.mapFragment.map.getCameraPosition();
        assertEquals(marker.getPosition(), camera.target);
        assertEquals(15f, camera.zoom, 0f);
    }

    @Test
    public void sortChoiceResortsTheListAndShowsChecked() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        ListView sortList = listView(activity, R.id.sortList);
        // Position 0 is checked at start; position 1 selects SortBy.SPEED and puts 65 км/ч in the
        // first row.
        assertEquals(0, sortList.getCheckedItemPosition());

        click(sortList, 1);
        assertEquals(SortBy.SPEED, model().getAppConfig().getSortBy());
        assertEquals(1, sortList.getCheckedItemPosition());
        assertEquals("65 км/ч", column(activity, R.id.issues, R.id.speed).get(0));

        // Position 2 sorts by route number as a number: "№ 10" comes after "№ 8" and "№ 101" last,
        // where text order would put "№ 10" before "№ 2".
        click(sortList, 2);
        assertEquals(2, sortList.getCheckedItemPosition());
        assertEquals(List.of("№ 1", "№ 1", "№ 2", "№ 4", "№ 7", "№ 8", "№ 10", "№ 15", "№ 45", "№ 51", "№ 101"),
                column(activity, R.id.issues, R.id.num));
    }

    @Test
    public void filterTogglesRoutesAndCategoriesAndDigitsNarrowIt() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        ListView filterList = listView(activity, R.id.filterList);
        CheckBox selectAll = activity.findViewById(R.id.select_all);
        ListView list = listView(activity, R.id.issues);

        // With everything selected, a route tap selects just that route.
        click(filterList, filterRow(activity, "10"));
        // Lets the filter change reach the list before its rows are read.
        run(100);
        assertEquals(List.of("А110КР"), column(activity, R.id.issues, R.id.gosNum));
        assertFalse(selectAll.isChecked());
        // The map drops the other markers later than the list updates, so this is polled.
        runUntil("other markers removed", () -> activity.mapFragment.onMapTses.keySet().equals(java.util.Set.of("А110КР")));

        // A category tap selects the whole category; a second tap on a route clears it.
        int trams = column(activity, R.id.filterList, R.id.ts_name).indexOf("Трамвай");
        click(filterList, trams);
        run(100);
        // 3 rows are А110КР plus the category's trams; clearing route 10 next leaves 2, so the
        // category holds 2 trams.
        assertEquals(3, list.getAdapter().getCount());
        CheckBox tramBox = filterList.getAdapter().getView(trams, null, filterList).findViewById(R.id.check_box);
        assertTrue(tramBox.isChecked());
        click(filterList, filterRow(activity, "10"));
        assertEquals(2, list.getAdapter().getCount());

        // Select all switches between all and none.
        selectAll.performClick();
        // 11 is every vehicle in the harness data; the second click then selects none.
        assertEquals(11, list.getAdapter().getCount());
        selectAll.performClick();
        assertEquals(0, list.getAdapter().getCount());

        // Digits narrow the filter list; Back clears them first, then closes the drawer.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        activity.findViewById(R.id.filter_1).performClick();
        run(100);
        assertEquals(List.of("1"), routeNumbers(activity));
        // The first Back clears the digits and restores all 10 route rows while the drawer stays
        // open; only the second Back closes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(100);
        assertEquals(10, routeNumbers(activity).size());
        assertTrue(activity.mSideMenuLeftFragment.isDrawerOpen());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.mSideMenuLeftFragment.isDrawerOpen());

        // Closing the drawer clears the digits too.
        activity.mSideMenuLeftFragment.openDrawer();
        activity.findViewById(R.id.filter_4).performClick();
        run(100);
        assertEquals(List.of("4"), routeNumbers(activity));
        activity.mSideMenuLeftFragment.closeDrawer();
        run(100);
        assertEquals(10, routeNumbers(activity).size());
    }

    /**
     * Route numbers of the filter rows in adapter order; category rows carry a null route and are
     * skipped, which is why the full count is 10.
     */
    static List<String> routeNumbers(MainActivity activity) {
        List<String> numbers = new ArrayList<>();
        ListAdapter adapter = listView(activity, R.id.filterList).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            FilterItem item = (FilterItem) adapter.getItem(i);
            if (item.getRoute() != null) {
                numbers.add(item.getRoute().getRouteNumber());
            }
        }
        return numbers;
    }

    @Test
    public void aDigitMatchesAWholeNumberBeforeLetters() throws Exception {
        app = new AppHarness(true);
        // Builds a standalone adapter from one category row and five routes, to test digit
        // matching apart from the harness data.
        TransCat buses = model().getTransportCategories().get(0);
        List<FilterItem> items = new ArrayList<>();
        items.add(new FilterItem(buses, null));
        for (String number : new String[] {"1", "1A", "11", "21", "A1"}) {
            Route route = new Route();
            route.setRouteNumber(number);
            items.add(new FilterItem(buses, route));
        }
        TsFilterAdapter adapter = new TsFilterAdapter(RuntimeEnvironment.getApplication(), R.layout.list_item_filter, items);
        // With the digit 1 the adapter keeps the category row and 1, 1A and A1, and drops 11 and
        // 21: the number's digits must be exactly 1, while letters around them do not stop a
        // match.
        adapter.addToFilter("1");
        adapter.performFiltering();
        // Lets the filter results reach the adapter before getCount is read.
        run(100);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Route route = adapter.getItem(i).getRoute();
            shown.add(route == null ? "category" : route.getRouteNumber());
        }
        assertEquals(List.of("category", "1", "1A", "A1"), shown);
    }

    @Test
    public void actionBarShowsTheTitleMenuAndHomeOpensTheDrawer() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.start();
        SpannableString title = (SpannableString) activity.getActionBar().getTitle();
        assertEquals(activity.getString(R.string.app_name_en), title.toString());
        // Exactly one TypefaceCoolSpan covers the title.
        assertEquals(1, title.getSpans(0, title.length(), TypefaceCoolSpan.class).length);
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // onCreateOptionsMenu returns true and adds three items.
        assertEquals(3, menu.size());

        // home toggles the drawer: the first pick opens it and shows navigation_drawer, the second
        // closes it.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.mSideMenuLeftFragment.isDrawerOpen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_drawer).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.mSideMenuLeftFragment.isDrawerOpen());
    }

    /**
     * The height in pixels set on the bottom container's FrameLayout params; the mover switches it
     * between the computed size and 1.
     */
    static int paneHeight(MainActivity activity) {
        return ((FrameLayout.LayoutParams) activity.findViewById(R.id.containerBottom).getLayoutParams()).height;
    }

    @Test
    public void moverSwitchesThePaneAndTheNextStartRestoresIt() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.start();
        int rootH = activity.findViewById(R.id.content_root).getHeight();
        assertTrue(rootH > 0);
        // The default pane is half the root minus a ninth, in integer pixels; for example a 900 px
        // root gives 450 - 100 = 350.
        assertEquals(rootH / 2 - rootH / 9, paneHeight(activity));

        // The mover collapses the pane to 1 px and stores Gravity.BOTTOM under CUR_GRAVITY in
        // Prefs.
        activity.findViewById(R.id.mover).performClick();
        assertEquals(1, paneHeight(activity));
        assertEquals(Gravity.BOTTOM, (int) Prefs.readInt(MainActivity.CUR_GRAVITY, activity));
        // Destroying the activity and starting a new one shows the collapsed state comes back from
        // Prefs and not from the old activity.
        app.controller.pause().stop().destroy();

        activity = app.start();
        assertEquals(1, paneHeight(activity));
        activity.findViewById(R.id.mover).performClick();
        assertEquals(rootH / 2 - rootH / 9, paneHeight(activity));
    }

    @Test
    public void aboutDialogShowsTheVersionAndOpensMarketPages() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.start();
        activity.findViewById(R.id.about).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Версия: v1.0", ((TextView) dialog.findViewById(R.id.about_app_ver)).getText().toString());
        TextView revision = dialog.findViewById(R.id.about_app_build);
        assertEquals(activity.getString(R.string.revision), revision.getText().toString());
        assertEquals(View.VISIBLE, revision.getVisibility());

        // The logo opens this app's market page, okNotyPromo the other app's, and the positive
        // button starts a market search by publisher.
        dialog.findViewById(R.id.logo).performClick();
        assertEquals("market://details?id=com.blogspot.dordenix.krdtransit", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.okNotyPromo).performClick();
        assertEquals("market://details?id=com.blogspot.dordenix.oknoty", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));

        // With unresolvable intents now refused, the negative button's market request finds no
        // handler, and the custom toast reports market_not_found_msg.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.about).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text);
        assertEquals(activity.getString(R.string.market_not_found_msg), toast.getText().toString());
    }

    @Test
    public void locationOffOffersItsSettings() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.start();
        // With location on, the first start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        app.controller.pause().stop().destroy();

        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Location is turned off before a second start, so the gps_disabled dialog appears; its
        // positive button opens the location source settings.
        shadowOf(lm).setLocationEnabled(false);
        activity = app.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_disabled), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }
}
