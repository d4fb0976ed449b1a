/*
 * Tests the game activity's ad and bridge methods under Robolectric by calling them as Unity
 * would. The results are read from the view tree, from the log tags ZenmedorUnity and UnityPlayer,
 * from toasts, and from FullScreenAd.closeOnScreen, which returns true only when something is on
 * screen. Most tests start from launch, which leaves the app-open ad closed. Ad loads and
 * callbacks are posted to the main looper, so a test idles it before it expects a load to have
 * answered, and idles for four hours to make a held ad expire.
 */
package com.zenmedor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZenmedorUnityTest {
    /** Launches the game and closes the app-open ad shown at launch. */
    private static ZenmedorUnity launch() {
        // The assertion fails the test if the launch did not put the app-open ad on screen; the
        // idle then runs whatever the close left on the main looper.
        ZenmedorUnity game = Robolectric.buildActivity(ZenmedorUnity.class).setup().get();
        assertTrue(FullScreenAd.closeOnScreen(false));
        idle();
        return game;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String message) {
        // Any message under the tag that ends with the text counts, wherever the message starts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZenmedorUnity")) {
            if (item.msg.endsWith(message)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        // Reads the UnitySendMessage calls from what UnityPlayer logs under its tag; each entry
        // keeps the object, method and message, separated by spaces.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                sent.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return sent;
    }

    private static AdView banner(ZenmedorUnity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Assumes that the content view holds the Unity player at index 0 and, at index 1, a
        // container whose first child is the banner.
        return (AdView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    }

    private static void assertAnchors(AdView banner, int... verbs) {
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        // The expected rules are TRUE at each given verb and 0 elsewhere, so an extra anchor fails
        // too; with no verbs, every rule must be 0.
        int[] expected = new int[rules.length];
        for (int verb : verbs) {
            expected[verb] = RelativeLayout.TRUE;
        }
        assertArrayEquals(expected, rules);
    }

    /** Loads, shows and closes an interstitial, which logs the interval in force. */
    private static void showAndCloseInterstitial(ZenmedorUnity game) {
        game.LoadInterstitial();
        // The idle lets the load answer before the show, which would otherwise find nothing
        // loaded.
        idle();
        game.ShowInterstitial();
        assertTrue(FullScreenAd.closeOnScreen(false));
        idle();
    }

    @Test
    public void startShowsUnityPlayerAndBannerBottomCentre() {
        ZenmedorUnity game = launch();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // Portrait because the test manifest sets isPortrait, as MyApplicationTest checks.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertAnchors(banner(game), RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
        // In portrait the banner spans the full width of the content view.
        assertEquals(content.getWidth(), banner(game).getWidth());
        // These are the default intervals, read with no remote config server set: 601 for
        // Timing_bcf_gg and 61 for Timing_bcf_cy.
        assertTrue(logged("Timing_bcf_gg: 601"));
        assertTrue(logged("Timing_bcf_cy: 61"));
    }

    @Test
    public void fetchOnResumeReplacesDefaultInterval() throws Exception {
        File server = File.createTempFile("remoteconfig", ".properties");
        Files.write(server.toPath(), "Timing_bcf_gg=2\n".getBytes());
        // The remote config server is the properties file named by remoteconfig.server; this one
        // sets Timing_bcf_gg to 2.
        System.setProperty("remoteconfig.server", server.getPath());
        try {
            ZenmedorUnity game = launch();
            // True because the fetched values differ from the empty set activated before.
            assertTrue(logged("Config params updated: true"));
            assertTrue(logged("Timing_bcf_gg: 2"));
            showAndCloseInterstitial(game);
            // The 2 s from the server is logged as 2000 ms.
            assertTrue(logged("; Timing_bcf:2000"));
        } finally {
            // Cleared so that later tests read no server.
            System.clearProperty("remoteconfig.server");
            server.delete();
        }
    }

    @Test
    public void bannerMovesHidesAndReshows() {
        ZenmedorUnity game = launch();
        AdView banner = banner(game);
        // Position 4 centres the banner both ways; the same view is moved, not replaced.
        game.ShowBanner(4);
        assertSame(banner, banner(game));
        assertAnchors(banner, RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_HORIZONTAL);
        game.HideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        // ShowNativeAd brings a hidden banner back; with these arguments it anchors the banner
        // bottom-left.
        game.ShowNativeAd(0, 0, 6, 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertAnchors(banner, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT);
        game.ShowBanner(9);
        // Position 9 leaves no anchor at all, so the banner sits at the container's top-left
        // corner.
        assertAnchors(banner);

        // The person clicks the banner and comes back from the ad.
        banner.performClick();
        // The click put the banner's ad on screen; closing it calls onAdClosed at once, with no
        // idle, and the banner is then expected to be hidden.
        assertTrue(FullScreenAd.closeOnScreen(false));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void landscapeBannerTakesFortyPercentOfTheScreen() {
        // Set after the application start has filled Config, so the activity built next locks to
        // landscape.
        Config.isPortrait = false;
        ZenmedorUnity game = Robolectric.buildActivity(ZenmedorUnity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        Point screen = new Point();
        game.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The expected width is 40% of the real screen width, rounded: a screen 1920 px wide gives
        // 768.
        assertEquals(Math.round(screen.x * 0.4f), banner(game).getLayoutParams().width);
    }

    @Test
    public void interstitialLoadsShowsAndWaitsItsInterval() {
        ZenmedorUnity game = launch();
        // Nothing has loaded since launch, so this show puts nothing on screen; the idle then lets
        // a load answer.
        game.ShowInterstitial();
        assertFalse(FullScreenAd.closeOnScreen(false));
        idle();
        game.ShowInterstitial();
        assertTrue(FullScreenAd.closeOnScreen(false));
        idle();
        // The 601 s of Timing_bcf_gg, in milliseconds.
        assertTrue(logged("; Timing_bcf:601000"));

        // The next one is loaded, but the interval has not passed.
        game.ShowInterstitial();
        // The clock has not moved since the close, so 601,000 ms cannot have passed.
        assertTrue(logged("ShowInterstitial it is not time!"));
        assertFalse(FullScreenAd.closeOnScreen(false));
    }

    @Test
    public void interstitialThatFailsToShowIsReplaced() {
        ZenmedorUnity game = launch();
        game.LoadInterstitial();
        // After four hours the loaded interstitial has expired, so the next show fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        game.ShowInterstitial();
        assertFalse(FullScreenAd.closeOnScreen(false));
        // The failed show is expected to start a new load, which this idle answers.
        idle();
        game.ShowInterstitial();
        assertTrue(FullScreenAd.closeOnScreen(false));
    }

    @Test
    public void otherChannelsReadTheirOwnInterval() {
        ZenmedorUnity game = launch();
        // Changed after launch; the next interval read uses Timing_bcf_cy, 61 s, which is logged
        // as 61000.
        Config.channel = "Huawei";
        showAndCloseInterstitial(game);
        assertTrue(logged("; Timing_bcf:61000"));
    }

    @Test
    public void rewardedVideoSendsOneResultPerShow() {
        ZenmedorUnity game = launch();
        game.ShowRewardVideoAd();
        // Watched to the end, so the reward is paid and "1" is sent; the idle loads the next ad
        // for the second show, which is closed early and sends "0".
        assertTrue(FullScreenAd.closeOnScreen(true));
        idle();
        game.ShowRewardVideoAd();
        assertTrue(FullScreenAd.closeOnScreen(false));
        idle();
        assertEquals(Arrays.asList(Config.UnityObject + " " + Config.UnityMethod + " 1",
                Config.UnityObject + " " + Config.UnityMethod + " 0"), sentToUnity());
    }

    @Test
    public void rewardedVideoThatFailsToShowSendsZeroAndReloads() {
        ZenmedorUnity game = launch();
        // The rewarded ad loaded at launch expires; its show fails and sends "0", and the idle
        // answers the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        game.ShowRewardVideoAd();
        idle();
        game.ShowRewardVideoAd();
        // No idle follows this close: the "1" is expected as soon as the ad is closed.
        assertTrue(FullScreenAd.closeOnScreen(true));
        assertEquals(Arrays.asList(Config.UnityObject + " " + Config.UnityMethod + " 0",
                Config.UnityObject + " " + Config.UnityMethod + " 1"), sentToUnity());
    }

    @Test
    public void rewardedVideoNotReadyToastsAndReloads() {
        // Emptied before launch, so the rewarded load at launch fails.
        Config.AD_RewardedVideo_ID = "";
        ZenmedorUnity game = launch();
        game.ShowRewardVideoAd();
        idle();
        assertEquals("AD is not ready!", ShadowToast.getTextOfLatestToast());
        assertFalse(FullScreenAd.closeOnScreen(false));

        // A failed load leaves the way open for the next one.
        Config.AD_RewardedVideo_ID = "zenmedor-rewarded";
        // With the id back, this show finds nothing loaded and is expected to start a load; the
        // second show finds the ad.
        game.ShowRewardVideoAd();
        idle();
        game.ShowRewardVideoAd();
        assertTrue(FullScreenAd.closeOnScreen(true));
        // Only the watched show sent a result; the attempt that was not ready sent nothing.
        assertEquals(1, sentToUnity().size());
    }

    @Test
    public void toastShowsOnlyInDebug() {
        ZenmedorUnity game = launch();
        game.showToast("hello", 0);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // With isDebug false the toast is dropped, so the count stays at the one from "hello".
        Config.isDebug = false;
        game.showToast("quiet", 0);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void priceAndRequestAnswerAsWritten() {
        ZenmedorUnity game = launch();
        // Fixed answers are expected for these inputs: "000" and "111".
        assertEquals("000", game.getPrice("coins"));
        assertEquals("111", game.request("{}"));
    }
}
