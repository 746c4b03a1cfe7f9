// Stand-in for the maker's own library com.feedss.lib (not served): adapter whose ViewHolder returns typed child views.
package com.feedss.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class CommonAdapter<T> extends FeedssBaseAdapter<T> {

    public CommonAdapter(Context context, List<T> data) {
        super(context, data);
    }

    public abstract int getLayoutId(int position);

    public abstract View bindView(int position, View convertView, ViewHolder holder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = getLayoutId(position);
        ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag(layoutId);
        if (holder == null) {
            convertView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(layoutId, holder);
        }
        return bindView(position, convertView, holder);
    }

    public static class ViewHolder {
        private final BaseListAdapter.ViewHolder views;

        public ViewHolder(View root) {
            views = new BaseListAdapter.ViewHolder(root);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            return (V) views.findView(id);
        }
    }
}
