/*
 * Starts MainActivity under Robolectric and checks two things: Monitor is the first screen, with
 * zero readings, and the bottom navigation swaps the fragment in the container. The static helpers
 * start, navigate and text are shared with BrokerTest. start stores the controller in a static
 * field, so later recreate or pause calls act on the activity started last.
 */
package com.wang.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** The app starts on the Monitor screen, and the bottom navigation swaps the screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Overwritten by each start(), so it always refers to the activity started last, even across
     * tests.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        // setup takes the activity through create, start and resume. The idle then runs posted
        // work such as fragment transactions.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void navigate(MainActivity activity, int item) {
        // Idling after the click lets the fragment replacement commit before callers look up the
        // container.
        activity.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnMonitor() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof MonitorFragment);
        // The expected value comes from the app's own formatter, so the clock format is not
        // repeated here.
        assertEquals(MonitorFragment.getTime(new Date()), text(activity, R.id.tv_time));
        assertEquals("0℃", text(activity, R.id.tv_temp));
        assertEquals("0%", text(activity, R.id.tv_RH));
    }

    @Test
    public void bottomNavigationSwapsScreens() {
        MainActivity activity = start();
        navigate(activity, R.id.navigation_mine);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof SettingFragment);
        navigate(activity, R.id.navigation_home);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof MonitorFragment);
        // A rotation shows the restored screen alone.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One fragment means the restored screen was not joined by a second one added during
        // recreate.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }
}
