/*
 * Binds UsedCarClientBean records into the same fragment_mybook row layout that BookAdapter uses.
 * Each row shows the customer name, model names, phone, intention level, creation time and a
 * status label chosen by status code. An 11-character phone is masked to its first three and last
 * four characters.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.utils.StringUtils;

import java.util.List;

public class UsedCarClientAdapter extends BaseListAdapter<UsedCarClientBean> {
	public UsedCarClientAdapter(Context context, List<UsedCarClientBean> list) {
		super(context, list);
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.fragment_mybook;
	}

	@Override
	public View bindView(int i, View view, ViewHolder holder) {
		TextView tv_book_customer = (TextView) holder.findView(R.id.clue_customer);
		TextView tv_book_intention = (TextView) holder.findView(R.id.clue_intention);
		TextView tv_book_phone = (TextView) holder.findView(R.id.clue_phone);
		TextView tv_book_modify_time = (TextView) holder.findView(R.id.tv_clue_modify_time);
		TextView tv_book_buycar_time = (TextView) holder.findView(R.id.clue_buycar_time);
		TextView tv_book_type = (TextView) holder.findView(R.id.tv_clue_status);
		UsedCarClientBean client = getItem(i);
		tv_book_customer.setText(StringUtils.orNotAvailable(client.getClues_userName()));
		tv_book_intention.setText(StringUtils.orNotAvailable(client.getClues_model_names()));
		String phone = client.getClues_phone();
		// For example, an 11-character value "abcdefghijk" shows as "abc****hijk". Any other
		// length is shown unchanged through orNotAvailable.
		tv_book_phone.setText(StringUtils.orNotAvailable((client.getClues_phone().length() == 11) ? phone.substring(0, 3) + "****"
				+ phone.substring(phone.length() - 4) : phone));
		tv_book_modify_time.setText("最新变更时间" + client.getCreate_time());
		tv_book_buycar_time.setText(StringUtils.orNotAvailable(client.getIntention_level_name()));
		// Codes 1 and 5 give an empty label, and 2, 3, 4 and 6 give fixed labels. Any other code
		// leaves the label's current text as it is.
		switch (client.getClues_status()) {
		case 1:
			tv_book_type.setText("");
			break;
		case 2:
			tv_book_type.setText("未接单");
			break;
		case 3:
			tv_book_type.setText("已接单");
			break;
		case 4:
			tv_book_type.setText("已成交");
			break;
		case 5:
			tv_book_type.setText("");
			break;
		case 6:
			tv_book_type.setText("已支付");
			break;
		default:
			break;
		}

		return view;

	}

}
