/*
 * Callback that reports a view and its new selected state.
 */
package com.drarono.cheguwen.callback;

import android.view.View;

public interface ViewSelectListener {

    void onViewSelectedChanged(View v, boolean selected);
}
