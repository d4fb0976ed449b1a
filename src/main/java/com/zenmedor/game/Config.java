package com.zenmedor.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Values that MyApplication reads from the manifest meta-data, and the Unity receiver of the
 * rewarded result.
 */
public class Config {
    /**
     * Plain mutable statics: tests assign channel, isDebug, isPortrait and AD_RewardedVideo_ID
     * directly, and each change holds for every later reader in the process.
     */
    public static String channel;
    public static String appid;
    public static String appKey;
    public static String AD_OPEN_ID;
    public static String AD_BANNER_ID;
    public static String AD_Interstitial_ID;
    public static String AD_RewardedVideo_ID;
    public static boolean isDebug;
    public static boolean isPortrait;
    /**
     * Game object and method that receive "1" or "0" after a rewarded ad; the game's scripts must
     * use these names.
     */
    public static final String UnityObject = "ZenmedorSDK";
    public static final String UnityMethod = "OnRewardResult";

    /**
     * Locks the activity to the configured orientation: portrait when isPortrait, else landscape.
     */
    public static void checkScreenOrientation(Activity activity) {
        if (isPortrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Fixed landscape, so turning the device over does not flip the game.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
