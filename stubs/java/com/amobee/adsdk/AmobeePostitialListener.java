// Stand-in for the Amobee SDK's postitial listener (an ad service, not rebuilt; not served).
package com.amobee.adsdk;

public interface AmobeePostitialListener {
    void postitialRecieved(AmobeePostitial ad);

    void postitialFailed(AmobeePostitial ad);

    void postitialClicked(AmobeePostitial ad);

    void postitialOnKey(int keyCode);

    void postitialClosed(AmobeePostitial ad);
}
