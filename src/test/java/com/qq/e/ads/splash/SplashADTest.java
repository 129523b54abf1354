package com.qq.e.ads.splash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The stand-in splash ad answers "no ad" once, after its constructor has returned. */
@RunWith(RobolectricTestRunner.class)
public class SplashADTest {

    private int noAd;

    @Test
    public void answersNoAdOnceLater() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SplashAD(activity, null, "app", "pos", new SplashADListener() {
            public void onADPresent() {}
            public void onADDismissed() {}
            public void onNoAD(int errorCode) { noAd++; }
        });
        assertEquals(0, noAd);
        ShadowLooper.idleMainLooper();
        assertEquals(1, noAd);
    }
}
