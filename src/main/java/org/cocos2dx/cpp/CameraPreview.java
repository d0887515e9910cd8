package org.cocos2dx.cpp;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * 相机预览：把预览帧交给原生层
 */
public class CameraPreview extends SurfaceView implements Camera.PreviewCallback {
    private Camera mCamera;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public CameraPreview(Context context) {
        super(context);
    }

    public void StartCameraDevice() {
        if (mCamera != null) {
            return;
        }
        int id = findCamera(mFacing);
        if (id < 0) {
            return;
        }
        mCamera = Camera.open(id);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        JniHelper.SetCameraOrientationProxy(info.orientation);
        JniHelper.SetCameraFlipXProxy(mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
    }

    public void StopCameraDevice() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void SwitchCamera() {
        StopCameraDevice();
        mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        StartCameraDevice();
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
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
