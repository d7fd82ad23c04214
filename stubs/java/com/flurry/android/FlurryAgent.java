// Stand-in for Flurry's FlurryAgent (an analytics service, not rebuilt; its served versions lack
// onStartSession(Context, String)): sessions are not reported anywhere. Only the members the app
// calls.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
