/*
 * Exercises the transport model directly on hand-written text. Each test builds a fresh model
 * through its private constructor, then parses semicolon-separated routes and stops or
 * comma-separated GPS lines. It checks route selection, nearest-stop search and per-stop route
 * labels against those data. Helpers find a category by type, find a route by number, and reduce
 * stop lists to their ids.
 */
package com.blogspot.dordenix.krdtransit.model;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Rows read as id;latitude;longitude;;name, and row 103 carries extra name columns. Row 100 is
     * the header. Row 102 has a blank name and coordinates with no decimal point. Row 104 ends
     * after its latitude, and row 105 is also expected to be left out.
     */
    static final String STOPS = "100;45.00000;38.00000;;Header\n"
            + "101;45.0000;38.0000;;Alpha\n"
            + "102;4500100;3800100;;  \n"
            + "103;45.0020;38.0020;;x;Beta longer;y\n"
            + "104;45.0030\n"
            + "105;45;38.0040;;Short\n"
            + "106;45.0050;38.0050;;Gamma\n";

    /**
     * Builds a row of 28 columns, or 42 when sub-route stops are given: number at 0, type at 3,
     * name at 10, A->B stop ids at 13, B->A ids at 27 and sub-route ids at 41. Every other column
     * is an empty string.
     */
    static String row(String num, String type, String name, String ab, String ba, String sub) {
        String[] c = new String[sub == null ? 28 : 42];
        java.util.Arrays.fill(c, "");
        c[0] = num;
        c[3] = type;
        c[10] = name;
        c[13] = ab;
        c[27] = ba;
        if (sub != null) {
            c[41] = sub;
        }
        return String.join(";", c) + "\n";
    }

    /**
     * The line after route 10 has an empty number, type and name, so it continues route 10. Per
     * the assertions, its 103,106 is what route 10 keeps. The last row has 13 columns and ends
     * before the A->B column at index 13. The types bus, tram, trol, minibus and suburb are looked
     * up as BUS, TRAMWAY, TROLLEYBUS, MINI_BUS and CITY_BUS.
     */
    static final String ROUTES = "header\n"
            + row("10", "bus", "Alpha - Gamma", "101,102,103", "", null)
            + row("", "", "", "103,106", "", null)
            + row("9", "bus", "Beta - Alpha", "103,101", "101,102,103", "106,101")
            + row("5", "tram", "Tram line", "101,106", "", null)
            + row("7", "trol", "Trolley line", "102,106", "", null)
            + row("3", "minibus", "Minibus line", "106,103", "", null)
            + row("100", "suburb", "Suburban line", "106,101", "", null)
            + "11;;;bus;;;;;;;Too short;;\n";

    Model model;

    @Before
    public void setUp() throws Exception {
        // Calling the private constructor by reflection gives every test an empty model of its own
        // instead of the shared instance.
        Constructor<Model> c = Model.class.getDeclaredConstructor();
        c.setAccessible(true);
        model = c.newInstance();
    }

    TransCat cat(CategoryType type) {
        // This is a linear scan, and a type with no category fails the test with an AssertionError
        // naming it.
        for (TransCat tc : model.getTransportCategories()) {
            if (tc.getCategoryType() == type) {
                return tc;
            }
        }
        throw new AssertionError(type);
    }

    Route route(CategoryType type, String num) {
        // The lookup uses the number as text within one category; when it fails, the assertion
        // message carries the number.
        Route r = model.getRouteFromStr(num, cat(type));
        assertNotNull(num, r);
        return r;
    }

    static List<String> ids(List<Stop> stops) {
        // Null ids are kept, so the separator between sub-routes shows up as a null entry.
        List<String> ids = new ArrayList<>();
        for (Stop s : stops) {
            ids.add(s.getId());
        }
        return ids;
    }

    @Test
    public void parsesStopsAndRoutes() {
        model.loadRoutesStopsData(ROUTES, STOPS);

        // Header row skipped, blank name takes the previous good one, longest name column wins,
        // coordinates without a point scaled, short rows left out.
        assertNull(model.findStopById("100"));
        assertEquals("Alpha", model.findStopById("102").getName());
        // 4500100 has no decimal point and is scaled down: 4500100 / 100000 = 45.001.
        assertEquals(45.001, model.findStopById("102").getLatitude(), 1e-9);
        // Row 103 has three name columns, x, Beta longer and y, and the longest one is kept.
        assertEquals("Beta longer", model.findStopById("103").getName());
        assertNull(model.findStopById("104"));
        assertNull(model.findStopById("105"));

        // Routes sorted by number value, continuation rows take number, name and type of the row
        // before, B->A reversed when its column is empty, sub-routes after a terminus.
        assertEquals("[9, 10]", cat(CategoryType.BUS).getRoutes().toString().replaceAll(" : [^,\\]]*", ""));
        // Route 10's own row lists 101,102,103, yet A->B holds the continuation's 103,106. Its
        // B->A column is empty, so B->A is 106,103, the reverse.
        Route ten = route(CategoryType.BUS, "10");
        assertEquals("Alpha - Gamma", ten.getRouteName());
        assertEquals(List.of("103", "106"), ids(ten.getStopsAb()));
        assertEquals(List.of("106", "103"), ids(ten.getStopsBa(true)));
        Route nine = route(CategoryType.BUS, "9");
        // With true, a null separator sits between the B->A list 101,102,103 and the sub-route
        // 106,101. With false, the separator is dropped and the two lists are joined.
        assertEquals(java.util.Arrays.asList("101", "102", "103", null, "106", "101"), ids(nine.getStopsBa(true)));
        assertEquals(List.of("101", "102", "103", "106", "101"), ids(nine.getStopsBa(false)));
        route(CategoryType.TRAMWAY, "5");
        route(CategoryType.TROLLEYBUS, "7");
        route(CategoryType.MINI_BUS, "3");
        route(CategoryType.CITY_BUS, "100");
        // The 13-column row gives no route 11.
        assertNull(model.getRouteFromStr("11", cat(CategoryType.BUS)));
    }

    @Test
    public void rejectsFilesWithFewerThanTwoLines() {
        try {
            model.loadRoutesStopsData(ROUTES, "only header");
            throw new AssertionError("stops accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            model.loadRoutesStopsData("only header", STOPS);
            throw new AssertionError("routes accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readsGpsLines() {
        // Columns read as type, route, longitude, latitude, speed, heading and plate. Only two
        // vehicles are kept: the first A1, with unpointed values scaled like the stops, and the
        // second A1, stored under A1a. The non-numeric speed, type 1, empty latitude, type 9 and
        // five-column lines are each dropped.
        model.loadGpsData("2,10,3800000,4500000,30,90,A1\n"
                + "2,10,38.0050,45.0050,fast,0,S5\n"
                + "2,10,38.0010,45.0010,20,0,A1\n"
                + "1,7,38.0010,45.0010,20,0,T2\n"
                + "3,5,38.0020,,20,0,T3\n"
                + "9,5,38.0020,45.0020,20,0,X4\n"
                + "4,3,38.0030,45.0030,20\n", null);
        assertEquals(2, model.getTransport().size());
        Ts first = model.findTsByGosNum("A1");
        assertEquals(45.0, first.getLatitude(true), 1e-9);
        assertEquals(38.0, first.getLongitude(true), 1e-9);
        // With no device location passed in, the distance stays -1.
        assertEquals(-1.0, first.getDistanceKm(), 0);
        assertEquals(45.001, model.findTsByGosNum("A1a").getLatitude(true), 1e-9);
        assertNull(model.findTsByGosNum("T2"));

        // The vehicle is 0.01 degree of latitude north of the device: 0.01 × about 111.2 km per
        // degree gives about 1.112 km.
        model.loadGpsData("2,10,38.0000,45.0100,30,90,A1\n", location(45.0, 38.0));
        assertEquals(1.112, model.findTsByGosNum("A1").getDistanceKm(), 0.01);
    }

    static android.location.Location location(double lat, double lon) {
        android.location.Location location = new android.location.Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void keepsAMissingVehicleForSixUpdates() {
        model.loadGpsData("2,10,38.0,45.0,30,90,A1\n2,1,38.1,45.1,30,90,B2\n", null);
        // A1 is absent from six updates in a row and is still kept. The seventh update without it
        // removes it.
        for (int update = 1; update <= 6; update++) {
            model.loadGpsData("2,1,38.1,45.1,30,90,B2\n", null);
            assertNotNull("update " + update, model.findTsByGosNum("A1"));
        }
        model.loadGpsData("2,1,38.1,45.1,30,90,B2\n", null);
        assertNull(model.findTsByGosNum("A1"));
    }

    @Test
    public void projectsAVehicleThatHasNotMoved() {
        model.loadGpsData("2,10,38.0,45.0,36,0,A1\n", null);
        // Backdating the last update by 10 s lets the unchanged position in the next update be
        // projected along heading 0 at 36 km/h.
        model.findTsByGosNum("A1").lastUpdateGpsTs = System.currentTimeMillis() - 10000L;
        model.loadGpsData("2,10,38.0,45.0,36,0,A1\n", null);
        Ts ts = model.findTsByGosNum("A1");
        // 36 km/h north for 10 s is 100 m, about 0.0009 degrees of latitude.
        assertEquals(45.0009, ts.getLatitude(false), 0.00005);
        assertEquals(38.0, ts.getLongitude(false), 1e-6);

        // Once the reported position changes, getLatitude(false) returns the new fix instead of a
        // projection.
        model.loadGpsData("2,10,38.0,45.01,36,0,A1\n", null);
        assertEquals(45.01, model.findTsByGosNum("A1").getLatitude(false), 1e-9);
    }

    @Test
    public void selectsRoutes() {
        model.loadRoutesStopsData(ROUTES, STOPS);
        Route ten = route(CategoryType.BUS, "10");
        // Selecting only route 10 leaves route 9 in the same category inactive, so not all routes
        // are selected.
        model.setOnlySelectedRoute(ten, cat(CategoryType.BUS));
        assertTrue(ten.isActive());
        assertFalse(route(CategoryType.BUS, "9").isActive());
        assertFalse(model.isAllRoutesSelected());

        // Stop 102 lies on route 9's B->A list and on route 7. Route 10 no longer includes it,
        // since its A->B became 103,106. So only routes 9 and 7 turn active.
        model.setOnlySelectedRoutesByStop(model.findStopById("102"));
        assertEquals(List.of(true, false, false, true, false, false), List.of(route(CategoryType.BUS, "9").isActive(),
                ten.isActive(), route(CategoryType.TRAMWAY, "5").isActive(), route(CategoryType.TROLLEYBUS, "7").isActive(),
                route(CategoryType.MINI_BUS, "3").isActive(), route(CategoryType.CITY_BUS, "100").isActive()));

        // The first switch goes from a partial selection to all routes. The second clears every
        // route and category.
        model.switchRouteSelection();
        assertTrue(model.isAllRoutesSelected());
        model.switchRouteSelection();
        assertFalse(ten.isActive());
        assertTrue(cat(CategoryType.BUS).isSelected() == false && cat(CategoryType.TRAMWAY).isSelected() == false);
    }

    @Test
    public void findsNearestStopsAndAStopsRoutes() {
        model.loadRoutesStopsData(ROUTES, STOPS);
        // The point 45.006, 38.006 lies just past stop 106 at 45.0050, 38.0050, and results are
        // ordered by distance. Stops 104 and 105 were never loaded.
        assertEquals(List.of("106", "103", "102", "101"), ids(model.findNearestStops(new LatLng(45.006, 38.006))));
        // Every route through stop 106 appears: 9, 10, 3, 5, 7 and 100, each with its category's
        // prefix, in the order the assertion gives.
        assertEquals("A9, A10, MT3, T\u041c5, T\u041b7, \u041f\u0410100", model.buildStopRoutesString(model.findStopById("106")));

        model.setNoRoutesSelected();
        // With no route selected, the search gives null rather than an empty list.
        assertNull(model.findNearestStops(new LatLng(45.006, 38.006)));
    }
}
