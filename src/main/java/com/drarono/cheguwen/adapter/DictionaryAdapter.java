/*
 * Lists UsedCarBasicBean dictionary names in text_listitem rows and highlights one selected row.
 * setSelectedPosition stores the index and refreshes the list. bindView then paints that row with
 * the highlight color and every other row white.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.UsedCarBasicBean;

public class DictionaryAdapter extends BaseListAdapter<UsedCarBasicBean> {

    /**
     * -1 means no row is selected, since no list index can equal it.
     */
    private int selectedPosition = -1;

    public DictionaryAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.text_listitem;
    }

    @Override
    public View bindView(int i, View view, ViewHolder holder) {
        TextView tv_item = (TextView) holder.findView(R.id.tv_item);
        tv_item.setText(getItem(i).getDic_name());
        if (selectedPosition == i) {
            tv_item.setBackgroundColor(Color.parseColor("#30000000"));
        } else {
            tv_item.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        return view;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

}
