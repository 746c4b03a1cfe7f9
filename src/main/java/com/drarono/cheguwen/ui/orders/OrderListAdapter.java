/*
 * Shows orders in a list, using layout_order_item for every row and handing all view binding to
 * OrderHelper.bindOrderItem, so these rows match anything else bound by that helper.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.view.View;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Order;

public class OrderListAdapter extends BaseListAdapter<Order> {

	public OrderListAdapter(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.layout_order_item;
	}

	@Override
	public View bindView(int position, View convertView, BaseListAdapter.ViewHolder viewHolder) {
		OrderHelper.bindOrderItem(viewHolder, getItem(position));
		return convertView;
	}
}
