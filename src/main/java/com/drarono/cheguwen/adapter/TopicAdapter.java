/*
 * Binds TopicList posts into adapter_ask_item rows. Each row shows an avatar loaded through
 * ImageUtils with the default head options, plus the user name, creation time, source, title,
 * summary, city and answer count. A missing name or time falls back to the same string resource. A
 * missing title or summary hides its view instead of leaving an empty line.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.TopicList;
import com.drarono.cheguwen.utils.ImageUtils;

import java.util.List;

/**
 * 说说列表适配器。
 */
public class TopicAdapter extends BaseListAdapter<TopicList> {

    public TopicAdapter(Context context, List<TopicList> list) {
        super(context, list);

    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.adapter_ask_item;
    }

    @Override
    public View bindView(int position, View view, ViewHolder holder) {
        ImageView userHeaderImg = (ImageView) holder.findView(R.id.iv_user_head);

        TextView tv_user_name = (TextView) holder.findView(R.id.tv_user_name);
        TextView tv_create_data = (TextView) holder.findView(R.id.tv_create_data);
        TextView tv_topic_from = (TextView) holder.findView(R.id.tv_topic_from);

        TextView tv_topic_title = (TextView) holder.findView(R.id.tv_topic_title);
        TextView tv_topic_content = (TextView) holder.findView(R.id.tv_topic_content);
        TextView tv_city = (TextView) holder.findView(R.id.tv_city);
        TextView tv_reply_num = (TextView) holder.findView(R.id.tv_reply_num);

        TopicList tl = getItem(position);
        ImageUtils.display(tl.getUser_avatar(), userHeaderImg, ImageUtils.defaultHeadOptions);

        // 1.昵称
        if (TextUtils.isEmpty(tl.getUser_name())) {
            tv_user_name.setText(this.mContext.getResources().getString(R.string.topic_user_name_isempty));
        } else {
            tv_user_name.setText(tl.getUser_name());
        }

        // 2.时间
        if (TextUtils.isEmpty(tl.getCreate_time())) {
            tv_create_data.setText(this.mContext.getResources().getString(R.string.topic_user_name_isempty));
        } else {
            tv_create_data.setText(tl.getCreate_time());
        }

        // 3.来自
        tv_topic_from.setText(this.mContext.getResources().getString(R.string.topic_from) + tl.getSource_name());

        setTextOrHide(tv_topic_title, tl.getTitle());
        setTextOrHide(tv_topic_content, tl.getSummary());
        tv_city.setText(tl.getCity_name());
        // If the count is an int, passing it straight to setText would pick the resource-id
        // overload. The concatenation gives its decimal text instead.
        tv_reply_num.setText("" + tl.getAnswer_count());
        return view;
    }
    
    /**
     * Sets visibility both ways on every call, so a row reused from a hidden state is shown again
     * once it has text.
     */
    void setTextOrHide(TextView textView,String text){
        if(TextUtils.isEmpty(text)){
            textView.setVisibility(View.GONE);
        }else{
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

}
