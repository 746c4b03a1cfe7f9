/*
 * Keeps a tab strip in step with a ViewPager. setViewPager builds one equally weighted TextView
 * tab per adapter page, wires each tap to setCurrentItem and registers an inner listener on the
 * pager. That listener passes the page position and offset to SlidingTabStrip, scrolls so the
 * current tab stays in view, marks the selected tab and forwards every event to the optional
 * outside listener.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager上方的标签栏，每页一个标题，底部指示线随页面滑动
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * 指示线与分隔线的颜色
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    /**
     * 24dp in pixels, subtracted in scrollToTab so the scrolled-to tab sits that far in from the
     * left edge.
     */
    private final int titleOffset;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * A single instance, kept so it can be removed from the old pager before the new one is
     * attached.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so a few tabs with weight 1 share the
        // full width.
        setFillViewport(true);
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Tabs are cleared first, so a null pager or a pager without an adapter leaves an empty
        // strip.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Without this the old pager would keep driving this strip.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter no tabs are built; pages added later need setViewPager to be called
        // again.
        if (adapter == null) {
            return;
        }
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // Selected tabs take the first colour and all others the second; selectTab sets that
        // state.
        ColorStateList textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{0xFF33B5E5, 0xFF616161});
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setTextColor(textColors);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero-weight-free sharing: WRAP_CONTENT with weight 1 lets every tab take an equal
            // share of the spare width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(viewPager.getCurrentItem());
        // Clamps the current item into the tab range; with zero pages this passes 0.
        tabStrip.setPositionAndOffset(Math.min(viewPager.getCurrentItem(), Math.max(0, adapter.getCount() - 1)), 0f);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab back into view when the view is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For example, with a tab left of 400, a 0.5 offset of a 200 px tab and a 72 px
            // titleOffset, the target is 400 + 100 - 72 = 428.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab with no offset stays flush at scroll 0.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Pages without a matching tab are skipped; the outside listener is still told.
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.setPositionAndOffset(position, positionOffset);
                View selectedTitle = tabStrip.getChildAt(position);
                scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Saved so that onPageSelected can tell whether a drag or a settle is in progress.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // When idle, the indicator and scroll snap straight to the page; during a scroll,
            // onPageScrolled is already moving them.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
                tabStrip.setPositionAndOffset(position, 0f);
                scrollToTab(position, 0);
            }
            // The selected state is updated even when the position has no tab, which then leaves
            // every tab unselected.
            selectTab(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
