/*
 * Static bridge that native game code calls: requests are forwarded to the activity held in
 * AppActivity.app, and native callbacks are declared here with Java proxies that switch threads
 * before invoking them. Outgoing requests take one of three routes: a Message posted to the
 * activity's mHandler with a numeric what code and an optional obj or arg1, a Runnable on the UI
 * thread, or a Runnable on the GL thread. Queries such as IsIncludeAd answer synchronously on the
 * calling thread. Every method reads AppActivity.app, so it must be set before native code calls
 * in.
 */
package org.cocos2dx.cpp;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Message;
import android.util.Log;

import com.zeus.core.api.ZeusPlatform;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class JniHelper {
    /**
     * Posts the SKU as msg.obj under code 12, so the purchase request is handled wherever mHandler
     * is bound, not on the calling thread.
     */
    public static void Purchase(String skuId) {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 12;
        msg.obj = skuId;
        msg.sendToTarget();
    }

    /**
     * Same route as Purchase; only code 13 tells the two apart.
     */
    public static void Subscription(String skuId) {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 13;
        msg.obj = skuId;
        msg.sendToTarget();
    }

    /**
     * Returns true only when at least one camera exists and the device declares both the camera
     * feature and the front-camera feature. A device that has only a back camera returns false.
     */
    public static boolean IsCameraAvailable() {
        if (Camera.getNumberOfCameras() <= 0)
            return false;
        PackageManager pm = AppActivity.app.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) return false;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) return false;

        return true;
    }

    /**
     * The preview may not exist yet, so the null check turns the switch into a no-op in that case.
     */
    public static void SwitchCamera() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppActivity.app.mCameraPreview != null) {
                    AppActivity.app.mCameraPreview.SwitchCamera();
                }
            }
        });
    }

    public static void StartCameraDevice() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.app.StartCameraDevice();
            }
        });
    }

    public static void StopCameraDevice() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.app.StopCameraDevice();
            }
        });
    }

    public static void PickPhotoInAlbum() {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 25;
        msg.sendToTarget();
    }


    /**
     * Implemented in native code; OnCompleteVideoAdProxy below runs it on the GL thread.
     */
    public static native void OnCompleteVideoAd();

    public static void OnCompleteVideoAdProxy() {
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                OnCompleteVideoAd();
            }
        });
    }

    public static native void OnPurchasedNative(String sku);

    /**
     * Queues the native notification on the GL surface view, so native purchase state changes from
     * that queue and not from the caller's thread.
     */
    public static void OnPurchasedProxy(String sku) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                OnPurchasedNative(sku);
            }
        });
    }

    public static native void OnStopSubscriptionNative();

    public static void OnStopSubscriptionProxy() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                OnStopSubscriptionNative();
            }
        });
    }

    public static native void OnSubscriptionNative(String skuId);

    public static void OnSubscriptionProxy(String skuId) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                OnSubscriptionNative(skuId);
            }
        });
    }

    /**
     * Native receivers for raw pixel buffers together with their width and height. They have no
     * proxy here, so they run on whatever thread calls them.
     */
    public static native void OnCameraPreviewFrame(byte[] data, int width, int height);

    public static native void OnPickPhoto(byte[] pixel, int w, int h);

    public static native void SetCameraOrientation(int ori);

    /**
     * Unlike the purchase and subscription proxies, this one calls into native code on the UI
     * thread, not through the GL queue.
     */
    public static void SetCameraOrientationProxy(int ori) {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SetCameraOrientation(ori);
            }
        });
    }

    public static native void SetCameraFlipX(int flipX);

    public static void SetCameraFlipXProxy(int flipX) {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SetCameraFlipX(flipX);
            }
        });
    }

    public static void ShareImage(String path) {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 7;
        msg.obj = path;
        msg.sendToTarget();
    }

    public static void Praise() {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 8;
        msg.sendToTarget();
    }

    public static void jumpToMoreGame() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.jumpToMoreGame();
            }
        });
    }

    public static boolean IsIncludeAd() {
        return AppActivity.app.IsIncludeAd();
    }

    public static void ShowInterstitialAd(String scene) {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = scene;
        msg.sendToTarget();
    }

    public static boolean CanShowVideoAd(int index) {
        return AppActivity.app.CanShowVideoAd();
    }

    public static void ShowVideoAd(int index) {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.app.ShowVideoAd();
            }
        });
    }

    public static void ShowBannerAd() {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 2;
        msg.sendToTarget();
    }

    public static void HideBannerAd() {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 3;
        msg.sendToTarget();
    }

    public static boolean IsShowAdBanner() {
        return AppActivity.app.IsShowAdBanner();
    }

    public static boolean IsShowAdTag() {
        return AppActivity.app.IsShowAdTag();
    }

    public static void ContactUs() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.app.ContactUs();
            }
        });
    }


    /**
     * The duration travels in arg1, so no object is attached to the message.
     */
    public static void ShakePhone(int ms) {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 15;
        msg.arg1 = ms;
        msg.sendToTarget();
    }

    public static void tjEvent(String name) {
    }

    public static void tjStartImage(int level) {
    }

    public static void tjCompleteImage(int level) {
    }

    public static void CheckSubscription() {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 11;
        msg.sendToTarget();
    }

    public static String GetVipExpiredate() {
        return AppActivity.app.GetVipExpiredate();
    }

    public static void setPlayingGame_Start() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void setPlayingGame_End() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void ExitGame() {
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.app.ExitGame();
            }
        });
    }

    public static String getAppName() {
        return AppActivity.getAppName(AppActivity.app);
    }

    public static void TakeCKCode(String str) {
        Message msg = AppActivity.app.mHandler.obtainMessage();
        msg.what = 26;
        msg.obj = str;
        msg.sendToTarget();
    }

    public static void jumpToAboutUs() {
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ZeusPlatform.getInstance().showUserCenter(AppActivity.app);
                Log.d("colorart", "run: showUserCenter");
            }
        });
    }

    public static boolean IsLittlegame(){
        return AppActivity.app.IsLittlegame();
    }

    public static boolean isShowMoreGame() {
        return AppActivity.isShowMoreGame();
    }
}
