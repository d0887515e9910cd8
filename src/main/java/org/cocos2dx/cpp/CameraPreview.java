/*
 * Opens one camera at a time with the legacy Camera API, preferring the mFacing direction, shows
 * its preview on this SurfaceView and forwards each preview frame to JniHelper on the GL thread.
 * On start it also reports the sensor orientation and a flip flag, which is 1 for front-facing and
 * 0 otherwise. SwitchCamera restarts on the other facing.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览：把预览帧交给原生层
 * The preview runs on this view's surface: Android starts none without one.
 */
public class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private Camera mCamera;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void StartCameraDevice() {
        // A second start while a camera is open does nothing.
        if (mCamera != null) {
            return;
        }
        int id = findCamera(mFacing);
        // -1 comes only when the device has no camera, so nothing opens.
        if (id < 0) {
            return;
        }
        mCamera = Camera.open(id);
        // Registered before the preview starts so that the first frame reaches onPreviewFrame.
        mCamera.setPreviewCallback(this);
        showPreview();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        JniHelper.SetCameraOrientationProxy(info.orientation);
        JniHelper.SetCameraFlipXProxy(mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
    }

    public void StopCameraDevice() {
        if (mCamera != null) {
            // The callback is removed first so no frame arrives for a released camera; nulling the
            // field lets StartCameraDevice open one again.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void SwitchCamera() {
        StopCameraDevice();
        // Front becomes back and back becomes front before the camera reopens.
        mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        StartCameraDevice();
    }

    /** Gives the camera this view's surface, then starts its preview. */
    private void showPreview() {
        try {
            // A failed setPreviewDisplay is only logged; startPreview still runs.
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.w("CameraPreview", e);
        }
        mCamera.startPreview();
    }

    /** A camera that started before the surface existed gets it now. */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // With no match it falls back to camera 0, so a device with only a back camera at id 0
        // gets 0 when front is asked for.
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The size is read on each frame so the GL task gets values fixed for that frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JniHelper.OnCameraPreviewFrame(data, width, height);
            }
        });
    }
}
