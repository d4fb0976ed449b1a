// Stand-in for the Google Mobile Ads SDK: the reward of a rewarded ad.
package com.google.android.gms.ads.rewarded;

/**
 * Gives no amount or type, which the SDK's RewardItem does.
 */
public interface RewardItem {
}
