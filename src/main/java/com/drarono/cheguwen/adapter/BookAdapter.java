/*
 * Binds Book records into fragment_mybook rows through BaseListAdapter, which supplies getItem and
 * the ViewHolder view lookup. Each row shows the customer name, make plus model, a masked phone,
 * the intention level name, the creation time and a status label chosen from the status code. The
 * name, make and model, phone and intention level go through StringUtils.orNotAvailable.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Book;
import com.drarono.cheguwen.utils.StringUtils;

import java.util.List;

public class BookAdapter extends BaseListAdapter<Book> {

    public BookAdapter(Context context, List<Book> list) {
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
        Book book = getItem(i);
        tv_book_customer.setText(StringUtils.orNotAvailable(book.getClues_userName()));
        // Unlike the other fields, the creation time is not passed through orNotAvailable; it is
        // appended directly after the fixed label.
        tv_book_modify_time.setText("最新变更时间" + book.getCreate_time());
        tv_book_intention.setText(StringUtils
                .orNotAvailable(book.getClues_make_name() + book.getClues_model_name()));
        String phone = book.getClues_phone();
        // Only 11-character numbers are masked, keeping the first 3 and last 4: "12345678901"
        // becomes "123****8901". Other lengths are shown unchanged, and a missing one as not available.
        tv_book_phone.setText(StringUtils.orNotAvailable((phone != null && phone.length() == 11) ? phone.substring(0, 3)
                + "****" + phone.substring(phone.length() - 4) : phone));
        tv_book_buycar_time.setText(StringUtils.orNotAvailable(book.getIntention_level_name()));
        // Codes 1 and 5 clear the label, while 2, 3, 4 and 6 each set a fixed label. Any other
        // code leaves the label's current text as it is.
        switch (book.getClues_status()) {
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
