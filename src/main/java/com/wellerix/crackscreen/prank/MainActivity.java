/*
 * Shows a CrackView as the whole screen and drives it from the options menu and two dialogs. The
 * view gets accelerometer events only between onResume and onPause, through the SensorManager the
 * view stored statically. Menu items clear cracks, open the store page, pick a background from the
 * camera or gallery (returned through onActivityResult), choose an effect, or save or send a PNG
 * of the screen. One shared click listener serves the buttons of both dialogs by view id.
 * attachFile shares the file whose path saveImageInSdCard leaves in savedFilePath.
 */
package com.wellerix.crackscreen.prank;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity  {

	CrackView crackView;

	private AdView adView;

	//// ............. Menu things ...................////

	Dialog dialog,changeEffectDialog;

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	private static int RESULT_LOAD_CAMERA = 2;

	//// ............. Menu things ...................////


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		crackView = new CrackView(this);
		setContentView(crackView);

	}

	SensorManager sensorManager;

	@Override
	protected void onResume() {
		super.onResume();

		// Reads the static field set by CrackView's constructor, which has already run because
		// onCreate precedes onResume.
		sensorManager = CrackView.sensorManager;
		sensorManager.registerListener(crackView,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

	}
	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume so no shake cracks are added while the activity
		// is paused.
		sensorManager.unregisterListener(crackView);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Requested each time the menu is built and shown as soon as it loads.
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);


		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

				interstitial.show();
			}});

		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// An ad is requested for every item, but only the rateApp, Send and Save cases attach a
		// listener that shows it.
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		switch (item.getItemId()) {

		case R.id.clear:
			crackView.clearCrash();
			return true;

		case R.id.rateApp:

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

					interstitial.show();
				}});

			// If no app handles the market: link, the exception is caught and a toast is shown
			// instead.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent gotoMarket = new Intent(Intent.ACTION_VIEW,uri);
			try
			{
				startActivity(gotoMarket);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, getResources().getString(R.string.palynotinstalled),Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.changeBackground:
			changeBackGroundDialog();
			return true;

		case R.id.changeEffect:
			dialogChangeEffect();
			return true;

		case R.id.Send:

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

					interstitial.show();
				}});

			attachFile();

			return true;

		case R.id.Save:

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

					interstitial.show();
				}});

			// false keeps the success toast; the Send path passes true.
			saveImageInSdCard(false);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Serves both dialogs; dialog and changeEffectDialog are set before their buttons can be
	 * clicked, since the buttons exist only inside those dialogs. Each effect button sets an image
	 * and a sound together, and the pairing chosen at CrackView construction (cracked_transparent
	 * with sound2) is not one of the four offered.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ibSelectCamera:

				Intent cameraIntent = new Intent (android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, RESULT_LOAD_CAMERA);
				dialog.dismiss();
				break;

			case R.id.ibSelectGallery:

				dialog.dismiss();

				Intent intentGallery = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intentGallery, RESULT_LOAD_IMAGE);

				break;

			case R.id.llFirstEffect:

				changeEffectDialog.dismiss();
				crackView.setEffectImage(R.drawable.cracked_transparent);
				crackView.setSoundId(R.raw.crash1);
				
				break;

			case R.id.llSecondEffect:

				changeEffectDialog.dismiss();
				crackView.setEffectImage(R.drawable.crack_transparent2);
				crackView.setSoundId(R.raw.crash2);

				break;

			case R.id.llThirdEffect:

				changeEffectDialog.dismiss();
				crackView.setEffectImage(R.drawable.crack_transparent3);
				crackView.setSoundId(R.raw.crash3);
				
				break;

			case R.id.llFourthEffect:

				changeEffectDialog.dismiss();
				crackView.setEffectImage(R.drawable.crack_transparent4);
				crackView.setSoundId(R.raw.sound2);

				break;
			}
		}
	};


	public void changeBackGroundDialog() {

		dialog = new Dialog(MainActivity.this, R.style.Theme_Dialog);
		dialog.setContentView(R.layout.dialog_bg_changing);

		ImageButton ibCamera = (ImageButton) dialog.findViewById(R.id.ibSelectCamera);
		ImageButton ibGallery = (ImageButton) dialog.findViewById(R.id.ibSelectGallery);

		ibCamera.setOnClickListener(onClick);
		ibGallery.setOnClickListener(onClick);


		dialog.show();
	}

	/**
	 * The suppression covers the BitmapDrawable(Bitmap) constructor and setBackgroundDrawable used
	 * below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RESULT_LOAD_IMAGE) {

			if (resultCode == Activity.RESULT_OK && data != null) {

				Uri selectedImage = data.getData();

				try {
					// Decoded at reduced resolution through decodeUri to limit memory; an
					// unreadable image only prints a stack trace and leaves the background
					// unchanged.
					Bitmap bitmap = decodeUri(MainActivity.this, selectedImage, 320);
					Drawable d = new BitmapDrawable(bitmap);
					crackView.setBackgroundDrawable(d);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		else if (requestCode == RESULT_LOAD_CAMERA) {

			if (resultCode == Activity.RESULT_OK && data != null) {

				// Without an output location the camera app returns a small thumbnail bitmap in
				// the data extra, so this background is low resolution.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");

				Drawable d =  new BitmapDrawable(bitmap);

				crackView.setBackgroundDrawable(d);

			}
		}
	}

	public boolean saveImageInSdCard(boolean forSharing)
	{
	        // Sized to the view, which must already be laid out with non-zero width and height for
	        // createBitmap to succeed.
	        Bitmap bitmap = Bitmap.createBitmap(crackView.getWidth(),crackView.getHeight(), Bitmap.Config.ARGB_8888); 
	        Canvas canvas = new Canvas(bitmap); 

	        Drawable bgDrawable = crackView.getBackground();
	        
	        // The white fill gives the PNG an opaque base when no background was chosen;
	        // crackView.draw then paints the view's background and all markers on top.
	        if (bgDrawable!=null) 
	            bgDrawable.draw(canvas);
	        else 
	            canvas.drawColor(Color.WHITE);

	        crackView.draw(canvas);

	        //save the file 
	        File directory =  new File(Environment.getExternalStorageDirectory() + File.separator + "CrackScreen");
	        
	        if(!directory.exists())
	        {
	        	directory.mkdir();
	        }

	        // A millisecond timestamp in the name makes each save a new file rather than
	        // overwriting the previous one.
	        savedFilePath = directory.getAbsolutePath() + File.separator  +"image "+ System.currentTimeMillis() + ".png";

	        File file = new File(savedFilePath);

	        Log.d("our file path is", file.getAbsolutePath());

	        try {
	            FileOutputStream output = new FileOutputStream(file);
	            // PNG is lossless, so the quality value 90 has no effect.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
	            
	            // A save made for sharing is silent, so no toast.
	            if(forSharing == false)
	            {
	            	Toast.makeText(getApplicationContext(), "Image saved successfully in CrackScreen directory ", Toast.LENGTH_LONG).show();
	            }
	            
	            try {
					output.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
	            
	            
	        }
	        
	        catch (FileNotFoundException e) {
	            e.printStackTrace();
	            Toast.makeText(getApplicationContext(), "Image could not be saved", Toast.LENGTH_LONG).show();
	            // Only a file that cannot be opened returns false; attachFile relies on this to
	            // skip sharing.
	            return false;
	        } 
	        return true;
	}

	/**
	 * Written by each saveImageInSdCard call and read by attachFile right after.
	 */
	String savedFilePath;

	public void attachFile()
	{
		// Saving first sets savedFilePath to the new image before it is shared; an image that could
		// not be written is not shared.
		if (!saveImageInSdCard(true))
			return;

		Log.d("Saved Path is", savedFilePath);

		// A file: URI to the image just saved is passed as the attachment.
		Uri screenshotUri = Uri.fromFile(new File(savedFilePath));
	    
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("image/png");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);

	    startActivity(Intent.createChooser(sharingIntent, "Send Cracked Image To:"));
	}

	public void dialogChangeEffect() {

		changeEffectDialog = new Dialog(MainActivity.this, R.style.Theme_Dialog);
		changeEffectDialog.setContentView(R.layout.change_effect_dialog_layout);

		LinearLayout llFirstEffect = (LinearLayout) changeEffectDialog.findViewById(R.id.llFirstEffect);
		LinearLayout llSecondEffect = (LinearLayout) changeEffectDialog.findViewById(R.id.llSecondEffect);
		LinearLayout llThirdEffect = (LinearLayout) changeEffectDialog.findViewById(R.id.llThirdEffect);
		LinearLayout llFourthEffect = (LinearLayout) changeEffectDialog.findViewById(R.id.llFourthEffect);

		llFirstEffect.setOnClickListener(onClick);
		llSecondEffect.setOnClickListener(onClick);
		llThirdEffect.setOnClickListener(onClick);
		llFourthEffect.setOnClickListener(onClick);

		changeEffectDialog.show();
	}


	/**
	 * Decodes in two passes. The first reads only the dimensions, then picks the largest
	 * power-of-two sample size that keeps both sides at least requiredSize; the stream is reopened
	 * because the first pass consumed it. For a 4000 by 3000 image and 320, halving gives 2000 by
	 * 1500, 1000 by 750, then 500 by 375 with scale 8, and stops because the next width, 250, is
	 * below 320. Any side under 640 keeps scale 1.
	 */
	public static Bitmap decodeUri(Context c, Uri uri, final int requiredSize) throws IOException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream input = c.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(input, null, options);
		input.close();

		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;

		while (true) {
			// The smaller side decides: a 2000 by 700 image halves once to 1000 by 350 and stops,
			// since 175 would fall below 320.
			if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;

		input = c.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options2);
		input.close();
		return bitmap;
	}
}
