/*
 * Tests the ad provider the way its host runs it. provider() wires the four host callbacks so that
 * each records its name in hostCalls, and load() keeps the LoadedParams handed to its callback.
 * The first test checks that a second request after an unfilled one also reports not loaded and
 * adds nothing to the holder, even with setFill(true) in between. The second test checks that with
 * fill, two requests in a row both load. It then checks that two clicks and the Menu and Back keys
 * end in exactly three close-session calls and no other host call.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.WelreNex.android.configuration.AdSpec;
import com.WelreNex.android.configuration.LoadedParams;
import com.WelreNex.postitial.configuration.module.AmobeePostitialAdProvider;
import com.amobee.adsdk.AmobeePostitial;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.concurrency.Callback;

import org.junit.Test;

/** The ad plug-in, run as the framework that loads it runs it. */
public class AdProviderTest extends AppTest {
    private final List<String> hostCalls = new ArrayList<String>();

    private <P> Callback<Void, P> record(final String name) {
        return new Callback<Void, P>() {
            @Override
            public Void call(P value) {
                hostCalls.add(name);
                return null;
            }
        };
    }

    private AmobeePostitialAdProvider provider() {
        return new AmobeePostitialAdProvider(app, record("hide"), record("close session"), record("lock portrait"),
                record("lock landscape"), new Handler(Looper.getMainLooper()));
    }

    private static LoadedParams load(AmobeePostitialAdProvider provider, FrameLayout holder) {
        // An array lets the anonymous callback store the answer. load works only when loadAd calls
        // back before returning; otherwise it returns null and the test fails on .loaded.
        final LoadedParams[] answer = new LoadedParams[1];
        provider.loadAd(AdSpec.STATIC_INTERSTITIAL, "", holder, new Callback<Void, LoadedParams>() {
            @Override
            public Void call(LoadedParams params) {
                answer[0] = params;
                return null;
            }
        });
        return answer[0];
    }

    @Test
    public void aFailedRequestHoldsOffTheNextOneWithoutAskingTheSdk() {
        AmobeePostitialAdProvider provider = provider();
        FrameLayout holder = new FrameLayout(app);
        assertFalse(load(provider, holder).loaded);
        // Fill is turned on only after the failed request, so a second not-loaded answer comes
        // from the hold-off, not from the SDK.
        AmobeePostitial.setFill(true);
        assertFalse(load(provider, holder).loaded);
        // Neither request added a view to the holder.
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void aFillLetsTheNextRequestThroughAndTheUsersActionsEndTheSession() {
        AmobeePostitial.setFill(true);
        AmobeePostitialAdProvider provider = provider();
        FrameLayout holder = new FrameLayout(app);
        assertTrue(load(provider, holder).loaded);
        // The second request gets a new holder, yet the first holder ends with two children, so
        // both ads are added to the first holder passed.
        assertTrue(load(provider, new FrameLayout(app)).loaded);
        assertEquals(2, holder.getChildCount());

        holder.getChildAt(0).performClick();
        holder.getChildAt(1).performClick();
        holder.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        holder.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Four user actions give three calls, so one of them ends no session. No hide or
        // orientation-lock callback runs.
        assertEquals(List.of("close session", "close session", "close session"), hostCalls);
    }
}
