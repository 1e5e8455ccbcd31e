/** Stand-in for Google Mobile Ads' MobileAds: initialize only logs; no ad is served. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "MobileAds initialized for " + applicationCode + " (stand-in: no ad is served)");
    }
}
