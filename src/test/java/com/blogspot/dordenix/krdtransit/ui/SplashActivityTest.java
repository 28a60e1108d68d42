/*
 * Checks how SplashActivity routes on the app Model's first-start flag. A first start animates
 * splash_root, waits, then opens MainActivity and clears the flag. A tap opens MainActivity at
 * once and leaves the flag set. A later start goes straight to MainActivity with no animation.
 * Time is advanced by idling the main looper.
 */
package com.blogspot.dordenix.krdtransit.ui;

import android.content.Intent;
import android.os.Looper;

import com.blogspot.dordenix.krdtransit.R;
import com.blogspot.dordenix.krdtransit.RndApp;
import com.blogspot.dordenix.krdtransit.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    Model model;

    @Before
    public void setUp() {
        // The model belongs to the application, so the flag set in each test is the one
        // SplashActivity reads.
        model = ((RndApp) RuntimeEnvironment.getApplication()).getModel();
    }

    static Intent nextStarted(ActivityController<SplashActivity> splash) {
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * Advances the main looper by ms, running delayed work that falls due within that span.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstStartFadesInThenOpensMainAndIsDoneAfterTheDelay() {
        model.setFirstStart(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(splash.get().findViewById(R.id.splash_root).getAnimation());
        // Nothing has started after 3 s; after 6 s MainActivity has started and the first start is
        // cleared.
        idle(3000);
        assertNull(nextStarted(splash));
        idle(3000);
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(model.isFirstStart());
    }

    @Test
    public void tapSkipsTheSplashButLeavesTheFirstStart() {
        model.setFirstStart(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().findViewById(R.id.splash_root).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // Even after 6 s of idling following the pause, the flag stays set, so a tap skip does not
        // count as finishing the first start.
        splash.pause();
        idle(6000);
        assertTrue(model.isFirstStart());
    }

    @Test
    public void laterStartGoesStraightToMain() {
        model.setFirstStart(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertNull(splash.get().findViewById(R.id.splash_root).getAnimation());
    }
}
