/*
 * ViewPager that ignores swipes until setPagingEnabled(true). Both touch hooks return false while
 * paging is disabled and defer to ViewPager only when it is enabled, so pages change only from
 * code.
 */
package com.daldaza.rankzone.others;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class main_view_pager extends ViewPager {
    /**
     * Starts false, so a newly created pager cannot be swiped.
     */
    private boolean pagingEnabled = false;

    public main_view_pager(Context context) {
        super(context);
    }

    public main_view_pager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
