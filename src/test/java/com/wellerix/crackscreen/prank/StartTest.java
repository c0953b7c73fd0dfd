/*
 * Test helpers shared by the other test classes, plus one test of what a normal start shows.
 * launch creates MainActivity, adds an accelerometer to CrackView's static sensor manager before
 * the activity starts and resumes, and registers each packaged sound's true length with
 * ShadowMediaPlayer so playback completes on time. It then idles the main looper and clears the
 * log, so adsShown counts only the ads that are shown afterwards.
 */
package com.wellerix.crackscreen.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Launches MainActivity as the phone does, on a phone that has an accelerometer and plays the
     * packaged sounds for their real length.
     */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The accelerometer is added before start and resume, so the sensor exists when the view
        // asks for it.
        shadowOf(CrackView.sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (int id : new int[] {R.raw.crash1, R.raw.crash2, R.raw.crash3, R.raw.sound2}) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(controller.get().getResources().openRawResource(id)))) {
                // Length in ms is frames divided by frame rate, times 1000; for example, 22050
                // frames at 44100 Hz give 500 ms.
                int ms = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
                // The MediaInfo arguments are the duration and a preparation delay of 0.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(soundUri(id)), new ShadowMediaPlayer.MediaInfo(ms, 0));
            } catch (IOException | UnsupportedAudioFileException e) {
                // A sound the Java audio library cannot read fails setup instead of playing for an
                // unknown length.
                throw new AssertionError(e);
            }
        }
        controller.start().resume().visible();
        // Idling runs the tasks posted during start, and clearing the log afterwards makes
        // adsShown start from zero.
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
        return controller;
    }

    static String soundUri(int id) {
        // Built from the package name and numeric resource id, matching the data source recorded
        // for the crack player.
        return "android.resource://com.wellerix.crackscreen.prank/" + id;
    }

    static long adsShown() {
        // Counts "Ads" log entries that begin with "show", which the InterstitialAd stub logs from
        // show().
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("show")).count();
    }

    @Test
    public void startShowsCrackViewOffersMenuAndFollowsTheAccelerometer() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof CrackView);
        assertTrue(activity.getActionBar().isShowing());
        Sensor accelerometer = CrackView.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        assertTrue(shadowOf(CrackView.sensorManager).hasListener(activity.crackView, accelerometer));

        // PopupMenu is used only to get an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.crackView).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        String[] titles = {"Clear", "Rate app", "Change background", "Change crack effect", "Send", "Save"};
        int[] ids = {R.id.clear, R.id.rateApp, R.id.changeBackground, R.id.changeEffect, R.id.Send, R.id.Save};
        // The menu has exactly the six items listed, each found by its id with the matching title.
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(titles[i], menu.findItem(ids[i]).getTitle().toString());
        }
        // The interstitial requested with the menu shows once it has loaded.
        assertEquals(0, adsShown());
        ShadowLooper.idleMainLooper();
        assertEquals(1, adsShown());

        controller.pause();
        // Pausing removes the view from every sensor, not only the accelerometer.
        assertFalse(shadowOf(CrackView.sensorManager).hasListener(activity.crackView));
    }
}
