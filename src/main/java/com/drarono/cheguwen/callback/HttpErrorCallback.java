/*
 * Base for response callbacks that adds a helper showing a server error's message as a toast.
 */
package com.drarono.cheguwen.callback;

import android.text.TextUtils;

import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.utils.ToastUtils;

/**
 * http错误回调类
 */
public abstract class HttpErrorCallback<T> implements ResponseCallback<T> {

    public void showHttpError(HttpErrorBean errObj) {
        // A null or empty message shows nothing.
        if (!TextUtils.isEmpty(errObj.getMessage())) {
            ToastUtils.showToast(errObj.getMessage());
        }
    }
}
