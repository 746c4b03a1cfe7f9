/*
 * A view pager whose touch handling catches IllegalArgumentException thrown by the base class,
 * logs its stack trace and reports the event as not handled instead of letting it propagate.
 */
package com.drarono.cheguwen.view.emojimaster;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touch = false;
        try{
            touch = super.onTouchEvent(event);
        }catch(IllegalArgumentException e) { // just swallow the exception
            e.printStackTrace();
        }
        // Stays false when the base call threw, so the event is treated as unconsumed.
        return touch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean touch = false;
        try{
            touch = super.onInterceptTouchEvent(event);
        }catch(IllegalArgumentException e) { // just swallow the exception
            e.printStackTrace();
        }
        return touch;
    }
}
