/*
 * Robolectric tests of the camera activity's capture flow. A shadowed Camera hands back a real
 * JPEG, and the activity saves it off the main thread and starts CropImageActivity for a result.
 * The tests then replay that crop and feed its result back. They also check that a failed save
 * still reaches the crop with a toast, and that denied permissions close the screen.
 */
package com.daldaza.rankzone.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The manifest's others.application needs the Firebase stand-ins, which are not in the build yet.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = cameraTest.JpegCamera.class)
public class cameraTest {

    /** A back camera whose pictures are real JPEGs (Robolectric's own camera gives empty ones). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Replaces Camera.takePicture: it calls only the jpeg callback, synchronously, with a
         * 64x48 JPEG; the shutter and raw callbacks are never invoked.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Test
    public void capturedPictureComesBackCropped() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera under id 0 in the shadow camera list.
        ShadowCamera.addCameraInfo(0, back);
        // Both permissions are granted up front; the last test leaves them ungranted and answers
        // the request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        camera screen = Robolectric.buildActivity(camera.class).setup().get();
        screen.findViewById(R.id.Camera_Capture).performClick();
        // The picture is saved on a background thread before the crop starts.
        ShadowActivity.IntentForResult crop = null;
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each pass so
        // results posted by the saving thread run; if no crop intent arrives, crop stays null and
        // the next assertion throws NullPointerException.
        for (int i = 0; i < 500 && crop == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            crop = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the crop screen is built from the
        // recorded intent and its Done button is pressed by hand.
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.Crop_Done).performClick();
        // Delivers the crop screen's result code and intent back to the camera screen, as the
        // system would on return.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri cropped = shadowOf(screen).getResultIntent().getData();
        // A file scheme means the result's path can be decoded straight from disk below.
        assertEquals("file", cropped.getScheme());
        // The picture is saved as 1024x1024; the frame takes 80% of it.
        assertEquals(819, BitmapFactory.decodeFile(cropped.getPath()).getWidth());
        // After passing the cropped picture on, the camera screen closes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedSaveIsReportedAndTheCropStillOpens() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A fresh CameraInfo has facing 0, which is CAMERA_FACING_BACK, so this also registers a
        // back camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A file where the cache folder should be, so the picture cannot be written.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        cache.delete();
        // createNewFile returns true only if nothing is at that path, so this also confirms that
        // the delete removed the folder.
        assertTrue(cache.createNewFile());

        camera screen = Robolectric.buildActivity(camera.class).setup().get();
        screen.findViewById(R.id.Camera_Capture).performClick();
        ShadowActivity.IntentForResult crop = null;
        // Same polling, capped at 300 passes, about 3 seconds.
        for (int i = 0; i < 300 && crop == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            crop = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(screen.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
    }

    @Test
    public void withoutCameraPermissionItCloses() {
        camera screen = Robolectric.buildActivity(camera.class).setup().get();
        // The permission request comes from setup; it is answered with two denials.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
