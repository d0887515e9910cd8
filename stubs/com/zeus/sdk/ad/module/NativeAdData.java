// Stand-in for the ad service: a loaded native ad, whose show and click the service records.
package com.zeus.sdk.ad.module;

import android.view.View;

import com.zeus.sdk.ad.AresAdSdk;

public class NativeAdData {
    private final String scene;

    public NativeAdData(String scene) {
        this.scene = scene;
    }

    public String getAdImgUrl() {
        return "ad://" + scene + "/image.png";
    }

    public String getAdIconUrl() {
        return "ad://" + scene + "/icon.png";
    }

    public void onNativeAdShow(View view) {
        AresAdSdk.getInstance().record("impression:" + scene);
    }

    public void onNativeAdClick(View view) {
        AresAdSdk.getInstance().record("click:" + scene);
    }
}
