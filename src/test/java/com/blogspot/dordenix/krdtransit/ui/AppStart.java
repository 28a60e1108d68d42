/*
 * Runs the whole app once for inspection rather than checking anything. It serves a site folder
 * and gives the device storage, Play services and a position. It lets the splash screen run until
 * it starts its next activity, opens the main screen with that intent, and runs it for a set time.
 * It then prints the title, both lists and the map markers. The server is stopped in finally
 * whatever happens before.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.blogspot.dordenix.krdtransit.R;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, on the site stand-in, and prints what the screen shows. Run it
 * with "mvn -q test -Dtest=AppStart"; -Dsite=FOLDER, -Dlat=, -Dlon= and -Dseconds= change the
 * site folder, the device position and the run time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Without the property, the site folder is stubs/site relative to the working directory.
        SiteServer server = new SiteServer(new File(System.getProperty("site", "stubs/site")));
        server.useAsProxy();
        try {
            // The device's part: storage, Play services and a position.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
            AppHarness.moveDevice(Double.parseDouble(System.getProperty("lat", String.valueOf(AppHarness.LAT))),
                    Double.parseDouble(System.getProperty("lon", String.valueOf(AppHarness.LON))));

            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            Intent next = null;
            // Up to 100 rounds of 100 ms of looper time, about ten seconds, are allowed for the
            // splash screen to start the next activity. next stays null if it never does.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash.get()).getNextStartedActivity();
            }
            System.out.println("Splash opened: " + next);
            // The splash screen is paused and stopped but never destroyed.
            splash.pause().stop();

            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
            main.windowFocusChanged(true);
            // The run time is given in seconds, ten by default. The loop pairs real sleeps with
            // looper time, as the harness does, so background downloads can finish and their
            // results get posted.
            long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "10"));
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            print(main.get());
            main.pause().stop();
            // After stop, background threads get half a second of real time before destroy.
            Thread.sleep(500);
            main.destroy();
        } finally {
            server.stop();
        }
    }

    static void print(MainActivity activity) {
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Transport list:");
        printRows((ListView) activity.findViewById(R.id.issues), activity);
        System.out.println("Filter list:");
        printRows((ListView) activity.findViewById(R.id.filterList), activity);
        System.out.println("Map markers:");
        for (Marker marker : activity.mapFragment.onMapTses.values()) {
            System.out.println("  " + marker.getTitle() + " | " + marker.getSnippet().replace('\n', ' '));
        }
    }

    static void printRows(ListView list, Activity activity) {
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter prints no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder("  ");
            collectTexts(adapter.getView(i, null, list), row);
            System.out.println(row);
        }
    }

    static void collectTexts(android.view.View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Checkable text views print [x] or [ ] after their text, and every text ends with a
            // bar as a separator.
            out.append(text.getText()).append(text instanceof android.widget.Checkable
                    ? (((android.widget.Checkable) text).isChecked() ? " [x]" : " [ ]") : "").append(" | ");
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
