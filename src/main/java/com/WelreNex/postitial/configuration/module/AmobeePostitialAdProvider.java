/*
 * Loads a postitial ad from the Amobee SDK into a given holder and turns SDK events into framework
 * callbacks. loadAd throttles requests, stores the caller's completion callback, then asks the SDK
 * for an ad. The listener built in the constructor later reports success or failure through that
 * stored callback. Clicking the ad, closing it, or pressing back when back is not overridden each
 * end the session through the close-session callback.
 */
package com.WelreNex.postitial.configuration.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.WelreNex.android.configuration.AdSpec;
import com.WelreNex.android.configuration.DefaultPostitialAdProvider;
import com.WelreNex.android.configuration.LoadedParams;
import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeePostitial;
import com.amobee.adsdk.AmobeePostitialListener;

import java.util.Set;

import llc.ufwa.activities.injecting.InjectableController;
import llc.ufwa.activities.injecting.InjectingDisplay;
import llc.ufwa.collections.IdentityHashSet;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.loader.ResourceLoader;

public class AmobeePostitialAdProvider extends DefaultPostitialAdProvider {
	private AmobeePostitial postitial;
	private Callback<Void, LoadedParams> mOnComplete;
	/**
	 * Five minutes, or 300000 ms; a zero timestamp lets the next request through at once.
	 */
	private final long minimumRequestsFrequency = 1000*60*5; //min between ad requests
	private long lastRequestTimestamp;
	
	public AmobeePostitialAdProvider(Context context,
			Callback<Void, Void> hideCallback,
			Callback<Void, Void> closeSessionCallback,
			Callback<Void, Boolean> lockPortraitCallback,
			Callback<Void, Boolean> lockLandscapeCallback, Handler handler) {
		super(context, hideCallback, closeSessionCallback, lockPortraitCallback,
				lockLandscapeCallback, handler);
		postitial = null;
		mOnComplete = null;
		lastRequestTimestamp = 0;
		
		postitial = new AmobeePostitial(context);
		postitial.setListener(new AmobeePostitialListener() {

			@Override
			public void postitialRecieved(AmobeePostitial ad) {
				// Resetting to zero means the next loadAd is not throttled after a successful ad,
				// while failures keep the timestamp, so retries wait the full interval.
				lastRequestTimestamp = 0; //ad received. let ads flow
				// Reports a loaded ad with a no-op callback.
				mOnComplete.call(new LoadedParams(true, false, new Callback<Void, Void>(){
					@Override
					public Void call(Void val) {
						return null;
					}					
				}));				
			}

			@Override
			public void postitialFailed(AmobeePostitial ad) {
				mOnComplete.call(new LoadedParams(false, false, null));				
			}

			@Override
			public void postitialClicked(AmobeePostitial ad) {
				getCloseSessionCallback().call(null);				
			}

			@Override
			public void postitialOnKey(int keyCode) {
				//if key is back, close session
				if (!isBackOverriden()) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						getCloseSessionCallback().call(null);
					}
				}
			}

			@Override
			public void postitialClosed(AmobeePostitial ad) {
				getCloseSessionCallback().call(null);				
			}			
		});
	}
	
	@Override
	public void loadAd(AdSpec adType, String params,
			ViewGroup holder,
			Callback<Void, LoadedParams> onComplete) {
		long currentTimestamp = System.currentTimeMillis();
		// Example: a request 120000 ms after the last one gives 120000 < 300000, so it fails at
		// once without contacting the SDK.
		if (currentTimestamp - lastRequestTimestamp < minimumRequestsFrequency) { //must wait 
			onComplete.call(new LoadedParams(false, false, null));
		}
		else {
			// The timestamp is recorded before the type check, so an unsupported ad type also
			// starts the wait.
			lastRequestTimestamp = currentTimestamp;
			switch(adType) {			
				case RICH_MEDIA_BANNER:
				case RICH_MEDIA_MED_RECT:
				case RICH_MEDIA_GENERIC:
				case STATIC_BANNER:
				case STATIC_MED_RECT:
				case STATIC_INTERSTITIAL:
				case VIDEO:	
					// The listener reports to this field, so it is set before the request is made;
					// a later load replaces it.
					mOnComplete = onComplete;
					AdManager am = AdManager.getInstance(null);
					String adspace = am.getPostitialAdSpace();
					// A non-empty configured ad space is passed to the SDK; otherwise the request
					// carries no ad space.
					if (adspace != null && adspace.length() > 0) {
						postitial.getPostitial(holder, adspace);
					}
					else {
						postitial.getPostitial(holder);
					}
					
					break;
				default:
					onComplete.call(new LoadedParams(false, false, null));
			}
		}
	}
	
	/**
	 * This and the create methods below each return a new empty identity-based set, so this
	 * provider adds no displays or controllers.
	 */
	@Override
	public Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createDisplayFactories() {
		Set<ResourceLoader<Activity, ? extends InjectingDisplay>> factories = new IdentityHashSet<ResourceLoader<Activity, ? extends InjectingDisplay>>();
		
		return factories;
	}

	@Override
	public Set<InjectableController<?>> createDisplayControllers() {
		Set<InjectableController<?>> controllers = new IdentityHashSet<InjectableController<?>>();

		return controllers;
	}

	@Override
	public Set<InjectableController<?>> createAdViewingControllers() {
		Set<InjectableController<?>> controllers = new IdentityHashSet<InjectableController<?>>();

		return controllers;
	}

	@Override
	public Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createAdViewingDisplayFactories() {
		Set<ResourceLoader<Activity, ? extends InjectingDisplay>> factories = new IdentityHashSet<ResourceLoader<Activity, ? extends InjectingDisplay>>();
		
		return factories;
	}
	


}
