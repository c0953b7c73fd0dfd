package com.wellerix.crackscreen.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsCrackViewOffersMenuAndFollowsTheAccelerometer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ShadowSensorManager sensors = shadowOf(CrackView.sensorManager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity activity = controller.start().resume().visible().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof CrackView);
        assertTrue(activity.getActionBar().isShowing());
        assertTrue(sensors.hasListener(activity.crackVicew,
                CrackView.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));

        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
        Menu menu = new PopupMenu(activity, activity.crackVicew).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        String[] titles = {"Clear", "Rate app", "Change background", "Change crack effect", "Send", "Save"};
        int[] ids = {R.id.clear, R.id.rateApp, R.id.changeBackground, R.id.changeEffect, R.id.Send, R.id.Save};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(titles[i], menu.findItem(ids[i]).getTitle().toString());
        }
        // The interstitial requested with the menu shows once it has loaded.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("show")).count());

        controller.pause();
        assertFalse(sensors.hasListener(activity.crackVicew));
    }
}
