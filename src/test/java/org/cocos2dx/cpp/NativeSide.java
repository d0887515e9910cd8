/*
 * Records each call the app makes into native code as one string in a shared queue, so tests can
 * check the order and arguments of those calls.
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Stands in for the engine's native library in tests, and records what reached it. */
public final class NativeSide {
    /**
     * Static and shared by every test, so each test must clear it first, as AppActivityTest.start
     * does; a blocking queue lets entries added on other threads be waited for.
     */
    static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

    static String next() throws InterruptedException {
        // Gives null after five seconds, so a missing call fails an assertEquals instead of
        // hanging.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Implements(className = "org.cocos2dx.cpp.JniHelper")
    public static class ShadowJniHelper {
        @Implementation protected static void OnCompleteVideoAd() { calls.add("video"); }
        @Implementation protected static void OnPurchasedNative(String sku) { calls.add("purchased:" + sku); }
        @Implementation protected static void OnStopSubscriptionNative() { calls.add("stopSubscription"); }
        @Implementation protected static void OnSubscriptionNative(String sku) { calls.add("subscription:" + sku); }
        @Implementation protected static void OnCameraPreviewFrame(byte[] data, int w, int h) { calls.add("frame:" + data.length + ":" + w + "x" + h); }
        /**
         * Masking with 0xff turns a signed byte such as -1 into 255 in the recorded text.
         */
        @Implementation protected static void OnPickPhoto(byte[] pixel, int w, int h) { calls.add("photo:" + pixel.length + ":" + w + "x" + h + ":" + (pixel[0] & 0xff)); }
        @Implementation protected static void SetCameraOrientation(int ori) { calls.add("orientation:" + ori); }
        @Implementation protected static void SetCameraFlipX(int flipX) { calls.add("flipX:" + flipX); }
    }

    @Implements(NativeAd.class)
    public static class ShadowNativeAd {
        /**
         * Only scene and icon are recorded; imageUrl is dropped.
         */
        @Implementation protected static void OnAdShow(String scene, String imageUrl, String icon) { calls.add("adShow:" + scene + ":" + icon); }
    }
}
