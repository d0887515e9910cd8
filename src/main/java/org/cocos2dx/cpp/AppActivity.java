/*
 * The game's main activity. onCreate publishes the activity in the static app so static helpers
 * and CameraPreview can reach it. mHandler turns message codes into UI-thread actions: ads,
 * sharing, the store page, subscription and purchase flows, vibration, photo picking and clipboard
 * copies. Results go back through JniHelper static methods, and pixel data is posted to the GL
 * thread with runOnGLThread. Ad decisions read ZeusPlatform's VIP state and named remote switches,
 * and the camera view sits over the game only while it is in use.
 */
package org.cocos2dx.cpp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.sdk.ad.AresAdSdk;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * 游戏入口
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Has the same value as message code 25, which starts the pick; onActivityResult matches on
     * this constant.
     */
    private static final int REQUEST_PICK_PHOTO = 25;

    /**
     * Null until onCreate runs; jumpToMoreGame and CameraPreview frames read it.
     */
    public static AppActivity app;

    public CameraPreview mCameraPreview;

    /**
     * Set only by a successful code-13 purchase in this process; code 11 reports it, and it stays
     * null until such a purchase happens.
     */
    private String mSubscriptionSku;

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AresAdSdk.getInstance().showInterstitialAd(AppActivity.this, (String) msg.obj);
                    break;
                case 2:
                    AresAdSdk.getInstance().showBanner(AppActivity.this);
                    break;
                case 3:
                    AresAdSdk.getInstance().hideBanner(AppActivity.this);
                    break;
                case 7:
                    // obj is a file path; the content URI from ShareProvider, together with the
                    // read grant, lets the chosen app open the file.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(new File((String) msg.obj)));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, null));
                    break;
                case 8:
                    // Opens this package's store details page through the market: scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    break;
                case 11:
                    // The VIP state decides which of the two JniHelper subscription callbacks
                    // runs.
                    if (ZeusPlatform.getInstance().isVip()) {
                        JniHelper.OnSubscriptionProxy(mSubscriptionSku);
                    } else {
                        JniHelper.OnStopSubscriptionProxy();
                    }
                    break;
                case 12:
                    // A one-off purchase of the sku in obj; only success is reported back, and a
                    // failed payment sends nothing.
                    ZeusPlatform.getInstance().pay(AppActivity.this, (String) msg.obj, new ZeusPlatform.PayCallback() {
                        @Override
                        public void onPaySuccess(String sku) {
                            JniHelper.OnPurchasedProxy(sku);
                        }

                        @Override
                        public void onPayFailed(String sku, String error) {
                        }
                    });
                    break;
                case 13:
                    ZeusPlatform.getInstance().pay(AppActivity.this, (String) msg.obj, new ZeusPlatform.PayCallback() {
                        @Override
                        public void onPaySuccess(String sku) {
                            // Kept so that a later code-11 check can report the same sku.
                            mSubscriptionSku = sku;
                            JniHelper.OnSubscriptionProxy(sku);
                        }

                        @Override
                        public void onPayFailed(String sku, String error) {
                        }
                    });
                    break;
                // arg1 is the vibration length in milliseconds, which is what
                // Vibrator.vibrate(long) takes.
                case 15:
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(msg.arg1);
                    break;
                case 25:
                    Intent pick = new Intent(Intent.ACTION_PICK);
                    pick.setType("image/*");
                    startActivityForResult(pick, REQUEST_PICK_PHOTO);
                    break;
                case 26:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("code", (String) msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Goes on only for a successful pick from this request that carries a data URI; anything
        // else is dropped.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Null when the stream is not a decodable image.
            if (bitmap == null) {
                return;
            }
            // Forces 4 bytes per pixel so the buffer size below matches: 1080 x 1920 gives
            // 8,294,400 bytes.
            Bitmap rgba = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            final int width = rgba.getWidth();
            final int height = rgba.getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            rgba.copyPixelsToBuffer(buffer);
            final byte[] pixels = buffer.array();
            // Width, height and the pixel array are final locals handed to the GL thread for
            // JniHelper.OnPickPhoto.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    JniHelper.OnPickPhoto(pixels, width, height);
                }
            });
        } catch (Exception ignore) {
        }
    }

    public void StartCameraDevice() {
        // The view is built once and laid over the whole game; later starts reuse it.
        if (mCameraPreview == null) {
            mCameraPreview = new CameraPreview(this);
            addContentView(mCameraPreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mCameraPreview.StartCameraDevice();
    }

    public void StopCameraDevice() {
        if (mCameraPreview != null) {
            // The camera is stopped before its view leaves the hierarchy, and nulling the field
            // makes the next start build a fresh view.
            mCameraPreview.StopCameraDevice();
            ((ViewGroup) mCameraPreview.getParent()).removeView(mCameraPreview);
            mCameraPreview = null;
        }
    }

    public boolean IsIncludeAd() {
        return !ZeusPlatform.getInstance().isVip();
    }

    public boolean CanShowVideoAd() {
        return AresAdSdk.getInstance().hasRewardAd();
    }

    public void ShowVideoAd() {
        // Completion goes straight to JniHelper.OnCompleteVideoAdProxy as the ad callback.
        AresAdSdk.getInstance().showRewardAd(this, JniHelper::OnCompleteVideoAdProxy);
    }

    public boolean IsShowAdBanner() {
        // Needs both non-VIP status and the remote banner switch.
        return IsIncludeAd() && ZeusPlatform.getInstance().getSwitch("banner");
    }

    public boolean IsShowAdTag() {
        return ZeusPlatform.getInstance().getSwitch("ad_tag");
    }

    public void ContactUs() {
        // A mailto: with no address leaves the recipient to the mail app; the subject is the app's
        // label.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, getAppName(this));
        startActivity(mail);
    }

    public String GetVipExpiredate() {
        return ZeusPlatform.getInstance().getVipExpireDate();
    }

    public void ExitGame() {
        finish();
    }

    public boolean IsLittlegame() {
        return ZeusPlatform.getInstance().getSwitch("little_game");
    }

    public static void jumpToMoreGame() {
        // Uses the static app, so onCreate must have run first.
        ZeusPlatform.getInstance().showMoreGame(app);
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static boolean isShowMoreGame() {
        return ZeusPlatform.getInstance().getSwitch("more_game");
    }
}
