/*
 * Draws a centered row of dots, one per page of an attached pager, with the dot for the current
 * page drawn in the selected state. The view registers itself as the pager's page-change listener.
 * On every draw it reads the page count and current item from the pager, so the dots follow
 * adapter changes without explicit calls. Its measured size comes from the dot drawable's
 * intrinsic size, the dot count and the spacing.
 */
package com.drarono.cheguwen.view.emojimaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class PageIndicatorDrawable extends View implements ViewPager.OnPageChangeListener {

	private Drawable dotDrawable;

	private int activeStates[];

	private int dotSpacing;

	private int dotCount;

	private int activeDot;

	private Rect contentRect = new Rect();

	private Rect dotsRect = new Rect();

	private ViewPager pager;

	public PageIndicatorDrawable(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
		activeDot = 0;
		dotCount = 1;
		initDefaults();
	}

	public PageIndicatorDrawable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageIndicatorDrawable(Context context) {
		this(context, null);
	}

	private void initDefaults() {
		dotSpacing = 10;
		// Allocates one extra slot for the selected state, giving the drawable state used for the
		// active dot.
		activeStates = onCreateDrawableState(1);
		mergeDrawableStates(activeStates, SELECTED_STATE_SET);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Rebuilt here so the active dot also reflects the view's own new states, such as pressed
		// or enabled.
		activeStates = onCreateDrawableState(1);
		mergeDrawableStates(activeStates, SELECTED_STATE_SET);
		invalidate();
	}

	protected boolean verifyDrawable(Drawable who) {
		// Lets the dot drawable's invalidation callbacks redraw this view.
		return super.verifyDrawable(who) || who == dotDrawable;
	}

	public void setActiveDot(int which) {
		if (which < 0 && which >= dotCount) {
			return;
		} else {
			activeDot = which;
			invalidate();
			return;
		}
	}

	public void setDotCount(int count) {
        // Counts of zero or less are ignored, so at least one dot remains.
        if (count > 0) {
            dotCount = count;
            invalidate();
        }
    }

	public void setDotDrawable(Drawable d) {
		if (d != null && dotDrawable != d) {
			// Bounds at intrinsic size put each dot at the canvas origin, which onDraw shifts per
			// dot; the layout is requested because the measured size depends on the dot's size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.setCallback(this);
			if (d.isStateful())
				d.setState(getDrawableState());
			dotDrawable = d;
			requestLayout();
			invalidate();
		}
	}

    public void setDotSpace(int dp) {
        setDotSpacePX(dpToPx(getContext(), dp));
    }

	public void setDotSpacePX(int px) {
		dotSpacing = px;
		invalidate();
	}

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

	public void setViewPager(ViewPager pager) {
		if (this.pager != pager) {
			this.pager = pager;
			// Replaces any listener previously set on the pager.
			this.pager.setOnPageChangeListener(this);
			invalidate();
		}
	}

	public void setCurrentItem(int item) {
		if (this.pager != null) {
			this.pager.setCurrentItem(item);
			activeDot = item;
			invalidate();
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null)
			return;
		// The pager must have an adapter by now; its count and current item are re-read each
		// frame.
		setDotCount(pager.getAdapter().getCount());
		setActiveDot(pager.getCurrentItem());
		Drawable dot = dotDrawable;
		if (dot == null)
			return;
		int count = dotCount;
		int h = dot.getIntrinsicHeight();
		int w = dot.getIntrinsicWidth();
		// Example: 3 dots 8 px wide with 10 px spacing span 3 * 18 - 10 = 44 px; the trailing gap
		// is not counted.
		int dotWidth = Math.max(0, count * (w + dotSpacing) - dotSpacing);
		contentRect.set(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		// Centers the dot row inside the padded area.
		Gravity.apply(Gravity.CENTER, dotWidth, h, contentRect, dotsRect);
		canvas.save();
		canvas.translate(dotsRect.left, dotsRect.top);
        for (int i = 0; i < count; i++) {
			if (dot.isStateful()) {
				int[] state = getDrawableState();
				if (i == activeDot)
					state = activeStates;
				dot.setState(state);
			}
			dot.draw(canvas);
			canvas.translate(w + dotSpacing, 0.0F);
		}

		canvas.restore();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable dot = dotDrawable;
		int dotHeight = 0;
        int dotWidth = 0;
		if (dot != null) {
			dotHeight = dot.getIntrinsicHeight();
			dotWidth = dot.getIntrinsicWidth();
			dotWidth *= dotCount;
			dotWidth += (dotCount - 1) * dotSpacing;
		}
		int pLeft = getPaddingLeft();
		int pRight = getPaddingRight();
		int pTop = getPaddingTop();
		int pBottom = getPaddingBottom();
		dotWidth += pLeft + pRight;
		dotHeight += pTop + pBottom;
		setMeasuredDimension(resolveSize(dotWidth, widthMeasureSpec),
				resolveSize(dotHeight, heightMeasureSpec));
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		activeDot = position;
        setActiveDot(activeDot);
	}

	@Override
	public void onPageSelected(int i) {

	}
}
