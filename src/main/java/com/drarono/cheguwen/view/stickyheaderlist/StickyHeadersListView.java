/*
 * A ListView that registers itself as its own scroll listener and passes each event on to any
 * listener set through setOnScrollListener. On every scroll it finds the section of the first
 * visible adapter row and obtains that section's header view from the adapter, reusing the
 * previous view while the header id is unchanged. It measures the view by hand and draws it pinned
 * over the top in dispatchDraw. The pinned view is shifted up while the next in-list header pushes
 * into it. In-list headers scrolled above the top are hidden under it. SectionItemClickListener
 * turns flat click positions into a section and a relative index.
 */
package com.drarono.cheguwen.view.stickyheaderlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyHeadersListView extends ListView implements AbsListView.OnScrollListener{

    private StickyAdapter adapter;

    /**
     * 0 or negative. Example: with a 40px header and the next in-list header's top at 25, the
     * offset is 25 - 40 = -15, so the pinned header is drawn 15px higher.
     */
    private float stickyHeaderOffset;

    /**
     * Holds the header id of the last pinned header, not a section index; it decides whether the
     * old view can be passed to the adapter as convertView.
     */
    private int currentSection = 0;

    AbsListView.OnScrollListener externalScrollListener;

    private boolean stickyEnabled = true;

    /**
     * Section index whose header was last laid out by obtainHeaderView.
     */
    private int stickyHeaderSection = 0;

    private View stickyHeaderView;

    /**
     * Both modes come from the last onMeasure call. widthMode is used when measuring the pinned
     * header.
     */
    int heightMode;

    private int widthMode;

    public StickyHeadersListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Goes through super because the override below only stores the external listener, so this
        // view would otherwise never receive scroll events.
        super.setOnScrollListener(this);
    }

    public StickyHeadersListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public StickyHeadersListView(Context context)
    {
        super(context);
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l)
    {
        // Only stored; onScroll and onScrollStateChanged forward to it before doing their own
        // work.
        externalScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        stickyHeaderView = null;
        // The cast throws ClassCastException unless the adapter implements StickyAdapter. The old
        // pinned view is dropped first so a header from the previous adapter is not drawn.
        this.adapter = (StickyAdapter) adapter;
        super.setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (externalScrollListener != null)
        {
            externalScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (externalScrollListener != null)
            externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // With no pinned header, every visible child is made VISIBLE again, because earlier
        // scrolls may have hidden in-list headers.
        if (adapter == null || adapter.getCount() == 0 || !stickyEnabled || firstVisibleItem < getHeaderViewsCount())
        {
            stickyHeaderView = null;
            stickyHeaderOffset = 0;
            for(int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
            {
                View v = getChildAt(i - firstVisibleItem);
                if (v != null)
                {
                    v.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        // Subtracts the list's header views to turn a list position into an adapter position.
        int first = firstVisibleItem - getHeaderViewsCount();
        int section = adapter.getSectionForPosition(first);
        int sectionHeaderId = adapter.getSectionHeaderId(section);

        // The previous view is reused only when the header id matches the last one, so a header
        // with a different id gets a fresh view.
        stickyHeaderView = obtainHeaderView(
                section,
                currentSection == sectionHeaderId ? stickyHeaderView : null);
        // Measures again if the view has requested layout, for example after the adapter rebound
        // content into a reused view.
        layoutHeaderView(stickyHeaderView);
        currentSection = sectionHeaderId;

        stickyHeaderOffset = 0;
        // Loops over adapter positions and maps each to a child index with i - first.
        for(int i = first ; i < first + visibleItemCount ; i++)
        {
            if (adapter.isSectionHeader(i))
            {
                View sectionHeader = getChildAt(i - first);
                float headerTop = sectionHeader.getTop();
                float pinnedHeaderHeight = stickyHeaderView.getMeasuredHeight();
                sectionHeader.setVisibility(View.VISIBLE);
                // A header whose top is inside the pinned header's height pushes the pinned header
                // up. A header at or above the top is hidden, since the pinned copy covers that
                // spot.
                if (pinnedHeaderHeight >= headerTop && headerTop > 0)
                {
                    stickyHeaderOffset = headerTop - sectionHeader.getHeight();
                }
                else if (headerTop <= 0)
                {
                    sectionHeader.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Redraws so dispatchDraw picks up the new view and offset.
        invalidate();
    }

    private View obtainHeaderView(int section, View oldView)
    {
        // A layout pass is needed when the section changes or there is no old view to reuse.
        boolean shouldLayout = section != stickyHeaderSection || oldView == null;
        View view = adapter.getSectionHeaderView(section, oldView, this);
        if (shouldLayout)
        {
            // a new section, thus a new header. We should lay it out again
            layoutHeaderView(view);
            stickyHeaderSection = section;
        }
        return view;
    }

    private void layoutHeaderView(View v)
    {
        // Measures only when the view requests layout. Width is the list's measured width with the
        // last width mode. Height is exact when the layout params give a positive height;
        // otherwise it is unspecified, so the view takes its natural height.
        if (v.isLayoutRequested())
        {
            int widthSpec = MeasureSpec.makeMeasureSpec(
                    this.getMeasuredWidth(),
                    widthMode);
            int heightSpec;
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params != null && params.height > 0)
            {
                heightSpec = MeasureSpec.makeMeasureSpec(
                        params.height,
                        MeasureSpec.EXACTLY);
            }
            else
            {
                heightSpec = MeasureSpec.makeMeasureSpec(
                        0,
                        MeasureSpec.UNSPECIFIED);
            }
            v.measure(widthSpec, heightSpec);
            // Laid out at the origin; dispatchDraw moves it with a canvas translation instead.
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first so the pinned header overlays them. The clip keeps the
        // translated header within its own height.
        super.dispatchDraw(canvas);
        if (adapter == null || !stickyEnabled || stickyHeaderView == null)
            return;

        int restoreCount = canvas.save();
        canvas.translate(0, stickyHeaderOffset);
        canvas.clipRect(0, 0, getWidth(), stickyHeaderView.getMeasuredHeight());
        stickyHeaderView.draw(canvas);
        canvas.restoreToCount(restoreCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
    }

    /**
     * Overload that accepts only a SectionItemClickListener, so clicks reach the section-aware
     * callbacks.
     */
    public void setOnItemClickListener(SectionItemClickListener listener)
    {
        super.setOnItemClickListener(listener);
    }

    public static abstract class SectionItemClickListener
            implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Removes the list's header views from the count; a negative result means one of those
            // views was tapped, and it is ignored.
            position -= ((StickyHeadersListView)parent).getHeaderViewsCount();
            if (position < 0)
                return; // header was clicked
            SectionedAdapter adapter;
            // An exact class check unwraps the HeaderViewListAdapter that ListView uses when it
            // has header views. Either way, the adapter must be a SectionedAdapter or the cast
            // throws.
            if(parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)){
                adapter = (SectionedAdapter)((HeaderViewListAdapter)parent.getAdapter())
                        .getWrappedAdapter();
            }else{
                adapter = (SectionedAdapter)parent.getAdapter();
            }
            int section = adapter.getSectionForPosition(position);
            int relativePosition = adapter.getPositionInSection(position);
            // -1 is what getPositionInSection returns for a section's header row.
            if (relativePosition == -1)
            {
                onSectionHeaderClick(parent, view, section, id);
            }
            else
            {
                onSectionItemClick(parent, view, section, relativePosition, id);
            }
        }

        public abstract void onSectionHeaderClick(AdapterView<?> parent, View view, int section, long id);

        public abstract void onSectionItemClick(AdapterView<?> parent, View view, int section, int relativePosition, long id);

    }
}
