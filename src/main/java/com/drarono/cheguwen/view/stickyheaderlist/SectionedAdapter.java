/*
 * Flattens sections into a single list in which each section takes one header row followed by its
 * item rows. Subclasses supply the section count, the item counts, the items and the views. Flat
 * positions are mapped to a section and an index within it by walking the cumulative section
 * sizes. The results are memoized in SparseArrays and in two int counters, and both notify methods
 * clear them. Subclasses must call one of those methods after their data changes, or stale
 * positions and counts will be served.
 */
package com.drarono.cheguwen.view.stickyheaderlist;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedAdapter extends BaseAdapter implements StickyAdapter {

    /**
     * Static and never reassigned, so all instances share it and getSectionHeaderId returns 0 for
     * every section.
     */
    private static int sectionHeaderId = 0;

    private static int regularViewType = 0;



    public int getRegularViewType()
    {
        return regularViewType;
    }

    /**
     * Headers use view type 1 and items use view type 0, which gives getViewTypeCount 1 + 1 = 2
     * types.
     */
    public int getHeaderViewType()
    {
        return 1;
    }

    public int getItemViewTypeCount(){
        return 1;
    }

    /**
     * sectionCache and positionInSectionCache are keyed by flat position, while sectionStartCache
     * and sectionSizeCache are keyed by section index.
     */
    SparseArray<Integer> sectionCache = new SparseArray<Integer>();
    SparseArray<Integer> positionInSectionCache = new SparseArray<Integer>();
    SparseArray<Integer> sectionStartCache = new SparseArray<Integer>();
    SparseArray<Integer> sectionSizeCache = new SparseArray<Integer>();

    @Override
    public void notifyDataSetChanged() {
        // Caches are cleared before super is called, because super makes the list re-query
        // getCount and the views, and those queries must already see the new sizes.
        sectionCache.clear();
        sectionSizeCache.clear();
        positionInSectionCache.clear();
        sectionStartCache.clear();
        totalCountCache = -1;
        sectionCountCache = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        sectionCache.clear();
        sectionSizeCache.clear();
        positionInSectionCache.clear();
        sectionStartCache.clear();
        totalCountCache = -1;
        sectionCountCache = -1;
        super.notifyDataSetInvalidated();
    }



    /**
     * Walks the header offsets, where each section advances the running sum by its size plus one.
     * With sizes [2,3] the headers sit at 0 and 3, so position 3 is true and 4 is false.
     */
    @Override
    public boolean isSectionHeader(int position)
    {
        boolean headerFound = false;
        int sum = 0;
        for(int section = 0; section < getSectionCountCached(); section++)
        {
            if (position == sum)
            {
                headerFound = true;
                break;
            }
            else if (position < sum)
            {
                break; // we've already passed the section
            }
            sum += getSectionSizeCached(section) + 1;
        }
        return headerFound;
    }

    /**
     * With sizes [2,3], rows 0–2 belong to section 0 and rows 3–6 to section 1. Position 5 fails
     * the range [0,3), matches [3,7) and yields 1. A position past the end returns 0 and is not
     * cached.
     */
    public int findSection(int position){
        Integer section = sectionCache.get(position);
        if(section==null){
            section = 0;
            int sum = 0;
            for(;section < getSectionCountCached(); section++) {
                int nextSum = sum + getSectionSizeCached(section) + 1;
                if (position >= sum && position < nextSum) {
                    break;
                }
                sum = nextSum;
            }
            if(section>=getSectionCountCached()) return 0;
            sectionCache.put(position, section);
        }
        return section;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        return findSection(position);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        Integer sectionStart = sectionStartCache.get(sectionIndex);
        if(sectionStart!=null){
            return sectionStart;
        }
        int position = 0;
        for(int section = 0; section < sectionIndex; section++)
        {
            position += getSectionItemCount(section) + 1;
        }
        // item count + header
        return position;
    }

    /**
     * A header row yields -1 because it sits one before its first item. With sizes [2,3], position
     * 3 gives -1 and position 5 gives 1. An out-of-range position returns 0 uncached.
     * SectionItemClickListener treats -1 as a header click.
     */
    public int getPositionInSection(int position)
    {
        Integer offset = positionInSectionCache.get(position);
        if(offset==null){
            int offset_ = 0;
            int sum = 0;
            for(int section = 0 ; section < getSectionCountCached(); section++) {
                int nextSum = sum + getSectionSizeCached(section) + 1;
                if (position >= sum && position < nextSum) {
                    offset_ = position - sum - 1;
                    positionInSectionCache.put(position, offset_);
                    return offset_;
                }
                sum = nextSum;
            }
            return offset_;
        }else{
            return offset;
        }
    }

    public abstract Object getItemAt(int section, int position);

    @Override
    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    /**
     * -1 marks the count as not yet computed; the notify methods reset it to that value.
     */
    private int getSectionCountCached()
    {
        if (sectionCountCache < 0)
        {
            sectionCountCache = getSectionCount();
        }
        return sectionCountCache;
    }

    private int getSectionSizeCached(int section)
    {
        Integer size = sectionSizeCache.get(section);
        if(size==null){
            size = getSectionItemCount(section);
            sectionSizeCache.put(section,size);
        }
        return size;
    }

    private int totalCountCache = -1;
    private int sectionCountCache = -1;

    @Override
    public int getCount()
    {
        // Each section contributes its items plus one header row, so sizes [2,3] give 7 rows.
        if (totalCountCache < 0)
        {
            int c = 0;
            for(int section = 0; section < getSectionCountCached(); section++)
            {
                c += getSectionSizeCached(section) + 1;
            }
            totalCountCache = c;
        }
        return totalCountCache;
    }

    @Override
    public Object getItem(int position)
    {
        // For a header row this passes -1 as the position within the section to getItemAt.
        return getItemAt(findSection(position), getPositionInSection(position));
    }

    @Override
    public long getItemId(int position)
    {
        return getItemIdAt(findSection(position), getPositionInSection(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (isSectionHeader(position))
        {
            return getSectionHeaderView(findSection(position), convertView, parent);
        }
        else
        {
            return getItemView(findSection(position), getPositionInSection(position), convertView, parent);
        }
    }

    public abstract long getItemIdAt(int section,int position);


    @Override
    public int getSectionHeaderId(int section)
    {
        return sectionHeaderId;
    }

    @Override
    public int getViewTypeCount() {
        return getHeaderViewType() + getItemViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)   //获得某个row的模板
    {
        // A header's type is 1 plus its header id. That id is 0 here, so every header has type 1
        // and items have type 0.
        if(isSectionHeader(position))
        {
            int section = findSection(position);
            int sectionHeaderId = getSectionHeaderId(section);
            return getHeaderViewType() + sectionHeaderId;
        }else{
            return getRegularViewType();
        }
    }
}
