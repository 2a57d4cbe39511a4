package com.daldaza.rankzone.others;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round ImageView. The drawable is drawn as an ImageView draws it into a bitmap of the view's
 * size, which is then painted as a circle through a BitmapShader, so software canvases (drawing
 * caches) show it round too.
 */
public class circle_view extends ImageView
{

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap buffer;

    public circle_view(Context context) {
        super(context);
    }

    public circle_view(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public circle_view(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (getDrawable() == null || width == 0 || height == 0) return;
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height)
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.eraseColor(Color.TRANSPARENT);
        super.onDraw(new Canvas(buffer));
        paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
    }
}
