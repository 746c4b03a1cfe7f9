/*
 * Shows a vertical picker that draws adapter items around a centred current item, shifted by a
 * pixel offset. Drags and flings both feed scrollContent, which adds to the offset, steps
 * currentItem and notifies the listeners each time the offset passes half an item, and pins it at
 * the ends. After a fling, or after a slow release, justify animates the offset back to 0 through
 * the Scroller, and computeScroll steps that animation and finally zeroes the offset. Listeners
 * therefore fire during motion, once per item crossed, not only when it stops.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：居中的一项为当前项，上下拖动或快速滑动切换，松手后对齐到最近的一项
 */
public class WheelView extends View {

    private RegionWheelAdapter adapter;
    /**
     * Stays within 0 to count - 1 while there are items; setAdapter resets it to 0 without telling
     * the listeners.
     */
    private int currentItem;
    private int visibleItems = 5;
    private int offset; //内容相对当前项的竖直偏移（像素），向下为正
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    /**
     * The row height is 2.2 × the 16sp text size, so 48 px text gives 105 px.
     */
    private final int itemHeight;
    private final Scroller scroller;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastY;
    /**
     * The Scroller's y at the last frame, so each frame passes only the change since then.
     */
    private int lastScrollerY;
    /**
     * True while the snap animation runs; it keeps scrollContent from stopping the Scroller at the
     * ends and tells computeScroll to finish by zeroing the offset.
     */
    private boolean justifying;
    /**
     * Set from down to up so computeScroll does not start a snap while a finger is holding the
     * wheel.
     */
    private boolean touching;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFF1E88E5);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        itemHeight = (int) (textSize * 2.2f);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setAdapter(RegionWheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        offset = 0;
        scroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    public RegionWheelAdapter getAdapter() {
        return adapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前项并通知监听者（即使与原当前项相同），使依赖它的下级滚轮得到数据
     */
    public void setCurrentItem(int index) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        scroller.forceFinished(true);
        offset = 0;
        // Out-of-range indexes are clamped, so 9 with 5 items selects 4.
        changeCurrent(Math.max(0, Math.min(index, count - 1)));
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeCurrent(int index) {
        int old = currentItem;
        currentItem = index;
        // Iterates a copy, so a listener may add listeners while it is being called.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * 按像素移动内容，越过半项时切换当前项；到两端时不再移动
     */
    private void scrollContent(int dy) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        offset += dy;
        // With itemHeight 100, offset 70 becomes -30 and the item above becomes current.
        while (offset > itemHeight / 2 && currentItem > 0) {
            offset -= itemHeight;
            changeCurrent(currentItem - 1);
        }
        // The mirror case: offset -70 becomes 30 and the item below becomes current.
        while (offset < -itemHeight / 2 && currentItem < count - 1) {
            offset += itemHeight;
            changeCurrent(currentItem + 1);
        }
        int limit = itemHeight / 2;
        // At the first or last item the offset stops at half an item; a fling is stopped there,
        // but a snap is left to finish.
        if ((currentItem == 0 && offset > limit) || (currentItem == count - 1 && offset < -limit)) {
            offset = offset > 0 ? limit : -limit;
            if (!justifying) {
                scroller.forceFinished(true);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width allows maxLength + 1 characters at the text size, or 6 when names are not cut.
        int chars = adapter != null && adapter.getMaximumLength() > 0 ? adapter.getMaximumLength() + 1 : 6;
        int width = (int) (chars * textPaint.getTextSize()) + getPaddingLeft() + getPaddingRight();
        int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // The two lines frame the slot of the current item.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int count = itemCount();
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2;
        // One extra item beyond half of visibleItems is drawn on each side, so items sliding in
        // are already painted; 5 visible gives half 3, up to 7 items.
        int half = visibleItems / 2 + 1;
        for (int i = Math.max(0, currentItem - half); i <= Math.min(count - 1, currentItem + half); i++) {
            int y = centerY + (i - currentItem) * itemHeight + offset;
            // Fades with distance from the centre: full alpha at the centre, and from half ×
            // itemHeight away 255 × 0.3, which gives 76.
            float distance = Math.min(1f, Math.abs(y - centerY) / (float) (itemHeight * half));
            textPaint.setColor(i == currentItem ? 0xFF212121 : 0xFF757575);
            // Set after setColor, because setColor also replaces the alpha.
            textPaint.setAlpha((int) (255 * (1f - distance * 0.7f)));
            canvas.drawText(adapter.getItemText(i), centerX, y + textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel returns false so the touch goes elsewhere.
        if (!isEnabled() || itemCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                justifying = false;
                touching = true;
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps parent scroll views from taking the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger's pixel change since the last event is added straight to the offset.
                scrollContent((int) (event.getY() - lastY));
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                lastScrollerY = 0;
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Flings from y 0 with practically no bounds; computeScroll turns each step
                    // into deltas for scrollContent, which stops at the ends.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidate();
                } else {
                    justify();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void justify() {
        lastScrollerY = 0;
        justifying = true;
        // Scrolls by -offset, so an offset of 30 moves 30 px up over 200 ms.
        scroller.startScroll(0, 0, 0, -offset, 200);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // Passes only this frame's change in y.
            scrollContent(y - lastScrollerY);
            lastScrollerY = y;
            postInvalidate();
        } else if (offset != 0 && !touching) {
            if (justifying) {
                offset = 0;
                justifying = false;
                invalidate();
            } else {
                justify();
            }
        } else {
            justifying = false;
        }
    }
}
