// Stand-in for the ad framework's ad types (the host that loads the ad plug-in; not served).
package com.WelreNex.android.configuration;

public enum AdSpec {
    RICH_MEDIA_BANNER, RICH_MEDIA_MED_RECT, RICH_MEDIA_GENERIC, STATIC_BANNER, STATIC_MED_RECT, STATIC_INTERSTITIAL, VIDEO
}
