/*
 * Shows the signed-in user's orders in a pull-to-refresh list filtered by three inputs: an
 * OrderSearch status filter returned by OrderSearchActivity, a search type picked from a popup,
 * and a keyword returned by OrderSearchAccountActivity. Each input is kept in a field, and
 * loadOrders sends all of them in one request and replaces the list with the reply. The handler
 * turns the refresh spinner on before each request and off in either callback. When no user is
 * logged in, the page shows the not-logged-in state, and onResume loads orders once a login is
 * seen.
 */
package com.drarono.cheguwen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.Order;
import com.drarono.cheguwen.bean.OrderSearch;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.orders.OrderHelper;
import com.drarono.cheguwen.ui.orders.OrderListAdapter;
import com.drarono.cheguwen.ui.orders.OrderSearchAccountActivity;
import com.drarono.cheguwen.ui.orders.OrderSearchActivity;
import com.drarono.cheguwen.utils.PopupWindowUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListFragment extends BaseFragment {

    /**
     * Position of the entry picked in the search-type popup, sent as search_type; it is 0 until
     * one is picked.
     */
    private int searchType = 0; // 账户搜索类型
    /**
     * Sent as search_key. It is an empty string until OrderSearchAccountActivity returns a
     * keyword.
     */
    private String searchKey = ""; // 输入搜索关键字
    private LoadingHelper statusHelper;

    @ViewId(id = R.id.list)
    private ListView listView;
    @ViewId(id = R.id.swipeLayout)
    private SwipeRefreshLayout refreshLayout;
    private OrderListAdapter orderAdapter;
    /**
     * 顶部标题
     */
    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    /**
     * 未登录的顶部标题
     */
    @ViewId(id = R.id.tv_order)
    private TextView orderTypeView;
    /**
     * 账户搜索选择框
     */
    @ViewId(id = R.id.lyt_searchtype)
    private RelativeLayout searchTypeLayout;
    /**
     * 账户搜索布局
     */
    @ViewId(id = R.id.lyt_search)
    private LinearLayout searchLayout;
    /**
     * 账户搜索内容
     */
    @ViewId(id = R.id.tv_seachcontent)
    private TextView searchContentView;
    private PopupWindow searchTypePopup;
    private ListView searchTypeList;

    /**
     * Holds the status sent as status and the name shown in the title; it is replaced by what
     * OrderSearchActivity returns.
     */
    private OrderSearch orderSearch; // 筛选条件记录

    /**
     * 10000 starts the pull-to-refresh spinner and 10001 stops it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000:
                    refreshLayout.setRefreshing(true);
                    break;
                case 10001:
                    refreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initData() {
        // Stays disabled until a load succeeds, so the search-type popup cannot be opened before
        // orders have arrived.
        searchTypeLayout.setEnabled(false);
        if (UserManager.getInstance().isLoggedIn()) {
            loadOrders();
            titleView.setVisibility(View.VISIBLE);
            orderTypeView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            orderTypeView.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            // onResume watches for this NOT_LOGIN state so it can load orders after a login made
            // elsewhere.
            statusHelper.showNotLogin();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Handles a login that happened while this page showed the not-logged-in state, by
        // switching to the logged-in header and loading orders.
        if ("NOT_LOGIN".equals(statusHelper.getState())
                && UserManager.getInstance().isLoggedIn()) {
            statusHelper.showContent();
            loadOrders();
            titleView.setVisibility(View.VISIBLE);
            orderTypeView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View createContentView() {
        rootView = View.inflate(context, R.layout.fragment_ordershow, null);
        ViewInjector.inject(this, rootView);
        // Default filter, named with the all-orders string, used until OrderSearchActivity returns
        // one.
        orderSearch = new OrderSearch();
        orderSearch.setName(getResources().getString(R.string.all_order));
        titleView.setText(orderSearch.getName());
        titleView.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchTypeLayout.setOnClickListener(this);
        orderAdapter = new OrderListAdapter(getActivity());
        listView.setAdapter(orderAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order clickItem = (Order) parent.getAdapter().getItem(position);
                // The order is taken from the adapter at the tapped position, and the analytics
                // event is sent after the detail screen is opened.
                OrderHelper.openOrderDetail(OrderListFragment.this, clickItem);
                MobclickAgent.onEvent(getActivity(), "order_list_list");
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.app_bg);

        // Must exist before initData below, whose not-logged-in branch and loadOrders callbacks
        // use it.
        statusHelper = new LoadingHelper(getActivity(),
                rootView.findViewById(R.id.lyt_order_list));
        statusHelper.setEmptyText(getString(R.string.no_data_order));
        // Called here, so each time the view is created it either loads orders or shows the login
        // state right away.
        initData();
        initSearchTypePopup();
        return rootView;
    }


    /**
     * 刷新或者加载数据
     */

    public void loadOrders() {
        // Spinner on; both callbacks below post 10001 to turn it off.
        handler.sendEmptyMessage(10000);
        Map<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.orderlist");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        // For example, picking the second popup entry sends search_type "1".
        params.put("search_type", searchType + "");
        params.put("status", orderSearch.getOrder_status() + "");
        params.put("search_key", searchKey);
        NetworkRequester requester = new NetworkRequester(getActivity());
        requester.requestJson(new TypeToken<List<Order>>() {
        }, params, "5", new HttpErrorCallback<List<Order>>() {

            @Override
            public void onResponse(List<Order> result, String message) {
                // The reply replaces the whole list instead of being appended. Only this success
                // path enables searchTypeLayout.
                orderAdapter.clearItems();
                orderAdapter.addItems(result);
                orderAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(10001);
                if (result.isEmpty()) {
                    statusHelper.showEmpty();
                } else {
                    statusHelper.showContent();
                }
                searchTypeLayout.setEnabled(true);
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                // On an error the previous rows stay and only the spinner stops; the search-type
                // box keeps whatever enabled state it had.
                statusHelper.showContent();
                handler.sendEmptyMessage(10001);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_title://筛选条件
                Intent intent = new Intent(context, OrderSearchActivity.class);
                intent.putExtra("position", orderSearch);
                // The current filter goes under key "position" with request code 1100. It is
                // started through the host activity, so the result reaches this fragment's
                // onActivityResult only if the host passes it on.
                getActivity().startActivityForResult(intent, 1100);
                getActivity().overridePendingTransition(R.anim.activity_translate_in, 0);
                MobclickAgent.onEvent(getActivity(), "order_search");
                break;
            case R.id.lyt_searchtype: //  显示PopupWindow
                searchTypePopup.showAsDropDown(searchTypeLayout, AppConfig.screenWidth, 0);
                break;
            case R.id.lyt_search://  页面搜索
                // Request code 1200; the reply carries the keyword under "search_content".
                getActivity().startActivityForResult(OrderSearchAccountActivity.createIntent
                        (getActivity()),
                        1200);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Results are ignored while logged out. Any RESULT_OK reply, including request codes other
        // than 1100 and 1200, ends in a reload with the current fields.
        if (UserManager.getInstance().isLoggedIn()) {
            switch (resultCode) {
                case Activity.RESULT_OK: // 带回条件重新搜索

                    switch (requestCode) {
                        case 1100: //  筛选条件
                            // The filter comes back under the same "position" key that onClick
                            // used to send it. Without one, the current filter stays.
                            OrderSearch picked = (OrderSearch) result.getSerializableExtra("position");
                            if (picked != null) {
                                orderSearch = picked;
                                titleView.setText(orderSearch.getName());
                            }
                            break;
                        case 1200: // 搜索框
                            searchContentView.setText(result.getStringExtra("search_content"));
                            // Shown in the search box and kept as searchKey for this load and
                            // later ones.
                            searchKey = result.getStringExtra("search_content");
                            break;
                    }

                    loadOrders();
                    break;
                default:
                    break;
            }
        }
    }

    private void initSearchTypePopup() {
        View searchTypeView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_order_searchtype, null);
        searchTypePopup = PopupWindowUtils.createPopupWindow(getActivity(), searchTypeView, 120, 200);
        searchTypeList = (ListView) searchTypeView.findViewById(R.id.lv_searchtype);
        String[] searchTypes = getResources().getStringArray(R.array.search_source);
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(),
                R.layout.search_textview, searchTypes);
        searchTypeList.setAdapter(adapter);
        searchTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position becomes the search type, so the order of R.array.search_source
                // fixes the code sent; the first entry sends 0.
                searchType = position;
                if (searchTypePopup != null && searchTypePopup.isShowing()) {
                    searchTypePopup.dismiss();
                }
                loadOrders();
            }
        });
    }
}
