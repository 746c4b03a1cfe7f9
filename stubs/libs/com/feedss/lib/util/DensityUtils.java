// Stand-in for the maker's own library com.feedss.lib (not served): dp to pixels and scaled view sizes.
package com.feedss.lib.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Sets the view's width/height to dp * scale; a size of 0 leaves that side as it is. */
    public static void setViewSize(Context context, View view, int widthDp, int heightDp, float scale) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (widthDp > 0) {
            params.width = dp2px(context, widthDp * scale);
        }
        if (heightDp > 0) {
            params.height = dp2px(context, heightDp * scale);
        }
        view.setLayoutParams(params);
    }
}
