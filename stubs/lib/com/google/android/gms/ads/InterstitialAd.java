/*
 * Stand-in for the mobile-ads SDK's InterstitialAd (play-services-ads, not served).
 * No ad service can be reached: no ad is ever loaded, so show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
