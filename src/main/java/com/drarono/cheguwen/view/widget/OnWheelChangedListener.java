/*
 * Called with the wheel and its old and new current index.
 */
package com.drarono.cheguwen.view.widget;

/**
 * 滚轮当前项改变的回调
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
