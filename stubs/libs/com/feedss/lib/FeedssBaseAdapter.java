// Stand-in for the maker's own library com.feedss.lib (not served): a list-backed BaseAdapter.
package com.feedss.lib;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class FeedssBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mData;

    public FeedssBaseAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data == null ? new ArrayList<T>() : data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getData() {
        return mData;
    }

    /** Takes the list as the adapter's data and redraws. */
    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        if (items != null) {
            mData.addAll(items);
        }
    }

    public void clearItems() {
        mData.clear();
    }
}
