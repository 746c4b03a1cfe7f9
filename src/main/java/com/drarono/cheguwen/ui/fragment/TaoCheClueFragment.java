/*
 * Shows the clues for TaoChe members in a paged list built on BaseListFragment. Before loading,
 * refreshData checks the current user's certification state and either shows a permission message
 * in the empty view or lets the base class request data. Each response stores its timestamp, which
 * goes out with the next request. A reload can be queued from outside with requestRefresh, and the
 * next onResume uses up that flag.
 */
package com.drarono.cheguwen.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.feedss.lib.FeedssBaseAdapter;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.UsedCarClientAdapter;
import com.drarono.cheguwen.bean.TaoCheBean;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.price.BaseListFragment;
import com.drarono.cheguwen.ui.usedcar.UsedCarReserveDetailActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 淘车会员线索页面
 * 
 */
public class TaoCheClueFragment extends BaseListFragment<TaoCheBean> {
    private String lastTimestamp;// 用于翻页加载的请求参数

    public static TaoCheClueFragment newInstance() {
        TaoCheClueFragment taoCheClueFragment = new TaoCheClueFragment();
        taoCheClueFragment.setArguments(new Bundle());

        return taoCheClueFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view loads once through refreshData, which applies the permission check first.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // AppConfig.refreshPending is used as a one-shot flag set by requestRefresh(). It is
        // cleared so that one request causes at most one reload.
        if (AppConfig.refreshPending) {
            refreshData();
        }
        AppConfig.refreshPending = false;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.used_car_no_clue_data);
    }

    /***
     * 没有淘车会员权限的原因不同，提示语也不同
     */
    private String getPermissionHint() {
        // State 3 with taoche_business_is_enable equal to 0 gives the rejection text. State 3 with
        // any other enable value leaves message empty, which refreshData treats as permission
        // granted. Every other state gives the no-permission text.
        String message = "";
        UserInfoBean userInfoBean = UserManager.getInstance().getUserInfo();
        switch (userInfoBean.getTaoche_certification_state()) {
            case 3:
                if (userInfoBean.getTaoche_business_is_enable() == 0) {
                    message = getString(R.string.used_car_permission_reject);

                }
                break;
            default:
                message = getString(R.string.no_used_car_permission);

                break;
        }
        return message;
    }

    @Override
    protected Class getModelClass() {
        return TaoCheBean.class;
    }

    @Override
    protected Map getRequestParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.taochecluelist");
        // page_size is fixed at 20 and start_index comes from the base class's startIndex.
        // timestamp is 0 until a response has supplied one and is the last received value after
        // that, so the first request sends 0 and the second sends the timestamp from the first
        // response.
        params.put("source", "3");
        params.put("user_id", UserManager.getInstance().getUserInfo()
                .getUser_id());
        params.put("start_index", "" + startIndex);
        params.put("page_size", "20");
        if (TextUtils.isEmpty(lastTimestamp)) {
            params.put("timestamp", 0 + "");
        } else {
            params.put("timestamp", lastTimestamp);
        }
        return params;
    }

    @Override
    protected void onDataLoaded(TaoCheBean bean) {
        // The timestamp is kept for getRequestParams, and dataList is replaced, not added to, with
        // each response's appointment list.
        lastTimestamp = bean.getTimestamp();
        dataList = bean.getAppointmentList();
    }

    @Override
    protected FeedssBaseAdapter createAdapter() {
        return new UsedCarClientAdapter(getActivity(), dataList);
    }

    @Override
    public void onItemClick(AbsListView parent, View view, int position,
            long id) {
        // Items are cast to UsedCarClientBean. The detail screen is started from the host activity
        // with request code 4, so its result goes to the activity's onActivityResult rather than
        // to this fragment's.
        UsedCarClientBean usedCarClientBean = (UsedCarClientBean) parent
                .getItemAtPosition(position);
        getActivity().startActivityForResult(UsedCarReserveDetailActivity.createIntentWithBean(App.getInstance(),
                usedCarClientBean, 0),
                4);
    }

    @Override
    public void refreshData() {
        String message = getPermissionHint();
        // Without permission the list is hidden, the empty view shows the reason, and no request
        // is sent.
        if (!TextUtils.isEmpty(message)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(message);
            contentView.setVisibility(View.GONE);
        } else {
            super.refreshData();
        }
    }

    /**
     * 标记在下次显示时刷新。
     */
    public void requestRefresh() {
        AppConfig.refreshPending = true;
    }

}
