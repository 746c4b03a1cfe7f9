/*
 * Contract the sticky list needs beyond SectionIndexer: telling header rows apart, building a
 * section's header view, and giving its header id.
 */
package com.drarono.cheguwen.view.stickyheaderlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

public interface StickyAdapter extends SectionIndexer
{



    public boolean isSectionHeader(int position);

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public int getSectionHeaderId(int section);

    public int getCount();
}
