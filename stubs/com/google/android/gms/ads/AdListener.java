// Stand-in for the ads SDK, which no registry serves here: no ad server exists, this only lets the app's code run.
package com.google.android.gms.ads;

/** Told by InterstitialAd when its ad has loaded. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
