// Stand-in for the Google Mobile Ads SDK: what its full-screen ads share here. Loads and shows
// answer on the main looper with no network, and an ad stays on screen until closeOnScreen plays
// the person closing it. An ad held four hours or more fails to show, inside show().
package com.google.android.gms.ads;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public abstract class FullScreenAd {
    /**
     * What each app has on screen, the last on top; each is told whether it was watched to the
     * end.
     */
    private static final Map<Application, List<Consumer<Boolean>>> onScreen = new WeakHashMap<>();
    private FullScreenContentCallback callback;
    private final long loadTime = SystemClock.elapsedRealtime();

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void showOnScreen(final OnUserEarnedRewardListener rewardListener) {
        if (SystemClock.elapsedRealtime() - loadTime >= 4 * 3600000L) {
            callback.onAdFailedToShowFullScreenContent(new AdError("The ad has expired."));
            return;
        }
        // The same ad can show again here; the SDK fails a reused ad.
        putOnScreen(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean watchedToEnd) {
                if (watchedToEnd && rewardListener != null) {
                    rewardListener.onUserEarnedReward(new RewardItem() {
                    });
                }
                callback.onAdDismissedFullScreenContent();
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                // onAdImpression and onAdClicked are never called here, though the SDK calls them.
                callback.onAdShowedFullScreenContent();
            }
        });
    }

    static void putOnScreen(Consumer<Boolean> close) {
        onScreen().add(close);
    }

    private static List<Consumer<Boolean>> onScreen() {
        Application app = ActivityThread.currentApplication();
        if (!onScreen.containsKey(app)) {
            onScreen.put(app, new ArrayList<Consumer<Boolean>>());
        }
        return onScreen.get(app);
    }

    /**
     * Plays the person closing what is on top of the screen, having watched it to the end or not.
     * Returns false when nothing is showing.
     */
    public static boolean closeOnScreen(boolean watchedToEnd) {
        List<Consumer<Boolean>> shown = onScreen();
        if (shown.isEmpty()) {
            return false;
        }
        shown.remove(shown.size() - 1).accept(watchedToEnd);
        return true;
    }

    /** Answers a load later on the main looper: it fails when the ad unit id is null or empty. */
    protected static void answerLoad(final String adUnitId, final Runnable loaded, final Consumer<LoadAdError> failed) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    failed.accept(new LoadAdError("No ad unit id: " + adUnitId));
                } else {
                    loaded.run();
                }
            }
        });
    }

    protected static <T> void answerLoad(String adUnitId, final T ad, final AdLoadCallback<T> callback) {
        answerLoad(adUnitId, new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(ad);
            }
        }, callback::onAdFailedToLoad);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
