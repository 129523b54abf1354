/*
 * Robolectric tests that seed the prefs a returning reader would have, launch the splash screen
 * through Host and check that the app still reaches MainActivity, with or without a splash ad
 * view. Other test classes call the static laterStart to build the same returning state before
 * their own launch.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.tools.AppPrefs;
import com.android.tools.DisplayUtils;
import com.android.tools.RemoteConfig;
import com.android.tools.SplashAdView;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.xunkanxiaoshuo.mfxssc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A later start asks for a splash ad (own, then GDT), gets none and opens the shelf; on the
 * review channel (manifest UMENG_CHANNEL "standalone") it asks for none.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    /**
     * What a previous run left in the prefs: a gender, the first launch and the shelf's help over,
     * and the online parameters it was served (extra keys added to the stand-in's HOST_URL).
     */
    static void laterStart(String extraParams) {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.setUserGender(app, 1);
        DisplayUtils.markNotFirstLaunch(app);
        AppPrefs.markMainHelpShown(app);
        // extraParams is pasted after the HOST_URL pair inside the same JSON object, so it must be
        // empty or start with a comma: ",\"ADS_SPLASH\":1" yields
        // {"HOST_URL":"<base>","ADS_SPLASH":1}.
        AppPrefs.setOnlineParamsData(app, "{\"HOST_URL\":\"" + StandIn.base() + "\"" + extraParams + "}");
        // A new process has read no parameters yet (Robolectric keeps statics from test to test).
        RemoteConfig.config = null;
    }

    private static SplashAdView splashAd(Activity splash) {
        ViewGroup root = (ViewGroup) splash.findViewById(R.id.root_view);
        // Only the direct children of root_view are searched, and the first SplashAdView wins; a
        // null result is what the review-channel test expects.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SplashAdView) {
                return (SplashAdView) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void noSplashAdThenShelf() {
        laterStart(",\"ADS_SPLASH\":1,\"ADS_NATIVE_SPLASH_SELF\":10");
        Activity splash = Host.launch();
        SplashAdView ad = splashAd(splash);
        // The ad view must already be attached before the shelf opens.
        assertNotNull(ad);
        assertTrue(Host.follow(10000) instanceof MainActivity);
        // After the switch the ad view stays attached but hidden, and the splash activity is
        // finishing rather than left under the shelf.
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void reviewChannelAsksForNoSplashAd() {
        // ADS_REVIEW_CHANNEL is a comma-separated list that includes "standalone", so no ad view
        // is added, yet the shelf still opens.
        laterStart(",\"ADS_SPLASH\":1,\"ADS_NATIVE_SPLASH_SELF\":10,\"ADS_REVIEW_CHANNEL\":\"standalone,other\"");
        Activity splash = Host.launch();
        assertNull(splashAd(splash));
        assertTrue(Host.follow(10000) instanceof MainActivity);
    }
}
