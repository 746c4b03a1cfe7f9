/*
 * Lays out a left drawer in which the second child, the main view, is dragged right by a
 * ViewDragHelper over the first child. The drag is clamped between 0 and range, which is 60% of
 * the layout width. Each position change stores mainLeft, recomputes the Status and reports
 * direction, fraction and any open or close arrival to the listener. On release the view settles
 * to the end that the velocity or the position favours, and computeScroll advances that settling
 * frame by frame. onLayout places the main view at mainLeft, so a relayout keeps the drag
 * position.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 左侧抽屉：第一个子View是菜单，第二个子View（主界面）可向右拖出菜单
 */
public class DragLayout extends FrameLayout {

    public enum Status {
        Drag, Open, Close
    }

    public enum Direction {
        Left, Right
    }

    public interface DragListener {
        void onDragDirection(Direction direction);

        void onDrag(float percent);

        void onOpen();

        void onClose();
    }

    private final ViewDragHelper dragHelper;
    private View mainView;
    /**
     * Set in onSizeChanged to 60% of the width, so a 1080 px wide layout gives 648; it stays 0
     * until the first sizing.
     */
    private int range; //主界面最大右移距离
    /**
     * The main view's current left edge, taken from the drag callbacks so that onLayout can put
     * the view back there.
     */
    private int mainLeft;
    private Status status = Status.Close;
    private DragListener dragListener;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the main view can be grabbed; the menu underneath never moves.
                return child == mainView;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return range;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the main view between the layout's left edge and range, so it can neither
                // pass left of 0 nor open wider than range.
                return Math.max(0, Math.min(left, range));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mainLeft = left;
                if (dragListener != null && dx != 0) {
                    dragListener.onDragDirection(dx > 0 ? Direction.Right : Direction.Left);
                }
                dispatchDrag();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Any rightward fling opens and any leftward fling closes; at zero velocity the
                // halfway point decides, so with range 648 a release past 324 opens.
                boolean toOpen = xvel > 0 || (xvel == 0 && mainLeft > range / 2);
                // This only starts the settle; computeScroll, which invalidate triggers, moves the
                // view the rest of the way.
                dragHelper.settleCapturedViewAt(toOpen ? range : 0, 0);
                invalidate();
            }
        });
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public Status getStatus() {
        return status;
    }

    public void close() {
        // smoothSlideViewTo returns true while there is still distance to cover, and
        // postInvalidateOnAnimation then keeps computeScroll running; before inflation sets
        // mainView nothing happens.
        if (mainView != null && dragHelper.smoothSlideViewTo(mainView, 0, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void dispatchDrag() {
        Status last = status;
        // Open means exactly at range and Close exactly at 0, so onOpen and onClose fire once on
        // arrival and not again while the view stays there.
        status = mainLeft == 0 ? Status.Close : mainLeft == range ? Status.Open : Status.Drag;
        if (dragListener == null) {
            return;
        }
        // The fraction is mainLeft over range, so 324 of 648 gives 0.5; the guard avoids dividing
        // by zero before the first sizing.
        dragListener.onDrag(range > 0 ? (float) mainLeft / range : 0f);
        if (status != last && status == Status.Open) {
            dragListener.onOpen();
        } else if (status != last && status == Status.Close) {
            dragListener.onClose();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // getChildAt returns null when there are fewer than two children, and the null checks
        // elsewhere then turn dragging off.
        mainView = getChildAt(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        range = (int) (w * 0.6f);
        // An open drawer stays fully open at the new width; in any other state the old position is
        // clamped to the new range.
        mainLeft = status == Status.Open ? range : Math.min(mainLeft, range);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mainView != null) {
            // Placed after FrameLayout's own layout, which would otherwise put the main view back
            // at left 0.
            mainView.layout(mainLeft, 0, mainLeft + mainView.getMeasuredWidth(), mainView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mainView != null && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mainView == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Consumes every event so that the drag helper sees the whole gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
