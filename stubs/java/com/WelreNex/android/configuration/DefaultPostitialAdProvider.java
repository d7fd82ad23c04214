// Stand-in for the ad framework's base of postitial ad providers (the host that loads the ad
// plug-in; not served). This host does not handle the Back key itself. Only the members the
// plug-in calls and overrides.
package com.WelreNex.android.configuration;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.util.Set;

import llc.ufwa.activities.injecting.InjectableController;
import llc.ufwa.activities.injecting.InjectingDisplay;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.loader.ResourceLoader;

public abstract class DefaultPostitialAdProvider {
    private final Callback<Void, Void> closeSessionCallback;

    public DefaultPostitialAdProvider(Context context, Callback<Void, Void> hideCallback,
                                      Callback<Void, Void> closeSessionCallback,
                                      Callback<Void, Boolean> lockPortraitCallback,
                                      Callback<Void, Boolean> lockLandscapeCallback, Handler handler) {
        this.closeSessionCallback = closeSessionCallback;
    }

    public Callback<Void, Void> getCloseSessionCallback() {
        return closeSessionCallback;
    }

    public boolean isBackOverriden() {
        return false;
    }

    public abstract void loadAd(AdSpec adType, String params, ViewGroup holder, Callback<Void, LoadedParams> onComplete);

    public abstract Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createDisplayFactories();

    public abstract Set<InjectableController<?>> createDisplayControllers();

    public abstract Set<InjectableController<?>> createAdViewingControllers();

    public abstract Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createAdViewingDisplayFactories();
}
