// Stand-in for the maker's own library com.feedss.lib (not served): a BaseAdapter that keeps its Context.
package com.feedss.lib;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class SimpleListAdapter extends BaseAdapter {

    protected Context mContext;

    public SimpleListAdapter(Context context) {
        mContext = context;
    }
}
