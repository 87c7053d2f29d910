/*
 * A ViewPager whose swiping can be turned off. When paging is disabled, both touch handlers report
 * events as unhandled, so the pager neither intercepts nor scrolls. Exceptions from the base
 * handlers are swallowed and also treated as unhandled.
 */
package com.galberia.applocker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    /**
     * Defaults to true, so the pager swipes until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;


    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (this.pagingEnabled) {
                return super.onInterceptTouchEvent(ev);
            } else {
                return false;
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            if (this.pagingEnabled) {
                return super.onTouchEvent(ev);
            } else {
                return false;
            }
        } catch (Exception e) {

        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
