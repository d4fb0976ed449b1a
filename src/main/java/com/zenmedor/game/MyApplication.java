/*
 * Shows an app-open ad when the app comes to the foreground, after copying manifest meta-data into
 * Config at process start. The application receives its own activity lifecycle callbacks and
 * counts started activities. When that count rises to one, the inner manager is asked to show an
 * ad once; pausing the ZenmedorUnity activity withdraws that request. loadAd, showAd and the ad
 * callbacks share the manager's flags: a load that finishes within five seconds calls showAd, and
 * showAd starts a load when no fresh ad is cached.
 */
package com.zenmedor.game;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Date;

public class MyApplication extends Application implements android.app.Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ZenmedorUnity";
    private AppOpenAdManager appOpenAdManager;
    /**
     * Started minus stopped activities. It equals 1 only on the change from none started to one,
     * such as a cold start or a return from the background, and that is when an ad is requested.
     */
    int activityCount = 0;
    private class AppOpenAdManager {
        private static final String LOG_TAG = "ZenmedorUnity";
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;
        /**
         * loadTime marks when the cached ad arrived, for the four-hour freshness check.
         * loadStartTime marks when the request went out, to measure latency. lastCloseTime marks
         * the last dismissal, for the 30-second gap in showAd.
         */
        private long loadTime = 0;
        private long loadStartTime = 0;
        private long lastCloseTime = 0;
        /**
         * Set by showAdOnce and cleared by cancelShowAd or when a show begins. While it is false,
         * a load that completes only caches the ad.
         */
        private boolean needShow = false;
        private View backgroundView;
        public AppOpenAdManager() {
        }

        private void loadAd(final Activity activity) {
            // A call made while a request is pending returns here, so at most one load is in
            // flight; both load callbacks clear the flag.
            if (isLoadingAd) {
                return;
            }
            loadStartTime = new Date().getTime();
            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(activity, Config.AD_OPEN_ID, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            loadTime = (new Date()).getTime();
                            Log.d(LOG_TAG, "OpenAd onAdLoaded." + ( loadTime - loadStartTime));
                            // Only show right away if the ad arrived quickly
                            if( loadTime - loadStartTime < 5000) {
                                // Example: a request at 10,000 ms that arrives at 13,200 ms took
                                // 3,200 ms, so showAd runs. An arrival at 16,000 ms would not
                                // show, and the ad would stay cached for the next start.
                                showAd(activity);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoadingAd = false;
                            Log.d(LOG_TAG, "OpenAd onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    });
        }

        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            // Example: with numHours 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago
            // passes and one loaded 5 hours ago fails.
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        private boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        private void showAdOnce(final Activity activity) {
            needShow = true;
            showAd(activity);
        }

        /**
         * The checks run in order: a pending request, at least 30 s since the last dismissal, no
         * ad on screen, then a fresh cached ad. Only the last check starts a load when it fails.
         * The early returns leave needShow set, so a quick load can still show the ad.
         */
        private void showAd(final Activity activity) {
            if( !needShow) {
                Log.i(TAG, "needShow:" + needShow);
                return;
            }
            long curTime = (new Date()).getTime();
            // Example: a dismissal at 100,000 ms and a return at 120,000 ms give 20,000 ms, which
            // is under 30,000, so nothing is shown.
            if( curTime - lastCloseTime < 30*1000 ) {
                Log.d(LOG_TAG, "app open time < 30s.");
                return;
            }
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            if (!isAdAvailable()) {
                loadAd(activity);
                return;
            }
            Log.d(LOG_TAG, "Will show ad.");
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    appOpenAd = null;
                    isShowingAd = false;
                    if( backgroundView != null) {
                        ((ViewGroup)backgroundView.getParent()).removeView(backgroundView);
                        backgroundView = null;
                    }
                    Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                    lastCloseTime = (new Date()).getTime();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Unlike dismissal, a failure leaves lastCloseTime unchanged, so the 30 s gap
                    // does not hold back the next attempt.
                    appOpenAd = null;
                    isShowingAd = false;
                    if( backgroundView != null) {
                        ((ViewGroup)backgroundView.getParent()).removeView(backgroundView);
                        backgroundView = null;
                    }
                    Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                }
            });
            // Flags and the overlay are set before show() so callbacks fired during show see a
            // consistent state.
            isShowingAd = true;
            needShow = false;
            // Translucent white overlay behind the open ad
            backgroundView = new View(activity);
            backgroundView.setBackgroundColor(Color.WHITE);
            backgroundView.setAlpha(0.6f);
            activity.addContentView(backgroundView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            appOpenAd.show(activity);
        }

        public void cancelShowAd() {
            needShow = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        parseBuildConfig();
        // From Android P, WebView data directories cannot be shared between processes. Each
        // secondary process of the app therefore gets a suffix named after that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        Log.i(TAG, "onCreate");
        registerActivityLifecycleCallbacks(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        this.appOpenAdManager = new AppOpenAdManager();
    }

    private void parseBuildConfig() {
        try {
            // Each value comes from a manifest meta-data entry. If any read throws, for example
            // when the application has no meta-data, the exception is logged and the fields after
            // the failing read keep their previous values.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Config.channel = appInfo.metaData.getString("channel");
            Config.appid = appInfo.metaData.getString("AD_APPID");
            Config.appKey = appInfo.metaData.getString("AD_KEY");
            Config.AD_OPEN_ID = appInfo.metaData.getString("AD_OPENID");
            Config.AD_BANNER_ID = appInfo.metaData.getString("AD_BANNERID");
            Config.AD_Interstitial_ID = appInfo.metaData.getString("AD_INSERTID");
            Config.AD_RewardedVideo_ID = appInfo.metaData.getString("AD_VIDEOID");
            Config.isDebug = appInfo.metaData.getBoolean("AD_DEGUG");
            Config.isPortrait = appInfo.metaData.getBoolean("screenOrientation");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        if( activityCount == 1) {
            this.appOpenAdManager.showAdOnce(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if( activity instanceof ZenmedorUnity) {
            this.appOpenAdManager.cancelShowAd();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pairs with the increment in onActivityStarted, so the count returns to zero only once
        // every started activity has stopped.
        activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
