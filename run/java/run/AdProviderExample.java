// The ad plug-in's example: does the part of the ad framework that loads it, in Robolectric. It
// builds the provider with the framework's callbacks and asks it for an ad twice, printing the
// answers: the stand-in SDK has no fill, and the second request comes inside the five minutes that
// a failed one holds off.
package run;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.WelreNex.android.configuration.AdSpec;
import com.WelreNex.android.configuration.LoadedParams;
import com.WelreNex.postitial.configuration.module.AmobeePostitialAdProvider;

import llc.ufwa.concurrency.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdProviderExample {

    /**
     * Builds a framework callback that prints its name, plus the loaded flag when the value is a
     * LoadedParams; the framework's callbacks return Void, so it returns null.
     */
    private static <P> Callback<Void, P> say(final String what) {
        return new Callback<Void, P>() {
            @Override
            public Void call(P value) {
                System.out.println(what + (value instanceof LoadedParams ? ": loaded=" + ((LoadedParams) value).loaded : ""));
                return null;
            }
        };
    }

    @Test
    public void loadAds() {
        // The host callbacks go in the order hide, close session, lock portrait, lock landscape;
        // the handler posts to the main looper.
        AmobeePostitialAdProvider provider = new AmobeePostitialAdProvider(RuntimeEnvironment.getApplication(),
                say("hide"), say("close session"), say("lock portrait"), say("lock landscape"), new Handler(Looper.getMainLooper()));
        FrameLayout holder = new FrameLayout(RuntimeEnvironment.getApplication());
        provider.loadAd(AdSpec.STATIC_INTERSTITIAL, "", holder, say("first request"));
        // Sent straight after a failed first request, so it falls inside the hold-off and also
        // fails.
        provider.loadAd(AdSpec.STATIC_INTERSTITIAL, "", holder, say("second request, at once"));
    }
}
