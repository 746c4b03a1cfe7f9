/*
 * Binds each LeftItem to one row of a single shared row layout. The base adapter supplies the item
 * and a view holder, and bindView copies the item's icon id, title and arrow id into the three
 * views it finds by id.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.LeftItem;

/**
 * Rows of MainActivity's left menu: icon, title, arrow.
 */
public class LeftMenuAdapter extends BaseListAdapter<LeftItem> {

    public LeftMenuAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.layout_left_item;
    }

    @Override
    public View bindView(int i, View view, ViewHolder holder) {
        LeftItem item = getItem(i);
        ((ImageView) holder.findView(R.id.iv_left_icon)).setImageResource(item.getIcon());
        ((TextView) holder.findView(R.id.tv_left_title)).setText(item.getTitle());
        ((ImageView) holder.findView(R.id.iv_left_more)).setImageResource(item.getMoreIcon());
        // The view passed in is returned as is; only its children change.
        return view;
    }
}
