/*
 * Shows BankBean entries through BaseListAdapter, one text_listitem row per bank. Each row's
 * single TextView shows that bank's name, taken from the item at the row position.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.BankBean;

public class BankAdapter extends BaseListAdapter<BankBean> {

    public BankAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.text_listitem;
    }

    @Override
    public View bindView(int i, View view, ViewHolder holder) {
        TextView tv_item = (TextView) holder.findView(R.id.tv_item);
        tv_item.setText(getItem(i).getBank_name());
        return view;
    }

}
