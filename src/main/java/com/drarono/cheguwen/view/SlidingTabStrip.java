/*
 * Draws the decorations under a row of child tab views: a coloured indicator under the selected
 * tab, a thin border along the whole bottom edge, and vertical dividers between tabs.
 * setPositionAndOffset records the selected index and the fraction scrolled toward the next tab,
 * then invalidates the view. onDraw uses those two values to interpolate the indicator's edges and
 * colour between the two tabs. Colours come from customizer when it is set, otherwise from the
 * built-in SimpleTabColorizer, whose divider colour the constructor derives from the theme's
 * foreground colour.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 滑动的Tab项显示
 */
class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 2;
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    private static final int SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderColor;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final Paint dividerPaint;
    private final float dividerHeight;

    /**
     * Index of the child tab that the indicator is drawn from.
     */
    private int selectedPosition;
    /**
     * Fraction from 0 to 1 of the way the indicator has moved toward the tab after
     * selectedPosition.
     */
    private float selectionOffset;

    SlidingTabLayout.TabColorizer customizer;
    private final SimpleTabColorizer defaultColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, and clearing this flag makes the strip's own drawing
        // run.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density; //像素密度
        TypedValue outValue = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);//获取colorForeground值

        // The resolved attribute's data is used directly as an ARGB colour.
        final int themeForegroundColor = outValue.data;//获取主题中定义的前景颜色

        // Keeps the foreground's RGB and replaces its alpha with the border alpha.
        bottomBorderColor = withAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultColorizer = new SimpleTabColorizer();

        defaultColorizer.setIndicatorColors(SELECTED_INDICATOR_COLOR);

        defaultColorizer.setDividerColors(withAlpha(themeForegroundColor,
                DEFAULT_DIVIDER_COLOR_ALPHA));

        // Converts dips to pixels, truncating; at density 3.0, 2 dp gives 6 px.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        // A fraction of the strip's height, so 0.5 makes each divider half as tall as the strip.
        dividerHeight = DEFAULT_DIVIDER_HEIGHT;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * 设置透明度
     * @param color
     * @param alpha
     * @return
     */
    private static int withAlpha(int color, byte alpha) {
        // The colour's own alpha is discarded; only its RGB is kept.
        return Color.argb(alpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * 融合颜色
     * @param color1
     * @param color2
     * @param ratio
     * @return
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // ratio weights color1; with red channels 200 and 40 and a ratio of 0.25, red becomes
        // 200*0.25 + 40*0.75 = 80. The result is always opaque.
        final float inverseRation = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
        return Color.rgb((int) r, (int) g, (int) b);
    }


    /**
     * Called with the tab index and the scroll offset; values are stored unchecked and applied on
     * the next draw.
     */
    void setPositionAndOffset(int position, float ratio) {
        selectedPosition = position;
        selectionOffset = ratio;
        invalidate();
    }

    /**
     * 底下指示线 分隔线
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // Clamps the fraction to the range 0 to 1 and then scales it, so a 48 px strip at 0.5
        // gives 24 px dividers.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customizer != null ? customizer : defaultColorizer;

        // 当子view大于0时在底部划线
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);//得到选中项
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending happens only while partly scrolled and when a next tab exists; on the last
            // tab the indicator stays put.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next tab's colour is weighted by the offset, so the result is the
                    // current colour at 0 and nears the next colour toward 1.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // With the current tab's left edge at 0, the next tab's at 200 and an offset of
                // 0.25, the indicator's left edge is 50.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The indicator is inset 16 dp on each side and fills the bottom
            // selectedIndicatorThickness pixels.
            canvas.drawRect(left+(int) (16 * getResources().getDisplayMetrics().density), height - selectedIndicatorThickness, right-(int) (16 * getResources().getDisplayMetrics().density),
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge

        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws childCount - 1 dividers, one at the right edge of every tab except the last.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * 默认自定义底部线
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        /**
         * Colours are picked by position modulo the array length, so a single colour applies to
         * every tab.
         */
        private int[] indicatorColors;
        private int[] dividerColors;

        //获取指示线颜色
        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        //获取分隔线颜色
        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        //设置指示线颜色
        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        //设置分隔线颜色
        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
