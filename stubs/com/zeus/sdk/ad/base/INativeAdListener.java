// Stand-in for the ad service: the listener of a native ad load.
package com.zeus.sdk.ad.base;

import com.zeus.sdk.ad.module.NativeAdData;

public interface INativeAdListener {
    void onAdError(int code, String message);

    void onAdShow(NativeAdData nativeAdData);
}
