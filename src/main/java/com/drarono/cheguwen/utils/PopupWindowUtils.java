/*
 * Builds a PopupWindow of a given size in dp that takes focus and can be dismissed by touching
 * outside it.
 */
package com.drarono.cheguwen.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.feedss.lib.util.DensityUtils;

public class PopupWindowUtils {
    /**
     * 创建一个弹出窗口
     */
    public static PopupWindow createPopupWindow(Context context, View popupView, int width, int height) {
        popupView.setFocusable(true); // 这个很重要
        popupView.setFocusableInTouchMode(true);
        final PopupWindow popupWindow = new PopupWindow(popupView);
        // Width and height arrive in dp and are converted to pixels.
        popupWindow.setWidth(DensityUtils.dp2px(context, width));
        popupWindow.setHeight(DensityUtils.dp2px(context, height));
        // A transparent background is set alongside outside-touchable, because on older Android
        // versions outside touches only dismiss popups that have a background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }
}
