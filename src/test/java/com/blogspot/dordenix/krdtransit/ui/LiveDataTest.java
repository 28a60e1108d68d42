/*
 * Drives the main screen against the served sample site to check its live behaviour. It reads the
 * GPS file the page names and follows its changes, and it clears data after ten minutes without
 * GPS. It shows the offline toast, saves the model on stop and reads it back, and rejects a cache
 * holding unexpected classes. It also keeps one update thread through a restart. Each test builds
 * its own harness, and tearDown stops it. reload clears the model's static instance so the next
 * getInstance builds the model again, from the cache when one exists.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.cache.SDCache;
import com.blogspot.dordenix.krdtransit.model.Model;
import com.blogspot.dordenix.krdtransit.model.Route;
import com.blogspot.dordenix.krdtransit.model.SortBy;
import com.blogspot.dordenix.krdtransit.model.TransCat;
import com.blogspot.dordenix.krdtransit.model.Ts;
import com.blogspot.dordenix.krdtransit.net.TextLoader;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.blogspot.dordenix.krdtransit.ui.AppHarness.listView;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.model;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.run;
import static com.blogspot.dordenix.krdtransit.ui.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    AppHarness app;

    @After
    public void tearDown() {
        // Every test assigns app as its first step, so a harness is always there to stop.
        app.stop();
    }

    static String firstRowSpeed(MainActivity activity) {
        // A fresh row view is built from the adapter, so it reflects the adapter's current data
        // rather than what was last drawn.
        View row = listView(activity, R.id.issues).getAdapter().getView(0, null, null);
        return ((TextView) row.findViewById(R.id.speed)).getText().toString();
    }

    static int routeCount() {
        int n = 0;
        for (TransCat tc : model().getTransportCategories()) {
            n += tc.getRoutes().size();
        }
        return n;
    }

    @Test
    public void readsTheGpsFileNamedByThePageAndShowsChanges() throws Exception {
        app = new AppHarness(true);
        String page = new String(java.nio.file.Files.readAllBytes(new File(app.site, "krasnodar/index.html").toPath()), "UTF-8");
        // The page's GPS file name is switched to live.txt and the file is renamed to match. Data
        // can therefore only arrive through the name the page gives.
        app.write("krasnodar/index.html", page.replace("/gps.txt'", "/live.txt'"));
        assertTrue(new File(app.site, "krasnodar/gps.txt").renameTo(new File(app.site, "krasnodar/live.txt")));
        MainActivity activity = app.startLoaded();
        assertEquals(10, routeCount());
        assertEquals("42 км/ч", firstRowSpeed(activity));

        // The nearest vehicle speeds up and moves: the list and its marker follow.
        app.write("krasnodar/live.txt", "2,10,38978000,45040100,44,0,А110КР\n");
        runUntil("the changed file in the list", () -> "44 км/ч".equals(firstRowSpeed(activity)));
        Marker marker = activity.mapFragment.onMapTses.get("А110КР");
        runUntil("the moved marker", () -> marker.getPosition().latitude > 45.0400999);

        // A page without the marker keeps the previous GPS address.
        TextLoader loader = activity.gpsLoader;
        app.write("krasnodar/index.html", "<html>no data</html>");
        // updateGpsUrl is called directly after the page loses the marker, and assertSame proves
        // the loader object was not replaced.
        activity.updateGpsUrl();
        assertSame(loader, activity.gpsLoader);
    }

    @Test
    public void clearsVehiclesAndRoutesWhenTheSiteIsSilentForTenMinutes() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        // With the GPS file gone, downloads fail. After 4.5 s the model still holds data, so
        // failures alone do not clear it.
        assertTrue(new File(app.site, "krasnodar/gps.txt").delete());
        run(4500);
        assertFalse(model().isEmpty());
        // Moving the last GPS time back 601 s, just past ten minutes, makes a following update
        // round clear vehicles and routes.
        activity.lastGpsTime = System.currentTimeMillis() - 601000L;
        runUntil("cleared data", () -> model().isEmpty() && routeCount() == 0);
    }

    @Test
    public void offlineResumeShowsTheNoInternetToast() throws Exception {
        app = new AppHarness(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection when the screen resumes. Then 600 ms of looper
        // time lets the toast be shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.start();
        run(600);
        // The toast uses a custom view, so its text is read from the err_toast_text view inside
        // it.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_inet_access), text.getText().toString());
    }

    static Model reload() throws Exception {
        Field instance = Model.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        // Setting the private static instance to null makes getInstance create the model again.
        instance.set(null, null);
        return Model.getInstance(RuntimeEnvironment.getApplication());
    }

    static boolean serializing() {
        try {
            Field serializing = Model.class.getDeclaredField("s_serializing");
            serializing.setAccessible(true);
            // s_serializing stays true while the model is being written.
            return serializing.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void awaitSaved() {
        runUntil("the model written", () -> !serializing());
    }

    @Test
    public void stoppingSavesTheModelAndTheNextStartReadsItBack() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        Ts ts = model().findTsByGosNum("А110КР");
        model().setOnlySelectedRoute(ts.getRoute(), ts.getTransCat());
        model().getAppConfig().setSortBy(SortBy.SPEED);
        long lastGps = activity.lastGpsTime;
        // The write waits while a GPS update holds the vehicle set.
        synchronized (AppHarness.<Set<Ts>>field(model(), "tses")) {
            app.controller.pause().stop();
            Thread.sleep(300);
            assertTrue(serializing());
        }
        awaitSaved();
        // The screen is already stopped, so the controller is cleared to keep tearDown from
        // pausing it a second time.
        app.controller = null;

        Model loaded = reload();
        // lastGps must be non-zero because the harness set the saved time to 0, and a match with 0
        // would prove nothing.
        assertNotEquals(0L, lastGps);
        assertEquals(lastGps, loaded.getAppConfig().getLastUpdateTs().longValue());
        assertEquals(SortBy.SPEED, loaded.getAppConfig().getSortBy());
        assertEquals(10, routeCount());
        // After the reload, one vehicle remains, on route 10, matching the single route selected
        // before stop.
        assertEquals(1, loaded.getTransport().size());
        assertEquals("10", loaded.getTransport().iterator().next().getRoute().getRouteNumber());
        assertFalse(loaded.isAllRoutesSelected());
    }

    @Test
    public void aCacheNamingAForeignClassIsRejected() throws Exception {
        app = new AppHarness(true);
        Model model = reload();
        model.loadRoutesStopsData("h\n1;;;bus;;;;;;;Route one;;;1,2\n", "h\n1;45.0000;38.0000;;A\n2;45.0010;38.0010;;B\n");
        Route route = model.getTransportCategories().get(0).getRoutes().get(0);
        // Replacing the stop list with a CopyOnWriteArrayList puts a class into the stream that
        // loading rejects. The reload then gives a fresh model whose first category has no routes.
        route.setStopsAb(new CopyOnWriteArrayList<>(route.getStopsAb()));
        // The object is written straight into the cache entry the model is loaded from.
        try (OutputStream os = SDCache.getInstance(RuntimeEnvironment.getApplication()).getStreamToPutBytes(Model.CACHE_KEY);
             ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(model);
        }
        Model loaded = reload();
        assertNotEquals(model, loaded);
        assertEquals(0, loaded.getTransportCategories().get(0).getRoutes().size());

        // A cache whose root object is no Model gives a fresh one too.
        try (OutputStream os = SDCache.getInstance(RuntimeEnvironment.getApplication()).getStreamToPutBytes(Model.CACHE_KEY);
             ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject("not a model");
        }
        // The reload runs on another thread with a 10 s limit, so a hang fails the test. The fresh
        // model reports a first start.
        assertTrue(Executors.newSingleThreadExecutor().submit(LiveDataTest::reload).get(10, TimeUnit.SECONDS).isFirstStart());
    }

    @Test
    public void aRestartDuringADownloadKeepsOneUpdateThreadRunning() throws Exception {
        app = new AppHarness(true);
        MainActivity activity = app.startLoaded();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler signals once the request arrives, holds it until released, and then answers
        // 404 with no body.
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slow.start();
        // Replacing gpsLoader sends the next GPS download to the slow server. Waiting on asked
        // confirms that an update thread is blocked in that download.
        activity.gpsLoader = new TextLoader("http://127.0.0.1:" + slow.getAddress().getPort() + "/gps.txt");
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        // The screen stops and starts again while the old thread waits for its download.
        Thread old = activity.updateTask;
        // Stopping and starting while the old thread is blocked creates a new update thread. After
        // release, the old one must end within 6 s and the new one must keep running.
        app.controller.pause().stop().start().resume();
        Thread current = activity.updateTask;
        release.countDown();
        old.join(6000);
        // stop(0) closes the slow server at once, without waiting for open exchanges.
        slow.stop(0);
        assertFalse(old.isAlive());
        assertTrue(activity.updating && current.isAlive());

        // After destroy, a thread past its updating check finds no loaders and ends quietly.
        app.controller.pause().stop().destroy();
        app.controller = null;
        // updating is forced true after destroy to reach the code past that check. Both calls must
        // return without throwing.
        activity.updating = true;
        activity.updateRoutesData();
        activity.updateGpsData();
    }
}
