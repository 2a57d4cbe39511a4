/*
 * Shows a live camera preview with buttons to switch between rear and front cameras, toggle the
 * flash and take a photo. The fields frontCamera and flashOn track the preview's state, so the
 * flash icon and the mirroring step follow the camera in use. A capture disables the buttons and
 * receives the image bytes through a callback. Front-camera bytes are flipped horizontally, the
 * image is written as PNG to the app-private file bitmap.png, and that file name is handed to
 * share_post before the host activity finishes. The preview starts in onResume only when camera
 * and storage permissions are held, and stops in onPause.
 */
package com.daldaza.rankzone.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.share_post;
import com.daldaza.rankzone.others.camera.CameraView;
import com.daldaza.rankzone.others.camera.PhotoCaptureCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class CameraFragment extends Fragment {

    private Bitmap capturedBitmap;
    /**
     * Static, so one reference is held by the class and replaced each time onCreateView runs; the
     * button handlers and lifecycle methods below all act on it.
     */
    public static CameraView cameraView;
    private ImageView rotateButton, flashButton, captureButton;
    /**
     * Starts false and is flipped by the rotate button; the capture callback reads it to decide
     * whether to mirror the photo.
     */
    private boolean frontCamera = false;
    /**
     * Starts false and records whether the flash was turned on through this fragment; setFlashOn
     * picks the flash icon from it.
     */
    private boolean flashOn;

    private void setFrontCamera(Boolean frontCameraIn) {
        // A null argument leaves the flag unchanged.
        if(frontCameraIn != null) {
            this.frontCamera = frontCameraIn;
        }
    }
    /**
     * Stores the flag when it is non-null, then always redraws the icon from the stored value, so
     * passing null only refreshes the icon.
     */
    private void setFlashOn(Boolean flashOnIn) {
        if(flashOnIn != null) {
            this.flashOn = flashOnIn;
        }
        if(flashOn)
            flashButton.setImageResource(R.drawable.camera_flash_on);
        else
            flashButton.setImageResource(R.drawable.camera_flash_press);
    }

    /**
     * Decodes the bytes, flips the image left to right and re-encodes it as PNG. The matrix maps
     * each point (x, y) to (-x, y), and createBitmap shifts the result back into its bounds, so in
     * a 100-pixel-wide image column 0 ends up at column 99.
     */
    private static byte[] mirrorImage(byte[] bitmapData) {
        Bitmap original = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

        Matrix convert = new Matrix();
        Matrix invert = new Matrix();
        invert.setValues(new float[] {
                -1,     0,      0,
                0,      1,      0,
                0,      0,      1
        });
        convert.postConcat(invert);

        Bitmap converted = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), convert, true);
        // The decoded source is not needed once the flipped copy exists, so its pixel memory is
        // freed here.
        original.recycle();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        converted.compress(Bitmap.CompressFormat.PNG, 90, stream);

        return stream.toByteArray();
    }

    private void disableButtons() {
        captureButton.setEnabled(false);
        rotateButton.setEnabled(false);
        flashButton.setEnabled(false);
    }
    private void enableButtons() {
        captureButton.setEnabled(true);
        rotateButton.setEnabled(true);
        flashButton.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera, container, false);
        RelativeLayout relativeLayout = view.findViewById(R.id.Camera_Main_RL);
        cameraView = view.findViewById(R.id.Camera_View);
        rotateButton = view.findViewById(R.id.Camera_Rotate);
        captureButton = view.findViewById(R.id.Camera_Capture);
        flashButton = view.findViewById(R.id.Camera_Flash);
        if(Locale.getDefault().getLanguage().equals("ar"))
            relativeLayout.setRotation(180);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The preview switches first; the branch below then brings the flag and the flash
                // state in line with the new camera.
                cameraView.switchCamera();
                if(!frontCamera){
                    setFrontCamera(true);
                    // If the flash was on, it is switched off in the preview before flashOn is
                    // cleared, so the flag and the preview agree while the flash button is
                    // disabled.
                    if(flashOn)
                        cameraView.toggleFlash();
                    setFlashOn(false);
                    flashButton.setEnabled(false);
                    // Replaces the icon that setFlashOn chose a line earlier with the one shown
                    // while the button is disabled.
                    flashButton.setImageResource(R.drawable.camera_flash_unclick);
                }else{
                    setFrontCamera(false);
                    flashButton.setEnabled(true);
                    // The flash comes back enabled but off, because flashOn was cleared when the
                    // front camera was chosen.
                    flashButton.setImageResource(R.drawable.camera_flash_press);
                }
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The buttons stay disabled from the click until the photo is saved, so a second
                // tap cannot start another capture. If saving throws, the buttons are enabled again
                // and an error is shown.
                disableButtons();
                // The callback is set before takePicture so that it is in place when the image
                // bytes arrive.
                cameraView.setCaptureCallback(new PhotoCaptureCallback() {
                    @Override
                    public void onPhotoCaptured(byte[] bitmapData) {
                        super.onPhotoCaptured(bitmapData);
                        if (frontCamera) {
                            bitmapData = mirrorImage(bitmapData);
                        }
                        capturedBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                        try {
                            // MODE_PRIVATE replaces any earlier bitmap.png in the app's files
                            // directory; only the file name goes into the intent, under the key
                            // "bitmap".
                            FileOutputStream fos = getActivity().openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                            capturedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            // The stream is closed before share_post starts, so the file is fully
                            // written when that activity runs.
                            fos.close();
                            capturedBitmap.recycle();
                            enableButtons();
                            Intent intent = new Intent(getActivity(), share_post.class);
                            intent.putExtra("bitmap", "bitmap.png");
                            startActivity(intent);
                            // Finishing the host activity takes the camera screen off the back
                            // stack.
                            getActivity().finish();
                        } catch (Exception e) {
                            enableButtons();
                            Toast.makeText(captureButton.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                cameraView.takePicture();
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The preview's flash is toggled only on the rear camera, but flashOn and its icon
                // flip in either case.
                if(!frontCamera)
                    cameraView.toggleFlash();
                if(!flashOn)
                    setFlashOn(true);
                else
                    setFlashOn(false);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview on every pause; onResume starts it again once both permissions are
        // held.
        cameraView.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The non-short-circuit | runs both checks. If either camera or storage read access is
        // missing, both are requested with request code 0 and the preview does not start during
        // this call.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED |
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request, so the rationale result does not change what is
            // asked for.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA) |
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE
                }, 0);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE
                }, 0);
            }
        } else
            cameraView.start();
    }
}
