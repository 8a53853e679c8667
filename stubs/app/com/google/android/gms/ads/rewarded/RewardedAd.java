// Stand-in for the Google Mobile Ads SDK, which is not served here. There is no ad service, so no
// ad ever loads: load reports the failure and nothing grants a reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError("No ad service: ad " + adUnitId + " not loaded"));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
