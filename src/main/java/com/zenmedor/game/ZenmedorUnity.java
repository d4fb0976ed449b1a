/*
 * Hosts the Unity player and drives three AdMob formats for it: a banner overlay, an interstitial
 * held back by a Remote Config cooldown, and a rewarded ad whose result is sent back into Unity.
 * Each public entry point posts its work to the UI thread with runOnUiThread and then calls the
 * matching Impl method, so the ad fields are changed on that thread. Loaded ads are cached in
 * fields. A loading flag for each full-screen format keeps at most one request in flight, and each
 * full-screen ad is dropped and reloaded after it closes or fails.
 */
package com.zenmedor.game;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ZenmedorUnity extends UnityPlayerActivity {
    /**
     * Wall-clock time of the last interstitial dismissal. Because it starts at 0, the first loaded
     * interstitial passes the cooldown check.
     */
    public long lastCloseAdTime = 0;
    private static final String TAG = "ZenmedorUnity";
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private RewardedAd mRewardedAd;
    /**
     * isLoading guards rewarded loads and isLoadInterAd guards interstitial loads. Each is set
     * when a request starts and cleared in both of its load callbacks.
     */
    private boolean isLoading;
    /**
     * Landscape banner width as a fraction of the real display width; a display 2400 px wide gives
     * a 960 px banner.
     */
    private static final float ADWidthRate = 0.4f;
    private boolean isLoadInterAd = false;
    /**
     * Set by the earned-reward listener during a rewarded showing. The closing callbacks send a
     * failure to Unity only when this is still false.
     */
    private boolean hasReward = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.checkScreenOrientation(this);
        Log.i(TAG, "onCreate");
        LoadRewardVideoAd();

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        long cacheExpiration = 60 * 60; // 1 hour in seconds
        // Fetches within this interval are served from the cache, so the fetch made on each
        // onResume reaches the network at most about once an hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpiration).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        Map<String, Object> defaults = new HashMap<>();
        // Defaults are in seconds, since GetTiming_bcf multiplies the value by 1000. They apply
        // until a fetched value is activated.
        defaults.put("Timing_bcf_gg", 601);
        defaults.put("Timing_bcf_cy", 61);
        mFirebaseRemoteConfig.setDefaultsAsync(defaults);
        ShowBanner(7);
    }


    @Override
    protected void onResume() {
        super.onResume();
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Activation makes the fetched values visible to getLong, which GetTiming_bcf reads on
        // each interstitial attempt; this listener only logs them.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            Log.d(TAG, "Timing_bcf_gg: " + mFirebaseRemoteConfig.getLong("Timing_bcf_gg"));
                            Log.d(TAG, "Timing_bcf_cy: " + mFirebaseRemoteConfig.getLong("Timing_bcf_cy"));

                        }
                    }
                });
    }

    /**
     * Uses the _gg key when the manifest channel is exactly Google and the _cy key for any other
     * channel, then converts seconds to milliseconds. With the defaults this gives 601,000 or
     * 61,000 ms. Config.channel must be non-null, because equals is called on it.
     */
    private long GetTiming_bcf() {
        Log.i(TAG, "channel:" + Config.channel);
        long timing_bcf;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (Config.channel.equals("Google")) {
            timing_bcf = mFirebaseRemoteConfig.getLong("Timing_bcf_gg");
        } else {
            timing_bcf = mFirebaseRemoteConfig.getLong("Timing_bcf_cy");
        }
        return timing_bcf * 1000;
    }

    public void ShowBanner(final int bannerPos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowBannerImpl(bannerPos);
            }
        });
    }

    public void ShowBannerImpl(final int bannerPos) {
        Log.i(TAG, "ShowBanner:" + bannerPos + " BannerId:" + Config.AD_BANNER_ID);
        if (null == mAdView) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.banner_layout, null);
            RelativeLayout.LayoutParams fillParentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Lays the inflated layout over the whole Unity content; the AdView is placed inside
            // it by RelativeLayout rules.
            addContentView(layout, fillParentParams);
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(Config.AD_BANNER_ID);

            AdListener listener = new AdListener() {
                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                    if (null != mAdView) {
                        mAdView.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i(TAG, "banner onAdFailedToLoad\uff1a" + loadAdError.toString());
                }

                @Override
                public void onAdImpression() {
                }

                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "banner onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                }
            };
            mAdView.setAdListener(listener);

            // Portrait banners span the full width. Landscape banners take ADWidthRate of the real
            // display size, which includes system decorations.
            if (Config.isPortrait) {
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                setPos(adParams, bannerPos);
                layout.addView(mAdView, adParams);
            } else {
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(point);
                int width = Math.round(point.x * ADWidthRate);
                Log.i(TAG, "width:" + width);
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                setPos(adParams, bannerPos);
                layout.addView(mAdView, adParams);
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdView.getLayoutParams();
            // The fresh params copy only width and height, because addRule adds to existing
            // params. Reusing them would keep the old position rules alongside the new ones.
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(params.width, params.height);
            setPos(adParams, bannerPos);
            mAdView.setLayoutParams(adParams);
        }

    }

    /**
     * Only hides the AdView; the view and its ad remain, and the next ShowBanner makes it visible
     * again.
     */
    public void HideBanner() {
        Log.i(TAG, "HideBanner");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mAdView) {
                    mAdView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void ShowInterstitial() {
        Log.i(TAG, "ShowInterstitial1");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no cached ad, this call shows nothing and only starts a load, so a later
                // call is needed to show the ad.
                if (null != mInterstitialAd) {
                    long curTime = new Date().getTime();
                    // Example: with a 61,000 ms timing, a dismissal at 100,000 ms and a call at
                    // 150,000 ms give 50,000 ms, so the ad is held; a call at 170,000 ms shows it.
                    // Either way the cached ad stays for the next call.
                    if ((curTime - lastCloseAdTime) > GetTiming_bcf()) {
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field first lets LoadInterstitialImpl pass its null
                                // check and fetch the next ad; the cooldown restarts from this
                                // dismissal.
                                mInterstitialAd = null;
                                Log.d(TAG, "The ad was dismissed.");
                                lastCloseAdTime = new Date().getTime();
                                Log.i(TAG, "ShowInterstitial lastCloseAdTime:" + lastCloseAdTime + "; Timing_bcf:" + GetTiming_bcf());
                                LoadInterstitialImpl();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A failed ad is used up too, so it is dropped and replaced.
                                mInterstitialAd = null;
                                Log.d(TAG, "The ad failed to show: " + adError.getMessage());
                                LoadInterstitialImpl();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "The ad was shown.");
                            }
                        });
                        mInterstitialAd.show(ZenmedorUnity.this);
                    } else {
                        Log.i(TAG, "ShowInterstitial it is not time!");
                    }

                } else {
                    LoadInterstitialImpl();
                }
            }
        });
    }

    public void LoadInterstitial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadInterstitialImpl();
            }
        });
    }

    public void LoadInterstitialImpl() {
        Log.i(TAG, "LoadInterstitial\uff1a" + Config.AD_Interstitial_ID);
        // Does nothing while a load is pending or an ad is cached, so repeated calls never stack
        // requests.
        if (!isLoadInterAd && null == mInterstitialAd) {
            isLoadInterAd = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, Config.AD_Interstitial_ID, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            isLoadInterAd = false;
                            Log.i(TAG, "InterstitialAd onAdLoaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.i(TAG, loadAdError.getMessage());
                            mInterstitialAd = null;
                            isLoadInterAd = false;
                        }
                    });
        }
    }

    public void LoadRewardVideoAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadRewardVideoAdImpl();
            }
        });
    }

    public void LoadRewardVideoAdImpl() {
        if (!isLoading && null == mRewardedAd) {
            Log.i(TAG, "LoadRewardVideoAd\uff1a" + Config.AD_RewardedVideo_ID);
            String adUnitId = Config.AD_RewardedVideo_ID;
            isLoading = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.getMessage());
                    mRewardedAd = null;
                    isLoading = false;
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    Log.d(TAG, "RewardedAd onAdLoaded");
                    isLoading = false;
                    mRewardedAd = rewardedAd;
                }
            });
        }

    }

    /**
     * Callers must ensure mRewardedAd is non-null; ShowRewardVideoAd checks this before calling.
     */
    private void ShowRewardView() {
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(TAG, "Ad dismissed fullscreen content.");
                // The reward listener may already have sent a success, so a failure is sent only
                // when it did not. This keeps a showing from being reported as both earned and
                // failed.
                if (!hasReward) {
                    postAdReward(false);
                }
                // By dismissal, mRewardedAd has already been cleared after show returned, so this
                // reload passes its null check.
                LoadRewardVideoAdImpl();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e(TAG, "Ad failed to show fullscreen content.");
                if (!hasReward) {
                    postAdReward(false);
                }
                // A failure can come inside show(), before the ad is cleared below.
                mRewardedAd = null;
                LoadRewardVideoAdImpl();
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad showed fullscreen content.");
            }
        });
        // Reset before show so that an earlier showing's reward cannot suppress this showing's
        // failure report.
        hasReward = false;
        mRewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Log.d(TAG, "The user earned the reward.");
                hasReward = true;
                postAdReward(true);
            }
        });
        // The ad is dropped as soon as show returns, so a second ShowRewardVideoAd during playback
        // finds no ad and starts a load instead.
        mRewardedAd = null;
    }

    public void ShowRewardVideoAd() {
        Log.i(TAG, "ShowRewardVideoAd");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedAd != null) {
                    ShowRewardView();
                } else {
                    // A load begins so that a later call can succeed. Unity receives no reward
                    // message for this call.
                    Toast.makeText(ZenmedorUnity.this, "AD is not ready!", Toast.LENGTH_SHORT).show();
                    LoadRewardVideoAdImpl();
                }
            }
        });
    }

    public void ShowNativeAd(final int adType, final int offsetX, final int offsetY, final int bannerPos) {
        // Shows the banner, using offsetY as the setPos position index.
        ShowBanner(offsetY);
    }

    public String getPrice(String pID) {
        return "000";
    }

    public String request(String jsjson) {
        return "111";
    }

    private void postAdReward(boolean bSucc) {
        // The outcome goes to Unity as the string 1 when the reward was earned and 0 otherwise.
        UnityPlayer.UnitySendMessage(Config.UnityObject, Config.UnityMethod, "" + (bSucc ? 1 : 0));
    }

    public void showToast(final String msg, final int Type) {
        // Type is passed as the toast duration. Nothing is shown unless the manifest debug flag
        // was read as true.
        if (Config.isDebug) {
            Toast.makeText(this, msg, Type).show();
        }
    }

    public void setPos(RelativeLayout.LayoutParams adParams, int bannerPos) {
        // Positions form a 3 by 3 grid where index = row * 3 + column, with rows top, center,
        // bottom and columns left, center, right. For example, 5 is row 1, column 2: the right
        // edge at mid-height. Any other value adds no rule, so RelativeLayout leaves the view at
        // the top left.
        switch (bannerPos) {
            case 0:
                adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 1:
                adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case 2:
                adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 3:
                adParams.addRule(RelativeLayout.CENTER_VERTICAL);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 4:
                adParams.addRule(RelativeLayout.CENTER_VERTICAL);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case 5:
                adParams.addRule(RelativeLayout.CENTER_VERTICAL);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 6:
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 7:
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case 8:
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
    }
}
