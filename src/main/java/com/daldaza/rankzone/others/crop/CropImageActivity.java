/*
 * Decodes the source file at a reduced size, hands it to CropImageView with the options from the
 * Intent, and on Done writes the cropped bitmap to a new cache file whose Uri is returned.
 */
package com.daldaza.rankzone.others.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.daldaza.rankzone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen started by CropImage. On confirm the framed part is saved as a JPEG in the cache
 * directory and its file:// Uri is the result; a picture that can't be read or saved ends with
 * result code 204.
 */
public class CropImageActivity extends AppCompatActivity {

    private CropImageView cropImageView;

    /**
     * Large pictures are read at a power-of-two fraction so no side passes 2048 pixels.
     */
    private static Bitmap decode(Uri uri) {
        // The Uri's path is read as a file path, so the source must be a file on disk.
        if (uri == null || uri.getPath() == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: a 5000x3000 picture gives 5000 > 2048, then 2500 > 2048, then 1250, so
        // inSampleSize is 4 and about 1250x750 is decoded. An unreadable file leaves outWidth at
        // -1, the loop never runs and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(uri.getPath(), options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        cropImageView = (CropImageView) findViewById(R.id.Crop_View);

        Intent intent = getIntent();
        Bitmap bitmap = decode(intent.getData());
        // A null bitmap ends the screen before any view setup, so CropImageView never gets a
        // missing picture.
        if (bitmap == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        // Without the extras the ratio defaults to 1:1.
        cropImageView.setImageBitmap(bitmap, intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
        cropImageView.setCropShape((CropImageView.CropShape) intent.getSerializableExtra(CropImage.EXTRA_CROP_SHAPE));
        cropImageView.setAutoZoomEnabled(intent.getBooleanExtra(CropImage.EXTRA_AUTO_ZOOM, false));
        cropImageView.setMultiTouchEnabled(intent.getBooleanExtra(CropImage.EXTRA_MULTI_TOUCH, false));

        findViewById(R.id.Crop_Done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp gives each crop its own file name in the cache directory.
                File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // Saved as JPEG at quality 90.
                    cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                } catch (IOException e) {
                    setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
                }
                finish();
            }
        });
    }
}
