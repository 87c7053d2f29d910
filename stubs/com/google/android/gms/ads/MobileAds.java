// Stand-in for Google Mobile Ads: no ads network here; initialisation only logs. Not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAds-stub";

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.d(TAG, "initialize (stand-in, ads always answer no fill)");
    }

    public static void setAppVolume(float volume) {
        Log.d(TAG, "setAppVolume " + volume);
    }
}
