/*
 * Shows used-car listings that match the filter in clientMessage, page by page, with
 * pull-to-refresh and load-more, and hands the tapped listing back to the caller. onCreate reads
 * the client_message and reset_data beans. initData then sets up the header and list and calls
 * reloadWithSort, which resets startIndex to 1 before loadPage builds the request from
 * clientMessage and startIndex. Page 1 replaces the adapter's items and drives the refresh spinner
 * through handler, while later pages append, and a full page of 20 keeps load-more on. The select
 * button opens UsedCarSearchActivity, and a RESULT_OK answer swaps both beans and reloads from
 * page 1.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.UsedCarOrderAdapter;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.TaocheSellingBean;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.LoadMoreListView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsedCarSearchResultShowActivity extends SimpleBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, LoadMoreListView.OnLoadMoreListener {
    @ViewId(id = R.id.used_car_swipe_view)
    protected SwipeRefreshLayout swipeRefresh;
    @ViewId(id = R.id.used_car_loadmore_lv)
    protected LoadMoreListView loadMoreList;

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout header;
    @ViewId(id = R.id.tv_used_car_title)
    private TextView title;
    @ViewId(id = R.id.used_car_show_empty)
    private TextView emptyView;
    @ViewId(id = R.id.tv_used_car_close)
    private TextView closeView;

    /**
     * The load callbacks reach it only through getAdapter, so a subclass overriding getAdapter
     * changes where pages are written.
     */
    private BaseListAdapter adapter;
    private UsedCarClientBean clientMessage;
    /**
     * Not read by this screen itself; it is only carried into the search screen and into the
     * returned result.
     */
    private UsedCarClientBean resetData;
    /**
     * Passed as the third argument of every requestJson call; pull-to-refresh and a returned
     * filter both reuse it.
     */
    private String currentSort = "1";
    /**
     * Holds only the last page received, not everything on screen; it starts as an immutable empty
     * list.
     */
    protected List list = Collections.emptyList();
    /**
     * One-based page number sent as start_index; load-more raises it before the request and a
     * failed later page lowers it again.
     */
    protected int startIndex = 1;
    protected boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // buildParams reads clientMessage on every load, so this extra must be present.
        clientMessage = (UsedCarClientBean) intent.getSerializableExtra("client_message");
        resetData = (UsedCarClientBean) intent.getSerializableExtra("reset_data");
        initData();
    }

    public static Intent createIntent(Context context, UsedCarClientBean bean, UsedCarClientBean resetBean) {
        Intent intent = new Intent(context, UsedCarSearchResultShowActivity.class);
        intent.putExtra("client_message", bean);
        intent.putExtra("reset_data", resetBean);
        return intent;
    }

    private void initData() {
        setupHeader();
        // setupList must run before reloadWithSort because the reply callback writes into the
        // adapter.
        setupList();
        reloadWithSort(currentSort);
    }

    private void setupHeader() {
        closeView.setVisibility(View.VISIBLE);
        closeView.setText(getString(R.string.used_car_select));

        title.setText(getString(R.string.used_car_list));

        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void setupList() {
        this.adapter = new UsedCarOrderAdapter(this);
        loadMoreList.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this);
        loadMoreList.setOnLoadMoreListener(this);
        swipeRefresh.setColorSchemeResources(R.color.app_bg);

        loadMoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaocheSellingBean bean = (TaocheSellingBean) parent.getItemAtPosition(position);

                Intent data = new Intent();
                // Returns the current filter beans together with the listing, so the caller gets
                // the filter that produced it.
                data.putExtra("used_car_client", clientMessage).putExtra("used_car_reset_client", resetData).putExtra("used_car_basic", bean);
                // Finishes with result code 10005 rather than RESULT_OK.
                setResult(10005, data);
                finish();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_car_select_result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.tv_used_car_close:
                // Opens the filter screen with the current beans; onActivityResult acts only when
                // it comes back RESULT_OK with data.
                startActivityForResult(UsedCarSearchActivity.createIntent(this, clientMessage, resetData), 10005);
                break;
        }
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public void onRefresh() {
        reloadWithSort(currentSort);
    }

    protected void reloadWithSort(String sort) {
        this.currentSort = sort;
        // Resets the page before loadPage so the request's start_index is 1.
        this.startIndex = 1;
        loadPage(1, sort);
        // Load-more is switched on before the reply arrives; the reply turns it off again when
        // page 1 has fewer than 20 items.
        loadMoreList.setCanLoadMore(true);
    }

    /**
     * Each call reads the current clientMessage and startIndex, so a new filter or page step shows
     * up in the next request. Price, age and mileage each go by their id when it is non-empty and
     * otherwise by their name, for example an empty age id sends getClues_age().
     */
    protected Map buildParams() {
        Map params = new HashMap();
        params.put("service", "bitauto.taochesellinglist");
        params.put("city_id", clientMessage.getClues_city_id() + "");
        //根据偏好修改可以通过名字或标识传参数
        if (TextUtils.isEmpty(clientMessage.getCar_price())) {
            //价格名称
            params.put("car_price", clientMessage.getCar_price_name());
        } else {
            //价格标识
            params.put("car_price", clientMessage.getCar_price());
        }

        if (TextUtils.isEmpty(clientMessage.getClues_age_id())) {
            //车龄名称
            params.put("car_old", clientMessage.getClues_age());
        } else {
            //车龄标识
            params.put("car_old", clientMessage.getClues_age_id());

        }

        if (TextUtils.isEmpty(clientMessage.getClues_mileage_id())) {
            //里程名称
            params.put("car_mileage", clientMessage.getClues_mileage_name());

        } else {
            //里程标识
            params.put("car_mileage", clientMessage.getClues_mileage_id());
        }
        params.put("car_mbrand_id", clientMessage.getClues_make_id());
        params.put("car_model_id", clientMessage.getClues_model_id());
        // Requires a logged-in user, since getUserInfo() is dereferenced directly.
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        params.put("start_index", startIndex + "");

        // Must match the 20 that the reply handler uses to decide whether another page may exist.
        params.put("page_size", "20");

        return params;
    }

    protected void loadNextPage() {
        // Pre-increment: after page 1 this asks for page 2, and buildParams sees the new value
        // because it runs inside loadPage.
        loadPage(++startIndex, currentSort);
    }

    /**
     * Message 10000 turns the refresh spinner on and 10001 turns it off; the Handler is bound to
     * the thread that builds the activity, so both run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000:
                    swipeRefresh.setRefreshing(true);
                    break;
                case 10001:
                    swipeRefresh.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    protected void loadPage(int index, String sort) {
        // The callback reads the value of this request, so a later loadPage call does not change
        // how an earlier response is applied.
        this.loading = (index == 1);
        final boolean firstPage = loading;
        // The spinner is shown only for page 1 and only while the network is up, after a 50 ms
        // delay.
        if (loading && NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            handler.sendEmptyMessageDelayed(10000, 50);
        }
        NetworkRequester requester = new NetworkRequester(UsedCarSearchResultShowActivity.this);
        TypeToken<List<TaocheSellingBean>> token = new TypeToken<List<TaocheSellingBean>>() {
        };
        requester.requestJson(token, buildParams(), sort, new HttpErrorCallback<List<TaocheSellingBean>>() {

            @Override
            public void onResponse( List<TaocheSellingBean> response, String message) {
                // The page is stored first because the branches below and the load-more check read
                // list, not response.
                setList(response);
                if (firstPage) {
                    // Page 1 replaces what the adapter held and stops the spinner; later pages
                    // only append.
                    getAdapter().clearItems();
                    getAdapter().addItems(list);
                    handler.sendEmptyMessage(10001);
                } else {
                    getAdapter().addItems(list);
                }
                getAdapter().notifyDataSetChanged();

                // A full page keeps load-more on: 20 items allow another request, while 7 items
                // mean this was the last page.
                if (!list.isEmpty() && list.size() >= 20) {
                    if (null != loadMoreList) {
                        loadMoreList.setCanLoadMore(true);
                    }
                } else {
                    if (null != loadMoreList) {
                        loadMoreList.setCanLoadMore(false);
                    }
                }

                if (null != loadMoreList) {
                    // Called on every reply so the list's loading footer state is reset.
                    loadMoreList.onLoadComplete();
                }

                // Decided from what the adapter holds, so an empty last page keeps the earlier items.
                if (getAdapter().isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(getEmptyText());
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean errorData) {
                // After the base error handling the footer is reset; a failed page 1 only stops
                // the spinner and keeps the items already shown.
                super.showHttpError(errorData);
                if (null != loadMoreList) {
                    loadMoreList.onLoadComplete();
                }
                // A failed later page is asked for again by the next load-more.
                if (!firstPage) {
                    startIndex--;
                }
                if (firstPage) {
                    handler.sendEmptyMessage(10001);
                }
            }
        });

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private String getEmptyText() {
        return getString(R.string.used_car_empty);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK answer carrying data replaces the filter; cancelling the filter screen
        // keeps the current results.
        if (data != null && resultCode == Activity.RESULT_OK) {
            clientMessage = (UsedCarClientBean) data.getSerializableExtra("client_message");
            resetData = (UsedCarClientBean) data.getSerializableExtra("reset_data");
            // Clears the old results at once so they are not shown under the new filter while page
            // 1 loads.
            getAdapter().clearItems();
            getAdapter().notifyDataSetChanged();
            reloadWithSort(currentSort);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the header click, so it finishes without calling setResult and the
            // caller sees a cancelled result.
            header.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void setList(List<TaocheSellingBean> list) {
        this.list = list;
    }

    protected BaseListAdapter getAdapter() {
        return adapter;
    }
}
