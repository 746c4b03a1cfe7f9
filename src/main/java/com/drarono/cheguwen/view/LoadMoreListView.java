/*
 * A ListView that asks a listener for more rows when the user scrolls to the end. It installs
 * itself as the list's real scroll listener and forwards events to any listener set by callers.
 * The scroll state and the isLoading and canLoadMore flags decide whether to show the footer's
 * progress bar, show its no-more text, or call onLoadMore. The caller must end each load with
 * onLoadComplete.
 */
package com.drarono.cheguwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarono.cheguwen.R;

public class LoadMoreListView extends ListView implements
		AbsListView.OnScrollListener {
	private OnLoadMoreListener loadMoreListener;
	private AbsListView.OnScrollListener userScrollListener;

	private RelativeLayout footerView;
	private TextView noMoreText;
	private ProgressBar loadingProgress;
	private LayoutInflater inflater;

	private int scrollState;

	private boolean isLoading = false;

	private boolean canLoadMore = true;

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFooter(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	public LoadMoreListView(Context context) {
		super(context);
		initFooter(context);
	}

	private void initFooter(Context context) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = (RelativeLayout) inflater.inflate(
				R.layout.load_more_footer, this, false);
		noMoreText = (TextView) footerView.findViewById(R.id.no_more_textView);
		loadingProgress = (ProgressBar) footerView
				.findViewById(R.id.load_more_progressBar);
		// isSelectable is false, so the footer cannot be clicked or selected, yet it still counts
		// in totalItemCount.
		addFooterView(footerView, null, false);
		// Goes through super because the override below only records a caller's listener. This
		// registration is what makes onScroll and onScrollStateChanged run at all.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		userScrollListener = onScrollListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		loadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScroll(AbsListView absListView, int firstvisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (userScrollListener != null)
			userScrollListener.onScroll(absListView, firstvisibleItem,
					visibleItemCount, totalItemCount);

		if (loadMoreListener != null) {
			// When all rows fit on screen, footer included, both indicators are hidden and no load
			// starts.
			if (visibleItemCount == totalItemCount) {
				loadingProgress.setVisibility(View.GONE);
				noMoreText.setVisibility(View.GONE);
				return;
			}

			// True once the last row is visible: with first 10 and 6 visible, 16 >= 16 total.
			boolean loadMore = firstvisibleItem + visibleItemCount >= totalItemCount;
			// A non-idle scroll state is required, so loads start only while the list is being
			// scrolled, not from layout passes while it is still.
			if (!isLoading && loadMore && scrollState != SCROLL_STATE_IDLE) {
				if (!canLoadMore) {
					noMoreText.setVisibility(View.VISIBLE);
				} else {
					loadingProgress.setVisibility(View.VISIBLE);
					noMoreText.setVisibility(View.INVISIBLE);
					// Set before the callback, so further scroll events are ignored until
					// onLoadComplete clears it.
					isLoading = true;
					notifyLoadMore();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int newState) {
		this.scrollState = newState;
		if (userScrollListener != null)
			userScrollListener.onScrollStateChanged(absListView, newState);
	}

	/**
	 * Also hides the no-more text, which shows again on the next scroll to the end while
	 * canLoadMore is false.
	 */
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		noMoreText.setVisibility(View.INVISIBLE);
	}

	public void notifyLoadMore() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	public void onLoadComplete() {
		isLoading = false;
		loadingProgress.setVisibility(View.GONE);
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

}
