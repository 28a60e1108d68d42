/*
 * Exercises the map screen under Robolectric. Each test builds an AppHarness, starts MainActivity
 * through it and drives the fragment's GoogleMap by calling the listeners the map stores, read out
 * through AppHarness.field. It then checks markers, cards, drawn routes, the camera and toasts.
 * The static helpers turn those field reads into card text, a card tap, the marker whose card is
 * open and a menu pick, so a test can act like a user without touch input. tearDown stops the
 * harness after every test, so each test assigns app as its first step.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.cache.SDCache;
import com.blogspot.dordenix.krdtransit.model.Route;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static com.blogspot.dordenix.krdtransit.ui.AppHarness.field;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.model;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.run;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Set by each test before anything else, so tearDown always has a harness to stop.
     */
    AppHarness app;

    @After
    public void tearDown() {
        // JUnit runs this after every test, pass or fail, so a failed assertion still stops the
        // harness before the next test starts.
        app.stop();
    }

    /**
     * The fragment's GoogleMap; every other helper reads listeners and state from this object.
     */
    static GoogleMap map(MainActivity activity) {
        return activity.mapFragment.map;
    }

    /**
     * The view the map holds in its infoWindowView field, which reflects the last marker whose
     * card was shown.
     */
    static View card(MainActivity activity) {
        return field(map(activity), "infoWindowView");
    }

    /**
     * The id must name a TextView inside the card layout, such as R.id.p1_val, or the cast fails.
     */
    static String cardText(MainActivity activity, int id) {
        return ((TextView) card(activity).findViewById(id)).getText().toString();
    }

    /**
     * Stands in for a tap on a marker's card by calling the info-window click listener that the
     * app registered on the map.
     */
    static void tapCard(MainActivity activity, Marker marker) {
        GoogleMap.OnInfoWindowClickListener listener = field(map(activity), "onInfoWindowClickListener");
        listener.onInfoWindowClick(marker);
    }

    /**
     * The marker whose info window is open, read from the map's infoWindowMarker field; used after
     * actions that open a card without naming the marker.
     */
    static Marker shownMarker(MainActivity activity) {
        return field(map(activity), "infoWindowMarker");
    }

    /**
     * Passes a fake menu item that carries only an id, as if the user had picked it from the
     * action bar.
     */
    static void menu(MainActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void vehicleMarkersCardsAndRouteDrawing() throws Exception {
        app = new AppHarness(true);
        // Route 10 gets a sub-route in its return direction.
        File routes = new File(app.site, "krasnodar/krasnodar/routes.txt");
        String text = new String(Files.readAllBytes(routes.toPath()), "UTF-8");
        // Rewrites routes.txt before the app starts, so the loaded model sees the extra stops
        // 1003,1002 on route 10; later steps expect them drawn as a separate line under the key
        // 2~10_2_1.
        app.write("krasnodar/krasnodar/routes.txt", text.replace("1009,1004,1001,1012,1011\n",
                "1009,1004,1001,1012,1011;;;;;;;;;;;;;;1003,1002\n"));
        MainActivity activity = app.startLoaded();
        // Keyed by the same number string that model().findTsByGosNum accepts, such as А101КР.
        Map<String, Marker> markers = activity.mapFragment.onMapTses;

        // Icons come from IconGenerator through SDCache; a second vehicle of route 1 reuses its icon.
        assertTrue(SDCache.getInstance(activity).hasBitmap("BUS1"));
        assertNotNull(field(markers.get("А101КР"), "icon"));
        // assertSame rather than assertEquals: both route 1 vehicles must hold one icon object,
        // which shows the cached bitmap was reused and not generated twice.
        assertSame(field(markers.get("А101КР"), "icon"), field(markers.get("А102КР"), "icon"));
        // The search circle and the dimming arrive later than start, so the test polls with
        // runUntil rather than asserting at once; the first argument names the awaited state.
        runUntil("the search circle and dimmed stopped vehicles", () -> ((List<?>) field(map(activity), "circles")).size() == 1
                && (Float) field(markers.get("А102КР"), "alpha") == MapFragment.STOPPED_MARKER_ALPHA);
        // А110КР runs at 42 км/ч and so keeps STD_MARKER_ALPHA; the delta of 0 demands exact
        // equality.
        assertEquals(MapFragment.STD_MARKER_ALPHA, (Float) field(markers.get("А110КР"), "alpha"), 0f);
        // Dimming a stopped vehicle lowers its alpha but does not hide it.
        assertTrue((Boolean) field(markers.get("А102КР"), "visible"));

        // The card of a vehicle, shown by a marker tap.
        Marker bus = markers.get("А110КР");
        GoogleMap.OnMarkerClickListener markerClick = field(map(activity), "onMarkerClickListener");
        // Calling the stored listener directly acts as a marker tap and fills the card view for
        // this vehicle.
        markerClick.onMarkerClick(bus);
        assertEquals("№10", cardText(activity, R.id.sub_type));
        assertEquals("Пашковская - Мира", cardText(activity, R.id.title));
        assertEquals("А110КР", cardText(activity, R.id.p1_val));
        assertEquals("42 км/ч", cardText(activity, R.id.p2_val));
        // The distance depends on the device position, so only its first decimal is pinned: 0.1
        // and one more digit, as in 0.13 км.
        assertTrue(cardText(activity, R.id.p3_val).matches("0\\.1\\d км"));
        // A vehicle card leaves p4 unused and hidden.
        assertEquals(View.GONE, card(activity).findViewById(R.id.p4_val).getVisibility());

        // Its card tap selects only its route and draws both directions, the sub-route apart, with
        // their stops.
        tapCard(activity, bus);
        Route ten = model().findTsByGosNum("А110КР").getRoute();
        assertTrue(ten.isActive());
        assertFalse(model().findTsByGosNum("А101КР").getRoute().isActive());
        // Three lines: route 10's two directions plus the sub-route added to routes.txt above,
        // which is drawn on its own.
        assertEquals(3, ((List<?>) field(map(activity), "polylines")).size());
        // 2~10_1 and 2~10_2 are the two directions; 2~10_2_1 is the sub-route attached to
        // direction 2.
        assertEquals(java.util.Set.of("2~10_1", "2~10_2", "2~10_2_1"), activity.mapFragment.onMapRoutes.keySet());
        assertEquals(7, activity.mapFragment.onMapStops.size());

        // Tapping a vehicle's card again selects all and hides routes and stops.
        tapCard(activity, bus);
        assertTrue(model().isAllRoutesSelected());
        assertTrue(((List<?>) field(map(activity), "polylines")).isEmpty());
        assertTrue(activity.mapFragment.onMapStops.isEmpty());
    }

    @Test
    public void stopsCardsLongPressAndRouteButton() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        View routeBtn = activity.findViewById(R.id.route_to_btn);

        // The stops item opens the card of the stop nearest the device without any marker tap,
        // which is why shownMarker is used to find it.
        menu(activity, R.id.action_bus_stops);
        Marker nearest = shownMarker(activity);
        assertTrue(nearest.getTitle().startsWith("Красная ("));
        assertEquals("1, 10", cardText(activity, R.id.p1_val));
        assertEquals("15, 45", cardText(activity, R.id.p2_val));
        assertEquals("4", cardText(activity, R.id.p3_val));
        assertEquals("2, 7", cardText(activity, R.id.p4_val));
        assertEquals(View.VISIBLE, routeBtn.getVisibility());
        CameraPosition camera = map(activity).getCameraPosition();
        // The camera centres exactly on that stop at zoom 17.
        assertEquals(nearest.getPosition(), camera.target);
        assertEquals(17f, camera.zoom, 0f);

        // Its card tap selects only the routes through the stop.
        tapCard(activity, nearest);
        assertTrue(model().findTsByGosNum("Т207").isActiveRoute());
        assertFalse(model().findTsByGosNum("А151КР").isActiveRoute());

        // Picking the stops item a second time turns the stops off and hides the route button.
        menu(activity, R.id.action_bus_stops);
        assertTrue(activity.mapFragment.onMapStops.isEmpty());
        assertEquals(View.GONE, routeBtn.getVisibility());

        // A long press shows the stops nearest that point and the route button.
        GoogleMap.OnMapLongClickListener longClick = field(map(activity), "onMapLongClickListener");
        // A point away from the device; its nearest stop is Советская, and the route button
        // appears for it.
        longClick.onMapLongClick(new LatLng(45.04, 38.9865));
        assertTrue(shownMarker(activity).getTitle().startsWith("Советская ("));
        assertEquals(View.VISIBLE, routeBtn.getVisibility());
        routeBtn.performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        // The directions link runs from saddr to daddr, where daddr is exactly the long-pressed
        // point, and it targets the Google Maps package.
        assertEquals("http://maps.google.com/maps?saddr=45.0405,38.9765&daddr=45.04,38.9865&dirflg=r", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // the next click finds no maps app and shows the app's error toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        routeBtn.performClick();
        // The toast has a custom view, so its text is read from err_toast_text rather than through
        // getTextOfLatestToast.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text);
        assertEquals(activity.getString(R.string.poi_google_maps_absent), toast.getText().toString());

        GoogleMap.OnMapClickListener mapClick = field(map(activity), "onMapClickListener");
        // A plain tap elsewhere on the map hides the route button again.
        mapClick.onMapClick(new LatLng(45.0, 38.9));
        assertEquals(View.GONE, routeBtn.getVisibility());
    }

    @Test
    public void menuCentresOnTheDeviceAndSwitchesTraffic() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        // Centres on the harness device position at zoom 16, one step wider than a stop's 17.
        menu(activity, R.id.action_cur_location);
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(new LatLng(AppHarness.LAT, AppHarness.LON), camera.target);
        assertEquals(16f, camera.zoom, 0f);

        // action_routes toggles the traffic layer, so two picks return it to off.
        menu(activity, R.id.action_routes);
        assertTrue(map(activity).isTrafficEnabled());
        menu(activity, R.id.action_routes);
        assertFalse(map(activity).isTrafficEnabled());
    }

    @Test
    public void playServicesFeedTheLocationAndItsUpdates() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        // With play services present, the client connects during start and the first location is
        // the harness position.
        assertTrue(activity.mapFragment.googleApiClient.isConnected());
        assertEquals(AppHarness.LAT, activity.mapFragment.getCurrentLocation().getLatitude(), 1e-9);

        // At the far stop Советская, route 51's bus becomes the nearest.
        AppHarness.moveDevice(45.0400, 38.9865);
        // Lets the location update reach the fragment before its longitude is checked.
        run(100);
        assertEquals(38.9865, activity.mapFragment.getCurrentLocation().getLongitude(), 1e-9);
        // The first list row becomes А151КР only after distances are recomputed from the new
        // position, so the test polls for it.
        runUntil("distances from the new position", () -> "А151КР".equals(ScreenTest.column(activity, R.id.issues, R.id.gosNum).get(0)));

        // A failed connection without a resolution shows its error code.
        GoogleApiClient.OnConnectionFailedListener failed = field(activity.mapFragment.googleApiClient, "failedListener");
        // For code 7 with no resolution, the toast joins the no-internet text, the error word and
        // the code: "<no inet>, <error>: 7".
        failed.onConnectionFailed(new ConnectionResult(7, null));
        assertEquals(activity.getString(R.string.error_no_inet_access) + ", " + activity.getString(R.string.error) + ": 7",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPlayServicesShowTheErrorDialogAndNoLocation() throws Exception {
        app = new AppHarness(false);
        MainActivity activity = app.start();
        // Without play services, start shows an error dialog and never creates googleApiClient.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.mapFragment.googleApiClient);
        // All 11 vehicles are still listed, but with no location each distance starts with ?.
        runUntil("vehicles without distances", () -> ScreenTest.column(activity, R.id.issues, R.id.distance).size() == 11);
        assertNull(activity.mapFragment.getCurrentLocation());
        assertTrue(ScreenTest.column(activity, R.id.issues, R.id.distance).get(0).startsWith("?"));
    }

    @Test
    public void markersMoveAgainAfterAStopWhileAnUpdateWaitsForTheUiThread() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        MapFragment fragment = activity.mapFragment;
        // Waits until the fragment flags an update in progress, so that the stop and start below
        // happen while that update is pending.
        runUntil("a marker update in flight", () -> fragment.uiUpdating);
        // The pause gives the pending update time to be waiting on the UI thread before the
        // activity stops.
        Thread.sleep(1000);
        app.controller.pause().stop();
        run(100);
        app.controller.start().resume();
        // A new position record for А110КР; the test passes only once the marker's latitude rises
        // above 45.0400999, which shows that updates resumed after the restart.
        app.write("krasnodar/gps.txt", "2,10,38978000,45040100,44,0,А110КР\n");
        // The marker is captured before the wait, so the poll checks this same object for
        // movement.
        Marker marker = fragment.onMapTses.get("А110КР");
        runUntil("the moved marker", () -> marker.getPosition().latitude > 45.0400999);
    }
}
