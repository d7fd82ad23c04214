// Stand-in for the ad framework's load result (the host that loads the ad plug-in; not served):
// whether an ad was loaded, a second flag, and a callback the host may run.
package com.WelreNex.android.configuration;

import llc.ufwa.concurrency.Callback;

public class LoadedParams {
    public final boolean loaded;
    public final boolean flag;
    public final Callback<Void, Void> callback;

    public LoadedParams(boolean loaded, boolean flag, Callback<Void, Void> callback) {
        this.loaded = loaded;
        this.flag = flag;
        this.callback = callback;
    }
}
