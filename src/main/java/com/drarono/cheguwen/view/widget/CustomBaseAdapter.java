/*
 * Builds each list row for SwipeListView as a horizontal LinearLayout. The subclass's item view
 * comes first at full width, then its delete view, the second child whose width SwipeListView
 * reads as the swipe distance. Every call builds a new row.
 */
package com.drarono.cheguwen.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * SwipeListView的适配器：每行是一个横向布局，内容视图占满整行，删除按钮在右侧屏幕外，左滑时露出
 */
public abstract class CustomBaseAdapter extends BaseAdapter {

    protected Context context;

    public CustomBaseAdapter(Context context) {
        this.context = context;
    }

    protected abstract View createItemView(int position);

    protected abstract View createDeleteView(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Full width pushes the delete view past the right edge, where it stays until the row is
        // scrolled left.
        row.addView(createItemView(position), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(createDeleteView(position));
        return row;
    }
}
