/*
 * Robolectric tests that drive MainActivity's CrackView with taps, accelerometer readings and menu
 * items, then check the list of cracks, the state of the crack sound's player, how many ads were
 * shown and the pixels drawn. Every test starts from StartTest.launch, which registers an
 * accelerometer and the real length of each sound. The helpers touch, shake and render feed input
 * to the view and draw it onto a bitmap, and assertCrackAt reads pixels from that bitmap. view.mp
 * holds only the newest crack's player, so assertPlays must run right after the crack it checks.
 */
package com.wellerix.crackscreen.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CrackTest {

    /**
     * Opaque ARGB colours expected inside each effect's crack image; RED is also what a crack
     * shows before any effect is chosen.
     */
    static final int RED = 0xFFD32F2F, BLUE = 0xFF1976D2, GREEN = 0xFF388E3C, PURPLE = 0xFF7B1FA2;

    MainActivity activity;
    CrackView view;

    @Before
    public void launch() {
        activity = StartTest.launch().get();
        view = activity.crackView;
    }

    /** Asserts that the last crack's sound is the given one and plays. */
    void assertPlays(int soundId) {
        // Only the newest crack's player is reachable through view.mp, so earlier sounds cannot be
        // checked here.
        ShadowMediaPlayer player = shadowOf(view.mp);
        assertEquals(DataSource.toDataSource(StartTest.soundUri(soundId)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** Lets every sound play out and asserts that the given players were then released. */
    static void assertReleasedAfterPlaying(MediaPlayer... players) {
        // One second of simulated main-looper time lets each sound reach its completion at the
        // length StartTest.launch registered; a shadow in END has been released.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    boolean touch(int action, int x, int y) {
        // Both times are 0 and there is no meta state; the boolean shows whether the view consumed
        // the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Draws the view onto a canvas large enough for every crack that the tests add. */
    Bitmap render() {
        // Cracks reach x = 3000 in changeEffectSetsImageAndSoundOfLaterCracks, and a 300 radius
        // carries them to 3300; taps at y = 900 reach 1200, so 3400x1400 holds them all.
        Bitmap bitmap = Bitmap.createBitmap(3400, 1400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The crack is the placeholder's disc scaled to 800x800: radius 300 around its centre. */
    static void assertCrackAt(Bitmap screen, int x, int y, int colour) {
        assertEquals(colour, screen.getPixel(x, y));
        assertEquals(colour, screen.getPixel(x - 290, y));
        assertEquals(colour, screen.getPixel(x, y + 290));
        // Transparent 0 just past the radius also means no background was drawn there.
        assertEquals(0, screen.getPixel(x - 310, y));
        assertEquals(0, screen.getPixel(x, y + 310));
    }

    @Test
    public void tapAddsCenteredCrackWithSoundAndEverySixthRequestsAnAd() {
        // ACTION_DOWN is consumed and adds a crack at once; with no effect chosen, the crack plays
        // sound2.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 500, 900));
        assertPlays(R.raw.sound2);
        // Kept because the next crack replaces view.mp, and this player must still be released
        // later.
        MediaPlayer first = view.mp;
        assertTrue(touch(MotionEvent.ACTION_DOWN, 1200, 400));
        // MOVE and UP are not consumed and add no crack, so the count stays at 2.
        assertFalse(touch(MotionEvent.ACTION_MOVE, 1220, 410));
        assertFalse(touch(MotionEvent.ACTION_UP, 1220, 410));
        assertEquals(2, view.mMarker.size());
        Bitmap screen = render();
        assertCrackAt(screen, 500, 900, RED);
        assertCrackAt(screen, 1200, 400, RED);

        // Taps three to five bring the count to five; launch cleared the log, so no ad has been
        // shown yet.
        for (int tap = 3; tap <= 5; tap++) {
            touch(MotionEvent.ACTION_DOWN, 10, 10);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(0, StartTest.adsShown());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The sixth tap's ad appears only after the main looper runs the load callback that the
        // stub InterstitialAd posts from loadAd.
        ShadowLooper.idleMainLooper();
        assertEquals(1, StartTest.adsShown());
        assertReleasedAfterPlaying(first, view.mp);
    }

    void shake(float gs) {
        Sensor accelerometer = CrackView.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float g = SensorManager.GRAVITY_EARTH;
        // The reading goes along z in multiples of gravity, to listeners registered on the
        // accelerometer; StartTest shows CrackView is one while the activity is resumed.
        shadowOf(CrackView.sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, gs * g}).build(), accelerometer);
    }

    @Test
    public void strongShakeAddsCrackInsideTheViewAtMostEvery200Ms() throws InterruptedException {
        // CrackView times shakes by the wall clock, starting when it is created.
        Thread.sleep(200);
        // One g is the reading of a phone lying still, so it adds no crack.
        shake(1);
        assertEquals(0, view.mMarker.size());

        // Between them these two shakes add exactly one crack.
        shake(1.5f);
        shake(2);
        assertEquals(1, view.mMarker.size());
        assertPlays(R.raw.sound2);
        // The crack's centre lies inside the view, so the view's own area shows it.
        Bitmap screen = render();
        // Where the shake places the crack is not fixed, so every fourth pixel of the view's area
        // is scanned for the crack colour.
        boolean shown = false;
        for (int y = 0; y < view.getHeight() && !shown; y += 4) {
            for (int x = 0; x < view.getWidth() && !shown; x += 4) {
                shown = screen.getPixel(x, y) == RED;
            }
        }
        assertTrue(shown);

        // Waiting another 200 ms lets the next strong shake add a crack.
        Thread.sleep(200);
        shake(2);
        assertEquals(2, view.mMarker.size());
        assertReleasedAfterPlaying(view.mp);
    }

    @Test
    public void clearRemovesEveryCrackAndKeepsTheBackground() {
        view.setBackgroundColor(Color.BLACK);
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        shadowOf(activity).clickMenuItem(R.id.clear);
        assertTrue(view.mMarker.isEmpty());
        Bitmap screen = render();
        // The black background does not reach (400,400), so that point lies outside the view, and
        // it reads 0 only because the crack drawn there is gone.
        assertEquals(0, screen.getPixel(400, 400));
        assertEquals(Color.BLACK, screen.getPixel(200, 200));
    }

    @Test
    public void changeEffectSetsImageAndSoundOfLaterCracks() {
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        int[] rows = {R.id.llFirstEffect, R.id.llSecondEffect, R.id.llThirdEffect, R.id.llFourthEffect};
        int[] colours = {RED, BLUE, GREEN, PURPLE};
        int[] sounds = {R.raw.crash1, R.raw.crash2, R.raw.crash3, R.raw.sound2};
        for (int i = 0; i < rows.length; i++) {
            // Runs four times, choosing row i on each pass and checking that a crack added
            // afterwards uses that row's image and sound.
            shadowOf(activity).clickMenuItem(R.id.changeEffect);
            assertTrue(activity.changeEffectDialog.isShowing());
            for (int row : rows) {
                assertEquals(View.VISIBLE, activity.changeEffectDialog.findViewById(row).getVisibility());
            }
            activity.changeEffectDialog.findViewById(rows[i]).performClick();
            assertFalse(activity.changeEffectDialog.isShowing());

            // Cracks land at 1050, 1700, 2350 and 3000; 650 apart keeps discs of radius 300 from
            // overlapping each other and the first crack at 400.
            int x = 400 + 650 * (i + 1);
            touch(MotionEvent.ACTION_DOWN, x, 400);
            // Every effect's crack bitmap is 800x800, which is what assertCrackAt's radii depend
            // on.
            assertEquals(800, view.crackBitmap.getWidth());
            assertEquals(800, view.crackBitmap.getHeight());
            assertPlays(sounds[i]);
            Bitmap screen = render();
            assertCrackAt(screen, x, 400, colours[i]);
            // The crack added before any effect change stays RED, so a new effect reaches only
            // later cracks.
            assertCrackAt(screen, 400, 400, RED);
        }
    }
}
