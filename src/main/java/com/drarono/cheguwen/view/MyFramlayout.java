/*
 * A FrameLayout that, while its DragLayout is not closed, takes every touch away from its
 * children. Releasing a touch while the DragLayout is open closes it. setDragLayout must be called
 * before any touch arrives, because both handlers dereference dragLayout.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MyFramlayout extends FrameLayout {
    private DragLayout dragLayout;

    public MyFramlayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyFramlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragLayout(DragLayout dragLayout) {
        this.dragLayout = dragLayout;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting sends the gesture to onTouchEvent below instead of to the children.
        return dragLayout.getStatus() != DragLayout.Status.Close ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consume = true;
        if (dragLayout.getStatus() == DragLayout.Status.Close) {
            consume = super.onTouchEvent(event);
        } else if (dragLayout.getStatus() == DragLayout.Status.Open) {
            int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_UP:
                    dragLayout.close();
                    break;

                default:
                    break;
            }
        } else {
            consume = super.onTouchEvent(event);
        }
        return consume;
    }

}
