/*
 * A pair of callbacks: one receives the loaded native ads, the other reports a failure.
 */
package com.ads;

import java.util.ArrayList;

import app.data.NativeAd;

/**
 * Hears the outcome of AppListTask.
 */
public interface AdListener {
    void onAdsLoaded(ArrayList<NativeAd> ads);

    void onAdsFailed();
}
