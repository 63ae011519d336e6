/*
 * Each new handler replaces the one shared interstitial with a fresh one for the given activity
 * and starts loading it; requestNewInterstitial reloads that shared instance and throws
 * NullPointerException if no handler has been made yet.
 */
package com.lt.laserwindmetersimulator;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialHandler {

    public static InterstitialAd mInterstitialAd;

    public InterstitialHandler(Activity activity) {
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
    }

    public static void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
