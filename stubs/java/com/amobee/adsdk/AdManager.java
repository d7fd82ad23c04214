// Stand-in for the Amobee SDK's AdManager (an ad service, not rebuilt; not served): no ad space is
// set up for postitials, so requests go out as the SDK's default one. Only the members the plug-in
// calls.
package com.amobee.adsdk;

import android.content.Context;

public class AdManager {
    private static AdManager instance;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public String getPostitialAdSpace() {
        return null;
    }
}
