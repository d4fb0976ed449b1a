/*
 * Checks, under Robolectric, how the app starts: the manifest values copied into Config, and the
 * app-open ad shown at launch under a translucent overlay. Each test drives the activity's
 * lifecycle with an ActivityController and plays the person closing the ad through
 * FullScreenAd.closeOnScreen, whose result tells whether anything was on screen. Idling the main
 * looper runs the ad loads and callbacks that are posted there.
 */
package com.zenmedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.FullScreenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void startReadsManifestIntoConfig() {
        // No activity is built here: Robolectric creates the application before each test, and its
        // start alone fills Config.
        assertEquals("Google", Config.channel);
        assertEquals("zenmedor-open", Config.AD_OPEN_ID);
        assertEquals("zenmedor-rewarded", Config.AD_RewardedVideo_ID);
        assertTrue(Config.isDebug);
        assertTrue(Config.isPortrait);
    }

    @Test
    public void openAdShowsAtLaunchUnderAnOverlayThatGoesOnClose() {
        // setup() creates, starts, resumes and shows the activity; the overlay is expected as the
        // last child of the content view, at 60% opacity.
        ActivityController<ZenmedorUnity> controller = Robolectric.buildActivity(ZenmedorUnity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(0.6f, overlay.getAlpha(), 0);

        // True means the app-open ad was on screen; it is closed early, not watched to the end.
        assertTrue(FullScreenAd.closeOnScreen(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, overlay.getParent());
        // Back within 30 s of the close, with the next ad loaded: no second ad.
        controller.pause().stop().restart().resume();
        // Robolectric's clock moves only when the looper is idled for a time, so this return falls
        // at the same instant as the close.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FullScreenAd.closeOnScreen(false));
    }

    @Test
    public void pauseCancelsPendingShow() {
        // The activity is paused before it is ever resumed; the idle then runs the posted load
        // answer, and nothing may come on screen.
        Robolectric.buildActivity(ZenmedorUnity.class).create().start().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FullScreenAd.closeOnScreen(false));
    }

    @Test
    public void openAdThatFailsToShowLeavesNoOverlay() {
        ActivityController<ZenmedorUnity> controller = Robolectric.buildActivity(ZenmedorUnity.class).create().start().pause();
        // The ad held since the pause has expired when the game comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        // The return is restart and start with no resume; four hours is the 14,400,000 ms at which
        // a held ad fails to show.
        controller.stop().restart().start();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Alpha 1 on the top child means the failed show left no 0.6 overlay behind.
        assertEquals(1f, content.getChildAt(content.getChildCount() - 1).getAlpha(), 0);
    }
}
