// Stand-in for the maker's own library com.feedss.lib (not served): adapter that inflates a row layout and binds it through a ViewHolder.
package com.feedss.lib;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseListAdapter<T> extends FeedssBaseAdapter<T> {

    public BaseListAdapter(Context context) {
        this(context, null);
    }

    public BaseListAdapter(Context context, List<T> data) {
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

    /** Caches the row's child views by id. */
    public static class ViewHolder {
        private final View root;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View root) {
            this.root = root;
        }

        public View findView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = root.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}
