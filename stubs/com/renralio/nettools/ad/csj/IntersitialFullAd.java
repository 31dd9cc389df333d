// Stand-in for the ad network's interstitial full-screen ad, which cannot be had here: it contacts
// nothing and shows no ad; it only logs which unit was asked for and when it is destroyed.
package com.renralio.nettools.ad.csj;

import android.app.Activity;
import android.util.Log;

public class IntersitialFullAd {

    private static final String TAG = "IntersitialFullAd";

    public IntersitialFullAd(Activity activity) {
    }

    public void loadAd(String adId) {
        Log.i(TAG, "loadAd " + adId);
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
