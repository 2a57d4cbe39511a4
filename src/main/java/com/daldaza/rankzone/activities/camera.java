/*
 * Captures a photo through a CameraView, flips it horizontally when the view is in mirrored mode,
 * saves a 1024x1024 PNG to the app cache on a background thread, and opens an oval, square crop
 * screen on that file. The cropped image's Uri becomes this activity's result for its caller.
 * onResume starts the camera once CAMERA and READ_EXTERNAL_STORAGE are granted, or requests them
 * first, and onPause stops it. The rotate, flash and capture handlers share the mirrored and
 * flashOn fields: a capture taken while mirrored is flipped, and while mirrored the flash is
 * switched off and its button locked.
 */
package com.daldaza.rankzone.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.others.camera.CameraView;
import com.daldaza.rankzone.others.camera.PhotoCaptureCallback;
import com.daldaza.rankzone.others.crop.CropImage;
import com.daldaza.rankzone.others.crop.CropImageView.CropShape;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class camera extends AppCompatActivity {

    //CROP_CALLER

    private void startCrop(final Uri uri){
            // Oval overlay locked to a 1:1 ratio, auto-zoom off, pinch allowed; the result is
            // handled in onActivityResult, which matches CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage
                    .activity(uri)
                    .setSource(uri)
                    .setCropShape(CropShape.OVAL)
                    .setAutoZoomEnabled(false)
                    .setMultiTouchEnabled(true)
                    .setAspectRatio(1, 1)
                    .start(this);
    }

    //CAMERA
    private CameraView cameraView;
    /**
     * Starts false and each rotate tap inverts it, so it is true after an odd number of camera
     * switches.
     */
    private boolean mirrored = false;
    /**
     * Records the flash state the button shows; the camera view's own state changes only through
     * toggleFlash.
     */
    private boolean flashOn;
    private ImageView rotateButton, captureButton, flashButton;
    /**
     * Handed from the capture callback to SaveImageTask, which reads it on its worker thread; each
     * capture replaces it.
     */
    private Bitmap bitmap;

    /**
     * A null argument leaves the flag unchanged.
     */
    private void setMirrored(Boolean active){

        if(active != null){
            mirrored=active;

        }

    }
        /**
         * A null argument keeps flashOn as it is but still refreshes the icon from it.
         */
        private void setFlashOn (Boolean flash){

            if(flash != null){

                flashOn = flash;

            }

            if(flashOn) flashButton.setImageResource(R.drawable.camera_flash_on);
            else flashButton.setImageResource(R.drawable.camera_flash_press);

        };

        /**
         * Decodes the capture, draws it through an x-negating matrix and re-encodes the result.
         */
        private static byte[] mirrorImage(byte[] bytes){

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            Matrix matrix = new Matrix();
            Matrix mirrorMatrix = new Matrix();

            // Flips the image horizontally
            float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
            mirrorMatrix.setValues(mirrorY);

            matrix.postConcat(mirrorMatrix);
            // createBitmap places the flipped result back in positive coordinates, so the output
            // keeps the source width and height; filter true smooths sampling.
            Bitmap mirroredBitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix,true);
            // Only the flipped copy is needed, so the decoded source's pixel memory is released at
            // once.
            bitmap.recycle();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 90 does not change the output.
            mirroredBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

            return stream.toByteArray();
        }

        /**
         * Runs at the start of each capture so that no second capture, camera switch or flash
         * change can start while a photo is being processed; onImageSaved turns the buttons back
         * on.
         */
        private void disableButtons(){

            captureButton.setEnabled(false);
            rotateButton.setEnabled(false);
            flashButton.setEnabled(false);

        }

        private void enableButtons(){

            captureButton.setEnabled(true);
            rotateButton.setEnabled(true);
            flashButton.setEnabled(true);

        }


        @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // When crop succeeds with a result, its Uri goes back to the caller and this screen
            // closes; on the crop error code a toast shows and it closes; any other result, such
            // as a cancel, leaves the user on the camera.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                CropImage.CropResult result = CropImage.getActivityResult(data);

                if (resultCode == RESULT_OK) {

                    if (result != null) {

                        Intent intent = new Intent();
                        intent.setData(result.getUri());
                        setResult(RESULT_OK, intent);
                        finish();

                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }


        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        android.support.multidex.MultiDex.install(this);
        findViewById(R.id.Camera_ABL).setVisibility(View.VISIBLE);
        ImageButton backButton = findViewById(R.id.Camera_Back);
        cameraView = findViewById(R.id.Camera_View);
        rotateButton = findViewById(R.id.Camera_Rotate);
        captureButton = findViewById(R.id.Camera_Capture);
        flashButton = findViewById(R.id.Camera_Flash);


        // The back arrow is flipped by hand only on KITKAT or older with an Arabic locale.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT

                && Locale.getDefault().getLanguage().equals("ar")){

            backButton.setScaleX(-1);

        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cameraView.switchCamera();

                // Entering mirrored mode: a lit flash gets one toggleFlash call to undo it, then
                // flash is marked off and its button locked with the unclick icon. Leaving it
                // re-enables the button in the off state.
                if (!mirrored)
                {
                    setMirrored(true);
                    if (flashOn) cameraView.toggleFlash();
                    setFlashOn(false);
                    flashButton.setEnabled(false);
                    flashButton.setImageResource(R.drawable.camera_flash_unclick);

                }
                else {

                    setMirrored(false);
                    flashButton.setEnabled(true);
                    flashButton.setImageResource(R.drawable.camera_flash_press);

                }

            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                disableButtons();

                // A fresh callback is installed on every tap, before takePicture, so the photo is
                // delivered to it.
                cameraView.setCaptureCallback(new PhotoCaptureCallback() {

                    @Override
                    public void onPhotoCaptured(byte[] bytes) {

                        super.onPhotoCaptured(bytes);

                        if(mirrored)
                        {
                            // Mirroring happens before decoding, so the bitmap that gets saved is
                            // already flipped.
                            bytes=mirrorImage(bytes);
                        }

                        bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                        new SaveImageTask().execute();

                    }
                });

                cameraView.takePicture();

            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While mirrored the hardware flash is never toggled, though the icon state still
                // flips; the button is disabled in that mode anyway.
                if(!mirrored) cameraView.toggleFlash();

                if(!flashOn) setFlashOn(true);
                else setFlashOn(false);


            }

        });

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume starts it again.
        cameraView.stop();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both permissions must be granted. The length check guards index 1, and an empty result,
        // as from an interrupted request, counts as a denial and closes the screen.
        if (grantResults.length > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED

                && grantResults[1] == PackageManager.PERMISSION_GRANTED){

            cameraView.start();

        }
        else
        {
            Toast.makeText(this, R.string.premission_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
            // The non-short-circuit "|" runs both checks; the flag is true if either permission is
            // missing.
            boolean permissionMissing = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED | android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

            if (permissionMissing){

                boolean noRationale = !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) | !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

                // Both branches send the same request with code 0, so the rationale check changes
                // nothing about what is asked.
                if (noRationale){

                    android.support.v4.app.ActivityCompat.requestPermissions(this,

                            new String[] {
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                         }, 0);

                } else {

                    android.support.v4.app.ActivityCompat.requestPermissions(

                            this, new String[]{
                                      Manifest.permission.CAMERA,
                                      Manifest.permission.READ_EXTERNAL_STORAGE
                                              }, 0);

                }

        } else cameraView.start();

    }

    /**
     * Scales and writes the captured bitmap on a worker thread, then starts the crop on the UI
     * thread.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, File>
    {

        protected File saveBitmap(Void... nothing){

            // Stretches to exactly 1024x1024 without keeping the aspect ratio, unfiltered; the
            // crop that follows is also square.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1024, 1024, false);

            String path = getCacheDir().getPath();
            File dir = new File(path);
            File file;
            if (!dir.exists()) dir.mkdirs();
            // The name has a resolution of one second, so two saves within the same second use one
            // file and the later write overwrites it.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            file = new File(dir, fileName + ".png");

            try {

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (Exception e)

            {
                // saveBitmap runs inside doInBackground, so the toast has to be posted to the UI
                // thread. The file is still returned and handed to the crop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(camera.this, R.string.save_error, Toast.LENGTH_LONG).show();
                    }
                });

            }

            return file;

        }

        /**
         * Reached through onPostExecute on the UI thread, which makes touching views and starting
         * the crop activity possible here.
         */
        protected void onImageSaved(File file)
        {

            enableButtons();

            startCrop(Uri.fromFile(file));

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected File doInBackground(Void... nothing){

            return saveBitmap();

        }

        @Override
        protected void onPostExecute(File file){

            onImageSaved(file);

        }

    }

}
