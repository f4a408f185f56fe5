package com.startapp.sdk.adsbase;

import android.app.Activity;

/**
 * Stand-in for the ad SDK, which no package registry here serves: the one call the app makes. It
 * shows no ad, and the back press goes on as usual.
 */
public class StartAppAd {

    public static void onBackPressed(Activity activity) {
    }
}
