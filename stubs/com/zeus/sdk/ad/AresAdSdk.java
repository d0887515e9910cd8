// Stand-in for the ad service: ads are ready unless told otherwise, and what it shows is recorded
// in order instead of being drawn.
package com.zeus.sdk.ad;

import android.app.Activity;

import com.zeus.sdk.ad.base.INativeAdListener;
import com.zeus.sdk.ad.base.IRewardAdListener;
import com.zeus.sdk.ad.module.NativeAdData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AresAdSdk {
    private static final AresAdSdk INSTANCE = new AresAdSdk();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile boolean adReady = true;

    public static AresAdSdk getInstance() {
        return INSTANCE;
    }

    public void setAdReady(boolean ready) {
        adReady = ready;
    }

    /** What was shown, clicked or hidden, in order. */
    public List<String> events() {
        return events;
    }

    public void record(String event) {
        events.add(event);
    }

    public boolean hasNativeAd(Activity activity, String scene) {
        return adReady;
    }

    public void loadCustomNativeAd(Activity activity, String scene, INativeAdListener listener) {
        if (adReady) {
            listener.onAdShow(new NativeAdData(scene));
        } else {
            listener.onAdError(-1, "no ad");
        }
    }

    public void setNativeAdSize(int width, int height) {
        record("size:" + width + "x" + height);
    }

    public void showNativeAd(Activity activity, String scene, int x, int y, int width, int height) {
        record("native:" + scene);
    }

    public void hideNativeAd() {
        record("native:hide");
    }

    public void showInterstitialAd(Activity activity, String scene) {
        record("interstitial:" + scene);
    }

    public void showBanner(Activity activity) {
        record("banner:show");
    }

    public void hideBanner(Activity activity) {
        record("banner:hide");
    }

    public boolean hasRewardAd() {
        return adReady;
    }

    public void showRewardAd(Activity activity, IRewardAdListener listener) {
        if (adReady) {
            record("video");
            listener.onReward();
        }
    }
}
