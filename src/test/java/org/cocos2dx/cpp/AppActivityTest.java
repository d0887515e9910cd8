/*
 * Drives AppActivity under Robolectric, with the NativeSide shadows standing in for the calls the
 * Java side makes into native code. Each test calls the static JniHelper and NativeAd entry points
 * the way native code would. Work posted to the main looper runs only when idle() is called. The
 * test then checks started intents, system services, the event list of the AresAdSdk test double,
 * or the queued native calls. start() clears both records and builds a fresh activity before each
 * test, and unpaid() resets the paid state so one test's purchase does not leak.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.zeus.core.api.ZeusPlatform;
import com.zeus.sdk.ad.AresAdSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * instrumentedPackages lets the two shadows replace methods of JniHelper and NativeAd, which live
 * in this package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp",
        shadows = {NativeSide.ShadowJniHelper.class, NativeSide.ShadowNativeAd.class})
public class AppActivityTest {
    private AppActivity activity;

    @Before
    public void start() {
        NativeSide.calls.clear();
        AresAdSdk.getInstance().events().clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        ZeusPlatform.getInstance().setPaid(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void messagesReachTheirEffects() throws Exception {
        assertTrue(AppActivity.app == activity);
        JniHelper.ShowInterstitialAd("level");
        JniHelper.ShowBannerAd();
        JniHelper.HideBannerAd();
        // The ad calls are posted to the main thread, so the event list is filled only after the
        // looper is idled.
        idle();
        assertEquals("[interstitial:level, banner:show, banner:hide]", AresAdSdk.getInstance().events().toString());
        File shot = File.createTempFile("shot", ".png");
        Files.write(shot.toPath(), new byte[] {7});
        JniHelper.ShareImage(shot.getPath());
        idle();
        // The started intent is a chooser; the ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI with a read grant, and reading it back gives
        // the single byte 7 written above.
        assertEquals("content", shared.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(7, activity.getContentResolver().openInputStream(shared).read());
        JniHelper.Praise();
        idle();
        assertEquals("market://details?id=org.cocos2dx.cpp", nextStarted().getDataString());
        JniHelper.ShakePhone(120);
        idle();
        assertEquals(120, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        JniHelper.TakeCKCode("CODE-42");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JniHelper.ContactUs();
        // ContactUs starts its intent without an idle, so it is started directly rather than
        // posted.
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        JniHelper.jumpToMoreGame();
        JniHelper.jumpToAboutUs();
        // The more-game switch is off until the platform sets "more_game".
        assertFalse(JniHelper.isShowMoreGame());
        ZeusPlatform.getInstance().setSwitch("more_game", true);
        assertTrue(JniHelper.isShowMoreGame());
        assertEquals("Game", JniHelper.getAppName());
        JniHelper.ExitGame();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsReachTheNativeSide() throws Exception {
        // isHaveAd also reports the ad to native code; the queued entry keeps the scene and the
        // icon URL.
        assertTrue(NativeAd.isHaveAd("home"));
        assertEquals("adShow:home:ad://home/icon.png", NativeSide.next());
        NativeAd.show("home");
        NativeAd.click("home");
        NativeAd.refresh("home");
        // refresh reports the same ad again.
        assertEquals("adShow:home:ad://home/icon.png", NativeSide.next());
        NativeAd.closeNativeAds();
        assertEquals("[impression:home, click:home, native:hide]", AresAdSdk.getInstance().events().toString());
        assertTrue(JniHelper.CanShowVideoAd(0));
        JniHelper.ShowVideoAd(0);
        assertEquals("video", NativeSide.next());
        AresAdSdk.getInstance().setAdReady(false);
        assertFalse(JniHelper.CanShowVideoAd(0));
        // start() does not reset readiness, so it is turned back on for the other tests.
        AresAdSdk.getInstance().setAdReady(true);
    }

    @Test
    public void billingAnswersUnpaidUntilATestSetsItPaid() throws Exception {
        JniHelper.Purchase("gems");
        JniHelper.Subscription("vip");
        JniHelper.CheckSubscription();
        idle();
        // While unpaid, Purchase and Subscription send nothing and only CheckSubscription reports
        // a stop; the null poll shows nothing else was queued.
        assertEquals("stopSubscription", NativeSide.next());
        assertNull(NativeSide.calls.poll());
        assertTrue(JniHelper.IsIncludeAd());
        assertEquals("", JniHelper.GetVipExpiredate());

        // Once paid, purchase and subscription each report, the check reports the subscription
        // again, and ads are off.
        ZeusPlatform.getInstance().setPaid("2027-01-31");
        JniHelper.Purchase("gems");
        JniHelper.Subscription("vip");
        JniHelper.CheckSubscription();
        idle();
        assertEquals("purchased:gems", NativeSide.next());
        assertEquals("subscription:vip", NativeSide.next());
        assertEquals("subscription:vip", NativeSide.next());
        assertFalse(JniHelper.IsIncludeAd());
        assertEquals("2027-01-31", JniHelper.GetVipExpiredate());
    }

    @Test
    public void cameraFramesAndPickedPhotoReachTheNativeSide() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces front at 270 degrees and camera 1 faces back at 90; start opens the front
        // one and reports flipX 1, then the switch opens id 1 with flipX 0.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        JniHelper.StartCameraDevice();
        assertEquals("orientation:270", NativeSide.next());
        assertEquals("flipX:1", NativeSide.next());
        // The camera is private to CameraPreview, so reflection reads it to check preview state.
        Field field = CameraPreview.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity.mCameraPreview);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(activity.mCameraPreview.getHolder(), shadowOf(camera).getPreviewDisplay());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[12]);
        // A frame passes on its byte count and the preview size from the camera's parameters.
        assertEquals("frame:12:" + size.width + "x" + size.height, NativeSide.next());
        JniHelper.SwitchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("orientation:90", NativeSide.next());
        assertEquals("flipX:0", NativeSide.next());
        JniHelper.StopCameraDevice();
        assertNull(activity.mCameraPreview);

        File photo = File.createTempFile("photo", ".png");
        // 2x3 pixels at four bytes each give the 24 bytes expected, and the first byte of the red
        // image is 255.
        Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JniHelper.PickPhotoInAlbum();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick request with a file URI, as a gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("photo:24:2x3:255", NativeSide.next());
    }
}
