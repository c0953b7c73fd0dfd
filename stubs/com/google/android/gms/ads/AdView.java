// Stand-in for the ads SDK, which no registry serves here: no ad server exists, this only lets the app's code run.
package com.google.android.gms.ads;

/** A banner ad's view; the app only declares a field of this type. */
public final class AdView {
}
