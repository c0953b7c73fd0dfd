// Stand-in for the ads SDK, which no registry serves here: no ad server exists, this only lets the app's code run.
package com.google.android.gms.ads;

/** A request for one ad; it carries nothing. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
