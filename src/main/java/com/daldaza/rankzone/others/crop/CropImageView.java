/*
 * The frame lives in bitmap pixels; onDraw maps it to the screen by working out scale and offsets
 * on each pass, and onTouchEvent divides finger movement by that same scale. Every move of the
 * frame goes through moveFrame, whose clamping keeps it inside the bitmap.
 */
package com.daldaza.rankzone.others.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture under a crop frame of a fixed aspect ratio. One finger moves the frame; with
 * multi-touch two fingers resize it. With auto zoom the view zooms to the frame and the picture
 * moves under it instead.
 */
public class CropImageView extends View {

    public enum CropShape {RECTANGLE, OVAL}

    private Bitmap bitmap;
    /** The frame in the bitmap's pixels. */
    private final RectF frame = new RectF();
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean autoZoom, multiTouch;
    /**
     * scale is view pixels per bitmap pixel, set by onDraw; until the first draw it is 0 and
     * touches are ignored.
     */
    private float scale, lastX, lastY;
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        linePaint.setColor(0xffffffff);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is capped so the frame never outgrows the bitmap: with a 1000x800
                // bitmap and a 400x400 frame, a pinch of 3 becomes min(2.5, 2) = 2.
                float factor = Math.min(detector.getScaleFactor(),
                        Math.min(bitmap.getWidth() / frame.width(), bitmap.getHeight() / frame.height()));
                // Shrinking stops below 32 bitmap pixels wide; growing is not limited here.
                if (frame.width() * factor < 32 && factor < 1) return true;
                float halfW = frame.width() * factor / 2, halfH = frame.height() * factor / 2;
                // Both sides use the same factor around the centre, so the aspect ratio holds;
                // moveFrame(0, 0) then pushes the frame back inside the bitmap if it crosses an
                // edge.
                frame.set(frame.centerX() - halfW, frame.centerY() - halfH, frame.centerX() + halfW, frame.centerY() + halfH);
                moveFrame(0, 0);
                return true;
            }
        });
    }

    /**
     * The frame starts centred, at 80% of the largest one the picture holds.
     */
    public void setImageBitmap(Bitmap bitmap, int aspectX, int aspectY) {
        this.bitmap = bitmap;
        // Example: a 1000x800 bitmap at 1:1 gives min(1000, 800) x 0.8 = 640, so a 640x640 frame
        // offset by (180, 80).
        float width = Math.min(bitmap.getWidth(), (float) bitmap.getHeight() * aspectX / aspectY) * 0.8f;
        float height = width * aspectY / aspectX;
        frame.set(0, 0, width, height);
        frame.offset((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2);
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public void setAutoZoomEnabled(boolean autoZoom) {
        this.autoZoom = autoZoom;
        invalidate();
    }

    public void setMultiTouchEnabled(boolean multiTouch) {
        this.multiTouch = multiTouch;
    }

    /**
     * The framed part of the picture.
     */
    public Bitmap getCroppedImage() {
        // Rounding and clamping keep the rectangle inside the bitmap and at least 1x1. An oval
        // shape still yields the frame's bounding rectangle; the shape only changes what is drawn.
        int left = Math.max(0, Math.round(frame.left)), top = Math.max(0, Math.round(frame.top));
        return Bitmap.createBitmap(bitmap, left, top,
                Math.max(1, Math.min(Math.round(frame.width()), bitmap.getWidth() - left)),
                Math.max(1, Math.min(Math.round(frame.height()), bitmap.getHeight() - top)));
    }

    private void moveFrame(float x, float y) {
        // Each offset is clamped to the room left on that side: with frame.left at 10, a move of
        // -50 becomes -10.
        frame.offset(Math.max(-frame.left, Math.min(x, bitmap.getWidth() - frame.right)),
                Math.max(-frame.top, Math.min(y, bitmap.getHeight() - frame.bottom)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        RectF shown = autoZoom ? frame : new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Without auto zoom the whole bitmap fits the view; with it the frame fills 80% of the
        // view. Example: a 1080x1920 view showing a 1000x800 bitmap gets scale min(1.08, 2.4) =
        // 1.08.
        scale = Math.min(getWidth() / shown.width(), getHeight() / shown.height()) * (autoZoom ? 0.8f : 1);
        float dx = getWidth() / 2f - shown.centerX() * scale, dy = getHeight() / 2f - shown.centerY() * scale;
        RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * scale, dy + bitmap.getHeight() * scale);
        RectF box = new RectF(dx + frame.left * scale, dy + frame.top * scale,
                dx + frame.right * scale, dy + frame.bottom * scale);
        canvas.drawBitmap(bitmap, null, image, null);

        // Everything outside the frame is shaded.
        Path shade = new Path();
        // With even-odd fill the area inside both the image and the frame is left clear, so only
        // the picture outside the frame is shaded.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) shade.addOval(box, Path.Direction.CW);
        else shade.addRect(box, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        if (cropShape == CropShape.OVAL) canvas.drawOval(box, linePaint);
        else canvas.drawRect(box, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale == 0) return false;
        if (multiTouch) scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            // With auto zoom the view follows the frame, so moving the frame the opposite way
            // makes the picture follow the finger.
            float direction = autoZoom ? -1 : 1;
            moveFrame(direction * (event.getX() - lastX) / scale, direction * (event.getY() - lastY) / scale);
        }
        // lastX and lastY update on every event, down included, so the first move measures from
        // where the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
