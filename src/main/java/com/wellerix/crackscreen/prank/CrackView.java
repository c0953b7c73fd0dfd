/*
 * Draws crack images over the screen, one for each tap and one for each hard shake, and plays a
 * sound with each. Both the touch path and the accelerometer path build a Marker from the current
 * crackBitmap, append it to mMarker and call invalidate. onDraw then paints every Marker in the
 * order added. The constructor stores its SensorManager in a static field, which the hosting
 * activity uses to register this view as an accelerometer listener. setEffectImage and setSoundId
 * affect only cracks made afterwards, since each Marker keeps the bitmap it was built with.
 */
package com.wellerix.crackscreen.prank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CrackView extends View implements SensorEventListener {

    /**
     * Counts taps since the last ad request; the sixth tap resets it to 0, so taps 6, 12, 18 and
     * so on each request an interstitial.
     */
    int click=0;
    private InterstitialAd interstitial;
    MediaPlayer mp;

    // Each player frees its native resources once its sound has played.
    MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    int screenW, screenH;
    /**
     * Grows by one per crack until clearCrash empties it; later entries are drawn over earlier
     * ones.
     */
    List<Marker> mMarker = new ArrayList<Marker>();
    int xPosition;
    int yPosition;

    Context _context;

    Bitmap crackBitmap;
    Paint crackPaint;

    private long lastUpdate;


    private class Marker {
        int x, y;
        Bitmap mBitmap;

        public Marker(int x, int y, Bitmap bitmap) {
            this.x = x;
            this.y = y;
            this.mBitmap = bitmap;
        }
    }

    /**
     * Static, so each new CrackView overwrites it; MainActivity reads it to register and
     * unregister this view.
     */
    public static SensorManager sensorManager;

    int soundId;


    ///////////// Constructor ////////////////////////////////

    public CrackView(Context context) {
        super(context);

        _context = context;

        sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);

        lastUpdate = System.currentTimeMillis();

        crackPaint = new Paint();
        crackPaint.setAntiAlias(true);

        crackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cracked_transparent);
        // Every effect image is forced to 800 by 800 pixels whatever the screen size, with
        // filtering off.
        crackBitmap = Bitmap.createScaledBitmap(crackBitmap, 800, 800, false);
        
        soundId = R.raw.sound2;
    }

    public void displayInterstitial()
    {
            if(interstitial.isLoaded()) {
               interstitial.show();
            }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        screenW = w;
        screenH = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Marker marker: mMarker) {
            canvas.drawBitmap(marker.mBitmap, marker.x, marker.y, crackPaint);
        }

        Log.d("onDraw", "is called");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Only the press adds a crack; the move and up events of the same gesture fall through to
        // return false.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {

            click++;

            if(click > 5)
            {
                /////////////// Google Ad Integration /////////////////////////////////////////////

                interstitial = new InterstitialAd(_context);
                interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        displayInterstitial();
                    }});

                click = 0;
            }

            // Centres the crack on the tap: a tap at (500, 600) with the 800-pixel image gives a
            // corner at (100, 200). Negative corners are allowed and simply draw partly
            // off-screen.
            xPosition = x - crackBitmap.getWidth()/2;
            yPosition = y - crackBitmap.getHeight()/2;

            Marker item = new Marker(xPosition, yPosition, crackBitmap);

            mMarker.add(item);

            // A new player per crack lets sounds overlap; mp keeps only the latest, and
            // releaseWhenDone frees each one.
            mp = MediaPlayer.create(_context, soundId);
            mp.setOnCompletionListener(releaseWhenDone);
            mp.start();

            invalidate();

            return true;
        }

        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // check sensor type
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            getAccelerometer(event);
        }
    }

    private void getAccelerometer(SensorEvent event) {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // Squared magnitude over g squared: about 1 at rest, so the threshold 2 means
        // roughly 1.41 g of total acceleration.
        float accelerationSquared = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        long actualTime = System.currentTimeMillis();
        if (accelerationSquared >= 2)
        {
            // Limits shake cracks to one per 200 ms, so one long shake doesn't add a crack at
            // every sensor event; lastUpdate starts at construction.
            if (actualTime - lastUpdate < 200) {
                return;
            }
            lastUpdate = actualTime;

            Random r = new Random();

            //placing the crack at a random position.

            int centerX = r.nextInt(screenW -10) + 5;
            int centerY = r.nextInt(screenH -10) + 5;

            int left = centerX - crackBitmap.getWidth()/2;
            int top = centerY - crackBitmap.getHeight()/2;

            Marker item = new Marker(left, top, crackBitmap);

            mMarker.add(item);
            invalidate();

            mp = MediaPlayer.create(_context, soundId);
            mp.setOnCompletionListener(releaseWhenDone);
            mp.start();

        }
    }

    public void clearCrash()
    {
        mMarker.clear();
        invalidate();

    }

    public void setEffectImage(int effectImageID)
    {
        // Decoded and scaled the same way as in the constructor; markers already placed keep the
        // old bitmap.
        crackBitmap = BitmapFactory.decodeResource(getResources(), effectImageID);
        crackBitmap = Bitmap.createScaledBitmap(crackBitmap, 800, 800, false);
    }

    public void setSoundId(int id)
    {
        this.soundId = id;
    }

}
