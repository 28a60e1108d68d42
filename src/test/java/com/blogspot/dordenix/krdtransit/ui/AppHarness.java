/*
 * Each test builds one harness, which copies the sample site folder into a temporary directory so
 * that per-test writes leave the sample untouched. It then serves the copy, prepares the device
 * and resets the shared model. start or startLoaded opens the main screen, run and runUntil
 * advance it, and stop must come last to tear down the activity and then the server. field lets
 * tests read private state by name.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.RndApp;
import com.blogspot.dordenix.krdtransit.model.Model;
import com.blogspot.dordenix.krdtransit.model.SortBy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import site.SiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's and the device's part for tests of the main screen: a copy of the sample site
 * served through the JVM's proxy, mounted storage, Play services, a device position, and a main
 * looper run while the app's threads work.
 */
final class AppHarness {

    /**
     * This is the default device position; AppStart also uses it when no lat or lon property is
     * given.
     */
    static final double LAT = 45.0405;
    static final double LON = 38.9765;

    final File site;
    final SiteServer server;
    ActivityController<MainActivity> controller = null;

    AppHarness(boolean playServices) throws IOException {
        site = Files.createTempDirectory("site").toFile();
        // The source path is relative to the working directory, so the tests have to run from
        // where stubs/site lies.
        Path from = new File("stubs/site").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives the root first and each directory before its contents, so every
            // folder exists before its files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = site.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        server = new SiteServer(site);
        server.useAsProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        moveDevice(LAT, LON);
        // The model is the application's shared one, so vehicles and routes left by an earlier
        // test are cleared. Sorting by distance and a zero last-update time make every test start
        // alike.
        Model model = model();
        model.clearTransport();
        model.clearRoutes();
        model.getAppConfig().setSortBy(SortBy.DISTANCE);
        model.getAppConfig().setLastUpdateTs(0L);
    }

    static Model model() {
        return ((RndApp) RuntimeEnvironment.getApplication()).getModel();
    }

    static void moveDevice(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time, so its age is near zero when the app reads it.
        location.setTime(System.currentTimeMillis());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(location);
    }

    void write(String path, String text) throws IOException {
        Files.write(new File(site, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    MainActivity start() {
        // setup takes the activity through create, start and resume. Window focus is sent
        // afterwards as a separate event.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /**
     * Runs the main looper until the condition holds, failing after 15 s.
     */
    static void runUntil(String what, BooleanSupplier condition) {
        // Each pass sleeps 50 ms of real time for the app's threads, then moves the main looper 50
        // ms so that tasks they posted run. A condition still false after 15 s fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            run(50);
        }
    }

    static void run(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        // idleFor moves the paused looper's clock forward and runs the tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Starts the main screen and waits until the list shows the sample's vehicles with their
     * distances and the map has their markers.
     */
    MainActivity startLoaded() {
        MainActivity activity = start();
        runUntil("vehicles in the list and on the map", () -> {
            ListView list = listView(activity, R.id.issues);
            // The sample site gives 11 vehicles. The wait also needs the first row's distance to
            // stop starting with a question mark, so the device position has been applied.
            return list.getCount() == 11 && activity.mapFragment.onMapTses.size() == 11
                    && !((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance))
                            .getText().toString().startsWith("?");
        });
        return activity;
    }

    static ListView listView(MainActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    void stop() {
        if (controller != null) {
            // The controller is null if the screen was never started or a test already stopped it;
            // then only the server is stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Reads a stand-in's field, such as a stored listener, by reflection.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            // getDeclaredField finds only fields declared on the target's own class, not inherited
            // ones. A missing field fails the test.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
