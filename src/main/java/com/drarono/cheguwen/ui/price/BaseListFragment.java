/*
 * Wires the swipe layout, list and empty label in onViewCreated, then loads through one path:
 * loadData or refreshData resets to page one, onLoadMore advances startIndex, and both call
 * request, whose response goes first to the subclass's onDataLoaded. The subclass must assign
 * dataList there, since request reads that field right after to fill the adapter and decide
 * whether more pages exist. The first load comes either from a subclass calling loadData or from
 * the deferred check in onResume.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.feedss.lib.FeedssBaseAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分页下拉刷新列表页。getRequestParams() 的请求按 getModelClass() 解析，onDataLoaded 把这一页放进
 * dataList；第一页替换列表，之后的页追加。start_index 即 startIndex（从 1 起），每页 20 条。
 */
public abstract class BaseListFragment<T> extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener {

    protected static final int PAGE_SIZE = 20;

    protected Context context;
    /** 最近一次返回的那一页 */
    protected List dataList = new ArrayList();
    protected int startIndex = 1;
    protected boolean refreshing;
    protected LoadMoreListView listView;
    protected TextView emptyView;
    /** 列表所在的下拉刷新布局 */
    protected View contentView;

    private SwipeRefreshLayout swipeLayout;
    private FeedssBaseAdapter adapter;
    /**
     * Passed to the requester as the third argument of requestXml; loadData replaces it, and
     * refreshData, including a pull-to-refresh, reuses the last value.
     */
    private String method = "1";
    /**
     * Reset on every new view, so a recreated view gets its own first load from onResume unless
     * loadData has already run for it.
     */
    private boolean requested;

    protected abstract String getEmptyText();

    protected abstract Class getModelClass();

    protected abstract Map getRequestParams();

    protected abstract void onDataLoaded(T data);

    protected abstract FeedssBaseAdapter createAdapter();

    public abstract void onItemClick(AbsListView parent, View view, int position, long id);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view.findViewById(R.id.swipe_list);
        swipeLayout = (SwipeRefreshLayout) contentView;
        listView = (LoadMoreListView) view.findViewById(R.id.lv_list);
        emptyView = (TextView) view.findViewById(R.id.tv_list_empty);
        swipeLayout.setColorSchemeResources(R.color.app_bg);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        requested = false;
        bindListeners();
    }

    public void bindListeners() {
        swipeLayout.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseListFragment.this.onItemClick((AbsListView) parent, view, position, id);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 到这时仍未自行加载、且正在显示的页加载第一页
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Because the check is posted, it runs after the current onResume pass, so a
                // subclass that calls loadData in its own onResume after super has already set
                // requested and avoids a second request.
                if (!requested && isResumed() && getUserVisibleHint()) {
                    refreshData();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    public void refreshData() {
        loadData(method);
    }

    /**
     * 从第一页重新加载；method 作为请求的 version 发出。视图尚未建立时不加载。
     */
    public void loadData(String method) {
        this.method = method;
        // Without a view nothing is requested, but the method is still kept for the next
        // refreshData.
        if (getView() == null) {
            return;
        }
        requested = true;
        startIndex = 1;
        setRefreshing(true);
        request(true);
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request so getRequestParams can send the next page; showHttpError
        // steps it back on failure.
        startIndex++;
        request(false);
    }

    public FeedssBaseAdapter getAdapter() {
        return adapter;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        swipeLayout.setRefreshing(refreshing);
    }

    private void request(final boolean firstPage) {
        new NetworkRequester(getActivity()).requestXml(getModelClass(), getRequestParams(), method,
                new HttpErrorCallback<T>() {
                    @Override
                    public void onResponse(T data, String message) {
                        // A reply after the fragment is detached is dropped without touching
                        // views; startIndex keeps its new value in that case.
                        if (!isAdded()) {
                            return;
                        }
                        onDataLoaded(data);
                        // Clearing happens only once the first page has arrived, so a failed
                        // refresh leaves the old rows on screen.
                        if (firstPage) {
                            adapter.clearItems();
                        }
                        if (dataList != null) {
                            adapter.addItems(dataList);
                        }
                        adapter.notifyDataSetChanged();
                        // With PAGE_SIZE 20, a page of 20 items keeps load-more on and a page of 7
                        // turns it off; a null dataList adds nothing and also turns it off.
                        listView.setCanLoadMore(dataList != null && dataList.size() >= PAGE_SIZE);
                        finishLoading();
                    }

                    @Override
                    public void showHttpError(HttpErrorBean httpError) {
                        super.showHttpError(httpError);
                        // Only later pages roll back: after page 3 fails, startIndex returns to 2
                        // and the next onLoadMore asks for page 3 again.
                        if (!firstPage) {
                            startIndex--;
                        }
                        if (isAdded()) {
                            finishLoading();
                        }
                    }
                });
    }

    private void finishLoading() {
        listView.onLoadComplete();
        setRefreshing(false);
        contentView.setVisibility(View.VISIBLE);
        // The empty text is re-read from the subclass each time and shows whenever the adapter has
        // no rows, including after a failed first load.
        if (adapter.isEmpty()) {
            emptyView.setText(getEmptyText());
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
