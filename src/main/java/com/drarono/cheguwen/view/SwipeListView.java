/*
 * Slides list rows left to reveal a delete view. On a down, interception records the touched row;
 * once a horizontal move passes touch slop and exceeds the vertical move, the list takes the
 * gesture. onTouchEvent then scrolls the row between 0 and the delete width, and on release
 * animates it fully open or shut. openRow remembers the row left open, and a down anywhere else
 * first animates that row shut and swallows the rest of that gesture.
 */
package com.drarono.cheguwen.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * 可左滑删除的列表：行由CustomBaseAdapter生成（内容 + 右侧删除按钮），左滑超过一半露出删除按钮
 */
public class SwipeListView extends ListView {

    /**
     * The distance in pixels a move must exceed before it counts as a swipe.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The row's scrollX at the down, so dragging a row that is already open continues from its
     * open position.
     */
    private int startScrollX;
    private View touchRow; //手指按下的行
    private View openRow;  //已露出删除按钮的行
    private boolean swiping;
    private boolean swallowing; //收起已打开的行时，吃掉本次手势

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The swipe distance is the width of the row's second child, the delete view from
     * CustomBaseAdapter; a row without one gives 0 and never swipes.
     */
    private static int deleteWidth(View row) {
        return row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1
                ? ((ViewGroup) row).getChildAt(1).getWidth() : 0;
    }

    private static void scrollRow(View row, int x) {
        // Animates the row's scrollX property over 150 ms.
        ObjectAnimator.ofInt(row, "scrollX", x).setDuration(150).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                swallowing = false;
                int position = pointToPosition((int) downX, (int) downY);
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index.
                touchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                // Closes the open row only while it is still a child of this list.
                if (openRow != null && openRow != touchRow && openRow.getParent() == this) {
                    scrollRow(openRow, 0);
                    openRow = null;
                    // onTouchEvent then consumes the rest of the gesture, so the tap that closes a
                    // row does not also click or scroll.
                    swallowing = true;
                    return true;
                }
                startScrollX = touchRow != null ? touchRow.getScrollX() : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        swiping = touchRow != null && deleteWidth(touchRow) > 0 && Math.abs(dx) > touchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - downY);
        if (swiping) {
            // Stops parent views from taking over the horizontal gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swallowing) {
            return true;
        }
        // A swipe can start here when the list already owns the events; the ListView then gets a
        // cancel so it drops its own press or scroll state.
        if (!swiping && ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        int width = deleteWidth(touchRow);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left raises scrollX: start 0, down at 300, finger at 200 gives
                // 100, clamped between 0 and the delete width.
                int x = (int) (startScrollX + downX - ev.getX());
                touchRow.scrollTo(Math.max(0, Math.min(x, width)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // More than half revealed opens the row, so a 240 px delete view opens past 120.
                boolean open = touchRow.getScrollX() > width / 2;
                scrollRow(touchRow, open ? width : 0);
                openRow = open ? touchRow : null;
                swiping = false;
                break;
            default:
                break;
        }
        return true;
    }
}
