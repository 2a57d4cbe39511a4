/*
 * Keeps one open Camera at a time, tied to a SurfaceView child: start opens and configures it, and
 * both start and surfaceCreated try to begin the preview, so whichever runs with the camera and
 * the surface both ready actually starts it. stop releases the camera while the surface may live
 * on; surfaceDestroyed only stops the preview and keeps the camera. Facing and flash are kept as
 * fields, so they carry over to the next start.
 */
package com.daldaza.rankzone.others.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview on android.hardware.Camera. The camera is opened by start() and released by
 * stop(); the picture taken goes to the capture callback as JPEG bytes.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private Camera camera;
    /**
     * Filled by start's search; afterwards it describes the camera that was opened.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean flash;
    private boolean surfaceReady;
    private PhotoCaptureCallback captureCallback;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCaptureCallback(PhotoCaptureCallback callback) {
        captureCallback = callback;
    }

    /**
     * Opens the camera of the current facing; the preview shows once the surface exists.
     */
    public void start() {
        if (camera != null) return;
        int id = -1;
        // The loop stops right after the first match, so info is left describing that camera; with
        // no camera of this facing start returns with camera null, and every other method then
        // does nothing.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) id = i;
        }
        if (id < 0) return;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            return;
        }
        // The screen is portrait: the preview and the JPEG are turned to match it.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(info.orientation);
        camera.setParameters(parameters);
        applyFlash();
        startPreview();
    }

    public void stop() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void switchCamera() {
        facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // With no open camera only the facing changes, and the next start uses it.
        if (camera != null) {
            stop();
            start();
        }
    }

    public void toggleFlash() {
        flash = !flash;
        // The flag is kept even when the camera isn't open or lacks the mode, and is applied at
        // the next start.
        applyFlash();
    }

    /**
     * The camera delivers the picture on the looper of the thread that opened it, the main one.
     */
    public void takePicture() {
        if (camera == null) return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera c) {
                // The preview stops once a picture is taken, so it is restarted here unless stop
                // ran in the meantime.
                if (camera != null) camera.startPreview();
                if (captureCallback != null) captureCallback.onPhotoCaptured(jpeg);
            }
        });
    }

    private void applyFlash() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        String mode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // An unsupported mode leaves the flash setting unchanged.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open, so surfaceCreated can restart its preview.
        if (camera != null) camera.stopPreview();
    }
}
