/*
 * Keeps one native ad per scene name. isHaveAd asks the ad SDK whether a scene has an ad and, the
 * first time it does, creates an AdData that loads it. Each load callback stores the delivered ad
 * data and pushes its image and icon URLs to native code through OnAdShow. click and show report
 * user actions on that stored data and read _map directly, so isHaveAd must have run first.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.zeus.sdk.ad.AresAdSdk;
import com.zeus.sdk.ad.base.INativeAdListener;
import com.zeus.sdk.ad.module.NativeAdData;

import java.util.HashMap;
import java.util.Map;

public class NativeAd {

    static zdView view = null;

    /**
     * Created lazily by isHaveAd and keyed by scene, holding at most one AdData per scene; no
     * entry is ever removed.
     */
    static Map<String, AdData> _map = null;
    public static boolean isHaveAd(final String scene) {
        // Only a positive answer creates an entry, so scenes without an ad leave nothing behind.
        boolean isCan = AresAdSdk.getInstance().hasNativeAd(AppActivity.app, scene);
        if (isCan) {
            if (_map == null) {
                _map = new HashMap<>();
            }
            AdData dt = _map.get(scene);
            if (dt == null) {
                dt = new AdData();
                dt.init(scene);
                _map.put(scene, dt);
            }

        }
        return isCan;
    }

    public static void showNativeAds(final String scene, final int x, final int y, final int w, final int h) {

        // The SDK calls run on the GL thread, while the logs below run at once on the caller's
        // thread, so they can print before the ad is shown.
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AresAdSdk.getInstance().setNativeAdSize(w, h);

                AresAdSdk.getInstance().showNativeAd(AppActivity.app, scene, x, y, w, h);
            }
        });
        Log.d("aaaaaa", "showNativeAds: " + x +y+w+h);
        Log.d("colorart", "showNativeAds: " + scene);
    }


    public static void closeNativeAds() {
        AresAdSdk.getInstance().hideNativeAd();
    }

    public static void click(String scene) {
        AdData dt = _map.get(scene);
        if (dt != null) {
            dt.data.onNativeAdClick(AppActivity.app.getGLSurfaceView());
        }
    }

    public static void show(String scene) {
        AdData dt = _map.get(scene);
        if (dt != null) {
            dt.data.onNativeAdShow(AppActivity.app.getGLSurfaceView());
        }
    }

    /**
     * Reloads the existing entry in place; a scene never registered through isHaveAd is ignored.
     */
    public static void refresh(String scene) {
        if (_map != null) {
            AdData dt = _map.get(scene);
            if (dt != null) {
                dt.refreshAd();
            }
        }
    }

    public static class AdData{
        String scene;
        NativeAdData data;
        public void init(String scene_){
            scene = scene_;
            refreshAd();
            Log.d("__NativeAd init",scene);
        }

        /**
         * Each reload registers a fresh listener, and onAdShow overwrites data, so click and show
         * act on the most recently delivered ad. Load errors are ignored, leaving the previous
         * data in place.
         */
        public void refreshAd(){
            AresAdSdk.getInstance().loadCustomNativeAd(AppActivity.app, scene, new INativeAdListener() {
                @Override
                public void onAdError(int i, String s) {

                }

                @Override
                public void onAdShow(NativeAdData nativeAdData) {
                    data = nativeAdData;
                    NativeAd.OnAdShow(scene,data.getAdImgUrl(),data.getAdIconUrl());
                    Log.d("__NativeAd","scene:"+scene+"，imageUrl:"+nativeAdData.getAdImgUrl()+"，icon:"+nativeAdData.getAdIconUrl());
                }
            });
        }
    }

    /**
     * Native receiver for each loaded ad's scene, image URL and icon URL.
     */
    public  static native void OnAdShow(String scene,String imageUrl,String icon);
}
