/*
 * Robolectric tests for the rate, change-background, save and send menu items, and for
 * MainActivity.decodeUri's downscaling. Each test clicks a menu item through ShadowActivity, then
 * checks the intent started, results fed back through receiveResult, the latest toast, the view's
 * background or the written file. imageFile writes a blank PNG of a given size to the cache folder
 * and returns its file URI, which the tests hand back as a gallery pick or pass to decodeUri
 * directly. savedFilePath, read after save and send, holds where the activity wrote its image.
 */
package com.wellerix.crackscreen.prank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    MainActivity activity;
    CrackView view;
    ShadowActivity shadow;

    @Before
    public void launch() {
        activity = StartTest.launch().get();
        view = activity.crackView;
        shadow = shadowOf(activity);
    }

    @Test
    public void rateOpensTheStoreOrSaysNoStoreIsThere() {
        shadow.clickMenuItem(R.id.rateApp);
        // With activity checks off, Robolectric records the started intent even though no store
        // app exists.
        Intent market = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.wellerix.crackscreen.prank"), market.getData());

        // From now on starting an intent that no activity resolves throws, so the second click
        // takes the path that shows the not-installed toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadow.clickMenuItem(R.id.rateApp);
        assertEquals(activity.getString(R.string.palynotinstalled), ShadowToast.getTextOfLatestToast());
    }

    Uri imageFile(int width, int height) throws Exception {
        // The size in the name keeps images of different sizes from overwriting each other.
        File file = new File(activity.getCacheDir(), "picked " + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; RGB_565 gives an opaque image.
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void changeBackgroundTakesCameraPhotoOrGalleryImage() throws Exception {
        shadow.clickMenuItem(R.id.changeBackground);
        assertTrue(activity.dialog.isShowing());
        activity.dialog.findViewById(R.id.ibSelectCamera).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera returns its photo in the "data" extra, and assertSame shows that very bitmap
        // becomes the background without being copied.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) view.getBackground()).getBitmap());

        shadow.clickMenuItem(R.id.changeBackground);
        activity.dialog.findViewById(R.id.ibSelectGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        Drawable before = view.getBackground();
        // A cancelled pick and an OK result with no intent both leave the background as it was.
        shadow.receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, null);
        assertSame(before, view.getBackground());

        // 2600x1300 halves twice, to 650x325, as a third halving would go below 320.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(imageFile(2600, 1300)));
        Bitmap picked = ((BitmapDrawable) view.getBackground()).getBitmap();
        assertEquals(650, picked.getWidth());
        assertEquals(325, picked.getHeight());
    }

    @Test
    public void decodeUriHalvesOnlyWhileBothSidesStayAtLeastTheRequiredSize() throws Exception {
        // Halving 639 would give 319, below 320, so nothing is halved; 640 halves once to exactly
        // 320, and a second halving, to 160, is refused.
        Bitmap kept = MainActivity.decodeUri(activity, imageFile(2000, 639), 320);
        assertEquals(2000, kept.getWidth());
        assertEquals(639, kept.getHeight());
        Bitmap halved = MainActivity.decodeUri(activity, imageFile(2000, 640), 320);
        assertEquals(1000, halved.getWidth());
        assertEquals(320, halved.getHeight());
    }

    @Test
    public void saveWritesViewWithCracksOnWhiteAsPng() throws Exception {
        // A tap at the corner centres a crack at (0,0), so (10,10) falls inside it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadow.clickMenuItem(R.id.Save);

        File file = new File(activity.savedFilePath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "CrackScreen"), file.getParentFile());
        // The message argument shows the actual name when the pattern fails.
        assertTrue(file.getName(), file.getName().matches("image \\d+\\.png"));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(file)) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(view.getWidth(), saved.getWidth());
        assertEquals(view.getHeight(), saved.getHeight());
        // The crack shows at (10,10), while the far corner, which no crack reaches and which has
        // no background, is saved as white.
        assertEquals(CrackTest.RED, saved.getPixel(10, 10));
        assertEquals(Color.WHITE, saved.getPixel(view.getWidth() - 1, view.getHeight() - 1));
        // The expected text ends in a space, so it must match exactly.
        assertEquals("Image saved successfully in CrackScreen directory ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendSavesSilentlyAndSharesThePng() {
        shadow.clickMenuItem(R.id.Send);
        // A successful save during send shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        File file = new File(activity.savedFilePath);
        assertTrue(file.isFile());
        // The shared stream is the file URI of the image the send just wrote.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendSaysSoAndSharesNothingWhenTheImageCannotBeWritten() throws Exception {
        // A file where the folder belongs keeps the image from being written.
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "CrackScreen")).close();
        shadow.clickMenuItem(R.id.Send);
        // No chooser is started when saving fails.
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
    }
}
