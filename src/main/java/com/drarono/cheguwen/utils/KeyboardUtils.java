/*
 * Hides the soft keyboard by closing input for the activity's decor-view window token, which works
 * whichever view holds focus.
 */
package com.drarono.cheguwen.utils;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

/**
 * @Description: 键盘工具类
 */
public class KeyboardUtils {

    public static void hideKeyboard(Activity act) {
        InputMethodManager inputmanger = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputmanger != null) {
            inputmanger.hideSoftInputFromWindow(act.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
