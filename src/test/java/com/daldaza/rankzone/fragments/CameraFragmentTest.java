/*
 * Runs the camera tab of share_post_tabs with the JpegCamera shadow and one back camera
 * registered. It checks that both the camera and storage permissions are requested, grants them,
 * and delivers the result. A capture click must then start share_post with "bitmap.png" as its
 * bitmap extra and write a decodable picture of that name to the files directory. The tabs
 * activity must be finishing afterwards.
 */
package com.daldaza.rankzone.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.cameraTest;
import com.daldaza.rankzone.activities.share_post;
import com.daldaza.rankzone.activities.share_post_tabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** J15: the camera tab asks for its permissions, then a capture opens share_post with the saved picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = cameraTest.JpegCamera.class)
public class CameraFragmentTest {

    @Test
    public void captureSavesThePictureAndOpensSharePost() {
        TestData.signedUpUser("ann", "Ann");
        // Registers camera 0 as back-facing with ShadowCamera, so the tab has a back camera to
        // open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        share_post_tabs tabs = Robolectric.buildActivity(share_post_tabs.class).setup().get();
        TestData.idle();

        // Without the permissions the preview waits and both are asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        // assertArrayEquals compares in order, so camera must be requested before storage.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Grants the permissions on the application shadow first, then calls the result callback
        // directly with the same request code, since the test delivers the result itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        tabs.findViewById(R.id.Camera_Capture).performClick();
        TestData.idle();

        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(share_post.class.getName(), intent.getComponent().getClassName());
        assertEquals("bitmap.png", intent.getStringExtra("bitmap"));
        File saved = new File(tabs.getFilesDir(), "bitmap.png");
        // The saved file must decode to a bitmap 64 pixels wide, so real picture data was written,
        // not just the file name.
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // Once it has handed off to share_post, the tabs activity finishes.
        assertTrue(tabs.isFinishing());
    }
}
