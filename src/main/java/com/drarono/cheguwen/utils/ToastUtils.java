/*
 * Shows a short default-style toast through the shared ToastManager using the application context.
 */
package com.drarono.cheguwen.utils;

import com.drarono.cheguwen.App;

public class ToastUtils {
    public static void showToast(String message) {
        ToastManager.getInstance(App.getAppContext()).show(message);
    }
}
