// Stand-in for the ad service: the listener of a rewarded video.
package com.zeus.sdk.ad.base;

public interface IRewardAdListener {
    void onReward();
}
