package com.daldaza.rankzone.others.camera;

/**
 * Receives the picture a CameraView takes, on the main thread.
 */
public abstract class PhotoCaptureCallback {

    /**
     * @param jpeg the picture as JPEG bytes
     */
    public void onPhotoCaptured(byte[] jpeg) {
    }
}
