/*
 * Lists the logged-in user's commissions of one status in a pull-to-refresh list. The status comes
 * from the "type" argument set by the parent pager. The list reloads on every resume while logged
 * in, on each swipe, and when a started screen returns RESULT_OK. Each load replaces the adapter's
 * items with the server's JSON list and shows the empty text when nothing is left. Tapping an item
 * whose source is 2 opens its detail.
 */
package com.drarono.cheguwen.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.feedss.lib.ViewInjector;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Commission;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.orders.OrderHelper;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommissionListFragment extends Fragment {

    @ViewId(id = R.id.list)
    private ListView listView;

    @ViewId(id = R.id.swipeLayout)
    private SwipeRefreshLayout swipeRefreshLayout;

    @ViewId(id = R.id.tv_commission_empty)
    private TextView emptyView;

    private CommissionAdapter adapter;

    /**
     * Tab index from the "type" argument. Loads send statusIndex + 1, so tab 0 asks for status 1
     * and tab 1 for status 2.
     */
    private int statusIndex;

    /**
     * Message 10000 starts the refresh spinner and 10001 stops it. Both load callbacks post 10001,
     * so the spinner stops on success and on failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000:
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case 10001:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commission_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInjector.inject(this, view);
        // Read before initView and before any load, so every request uses this tab's status.
        statusIndex = getArguments().getInt("type", 0);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when logged in, because the request takes the user id from
        // UserManager.getUserInfo().
        if (UserManager.getInstance().isLoggedIn()) {
            loadCommissions();
        }
    }

    private void initView() {
        adapter = new CommissionAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Commission commission = (Commission) parent.getAdapter().getItem(position);
                // The status must hold a decimal integer. Anything else throws
                // NumberFormatException here.
                int source = commission.getCommission_source();
                int status = Integer.valueOf(commission.getCommission_status());
                // Only source 2 items open a detail, passing this fragment as the caller and the
                // parsed status; tapping other items does nothing.
                if (source == 2) {
                    OrderHelper.openCommissionDetail(CommissionListFragment.this, commission, "commission", status);
                    MobclickAgent.onEvent(getActivity(), "nav_commission_order");
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCommissions();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.app_bg); //设置刷新进度的颜色
        // The empty text stays hidden until the first load has answered.
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner, then requests this tab's status as JSON parsed into a list of Commission.
     */
    public void loadCommissions() {
        handler.sendEmptyMessage(10000);
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.commissionlist");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        params.put("status", statusIndex + 1 + "");

        new NetworkRequester(getActivity()).requestJson(new TypeToken<List<Commission>>() {
        }, params, "3", new HttpErrorCallback<List<Commission>>() {
            @Override
            public void onResponse(List<Commission> response, String message) {
                // Clears the old items before adding the response, so each load shows only the
                // latest list.
                adapter.clearItems();
                adapter.addItems(response);
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(10001);

                if (!adapter.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                // On error the old items stay, and the empty text reflects whatever the list still
                // holds.
                super.showHttpError(errorBean);
                handler.sendEmptyMessage(10001);
                if (!adapter.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: a RESULT_OK from any screen started by this fragment
        // reloads the list.
        switch (resultCode) {
            case Activity.RESULT_OK:
                loadCommissions();
                break;
        }
    }

    /**
     * Binds each commission row. The order code, customer and amount get a prefix or suffix string
     * from resources, and the icon is icon_ok for source 2 and icon_rec otherwise.
     */
    class CommissionAdapter extends BaseListAdapter<Commission> {

        public CommissionAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_commission_item;
        }

        @Override
        public View bindView(int position, View convertView, BaseListAdapter.ViewHolder holder) {
            TextView tvOrderNo = (TextView) holder.findView(R.id.tv_commission_id);
            TextView tvCustomer = (TextView) holder.findView(R.id.tv_commission_custom);
            TextView tvDate = (TextView) holder.findView(R.id.tv_commission_time);
            TextView tvCommission = (TextView) holder.findView(R.id.tv_commission_price);
            ImageView ivImage = (ImageView) holder.findView(R.id.iv_commission_image);

            tvOrderNo.setText(getString(R.string.order_number) + getItem(position).getOrder_code());
            tvDate.setText(getItem(position).getCreate_time());
            tvCustomer.setText(getString(R.string.clients) + getItem(position).getCustomer_name());
            tvCommission.setText(getItem(position).getCommission() + getString(R.string.yuan));
            ivImage.setBackgroundResource(getItem(position).getCommission_source() == 2 ? R.mipmap.icon_ok : R.mipmap.icon_rec);
            return convertView;
        }
    }

}
