/*
 * ImageView that stays square by measuring its height with its width spec; the place row uses it
 * for the post photo.
 */
package com.daldaza.rankzone.others;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class square_photo extends ImageView
{

    public square_photo(Context context) {
        super(context);
    }

    public square_photo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public square_photo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Measures with the width spec for both dimensions to keep the view square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a 300px-wide slot measures 300 by 300, whatever height the parent offered.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
