/*
 * Builds the Intent for CropImageActivity through a fluent builder and wraps its answer: request
 * code 203 marks crop results and result code 204 marks a failed crop. The extra keys below are
 * shared with the activity, which reads them back with its own defaults.
 */
package com.daldaza.rankzone.others.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the crop screen and reads what it returns: the cropped picture as a file:// Uri in the
 * result's data.
 */
public class CropImage {

    /**
     * onActivityResult receives this request code for crops started by ActivityBuilder.start.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    /**
     * Package-private keys, read back by CropImageActivity.
     */
    static final String EXTRA_CROP_SHAPE = "crop_shape";
    static final String EXTRA_AUTO_ZOOM = "auto_zoom";
    static final String EXTRA_MULTI_TOUCH = "multi_touch";
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder().setSource(uri);
    }

    /**
     * Null when the crop screen returned no picture.
     */
    public static CropResult getActivityResult(Intent data) {
        return data == null || data.getData() == null ? null : new CropResult(data.getData());
    }

    public static class ActivityBuilder {

        /**
         * The shape extra is set up front because the activity casts it without a fallback; the
         * other extras are defaulted there instead.
         */
        private final Intent intent = new Intent()
                .putExtra(EXTRA_CROP_SHAPE, CropImageView.CropShape.RECTANGLE);

        public ActivityBuilder setSource(Uri uri) {
            intent.setData(uri);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            intent.putExtra(EXTRA_CROP_SHAPE, cropShape);
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean autoZoom) {
            intent.putExtra(EXTRA_AUTO_ZOOM, autoZoom);
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouch) {
            intent.putExtra(EXTRA_MULTI_TOUCH, multiTouch);
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectX).putExtra(EXTRA_ASPECT_Y, aspectY);
            return this;
        }

        /**
         * Each builder wraps one Intent, so setters called after a start change what a second
         * start sends.
         */
        public void start(Activity activity) {
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class CropResult {

        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
