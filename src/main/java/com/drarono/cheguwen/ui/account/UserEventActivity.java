/*
 * Shows a list of promotional events for the user's city, reloading it on every resume and on
 * pull-to-refresh. loadEvents posts handler messages that start and stop the refresh spinner
 * around one request. Results replace the adapter contents, and the empty view shows when nothing
 * comes back. Tapping a row opens its link in WebViewActivity when the network is up, and logs an
 * analytics event either way.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.CommonAdapter;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.Pic;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户活动
 */
public class UserEventActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    private Context context;
    @ViewId(id = R.id.event_list)
    private ListView listView;
    private EventAdapter eventAdapter;
    @ViewId(id = R.id.tv_event_empty)
    private TextView emptyView;
    @ViewId(id = R.id.event_layout)
    private SwipeRefreshLayout refreshLayout;
    private List<Pic> picList = new ArrayList<Pic>();
    /**
     * Width factor for list items, set in onCreate before the adapter binds any row.
     */
    float scale = 1.0f;

    public static Intent createIntent(Context context) {
        return new Intent(context, UserEventActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Screen width divided by density, relative to 384. Example: 1080 and 3.0 give 360 / 384 =
        // 0.9375.
        scale = AppConfig.screenWidth / AppConfig.screenDensity / 384f;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show and on every return to the screen.
        loadEvents();
    }

    private void initViews() {
        titleView.setText(getString(R.string.event));
        headerLayout.setOnClickListener(this);
        eventAdapter = new EventAdapter(context, picList);
        listView.setAdapter(eventAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.app_bg);
    }

    /**
     * 切换下拉刷新状态
     */
    private Handler uiHandler = new Handler() {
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

    private void loadEvents() {
        uiHandler.sendEmptyMessage(10000);
        Map<String, Object> maps = new HashMap<String, Object>();
        maps.put("service", "bitauto.advertisementlist");
        // An empty city id is sent as "0".
        if (TextUtils.isEmpty(UserManager.getInstance().getUserInfo().getCity_id())) {
            maps.put("city_id", "0");
        } else {
            maps.put("city_id", UserManager.getInstance().getUserInfo().getCity_id());
        }
        maps.put("platform_type", "4");
        NetworkRequester requester = new NetworkRequester(context);
        requester.requestJson(new TypeToken<List<Pic>>() {
        }, maps, "2", new HttpErrorCallback<List<Pic>>() {
            @Override
            public void onResponse(List<Pic> list, String message) {
                // A null or empty response shows the empty view but keeps the items already in the
                // adapter.
                if (list != null && !list.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    eventAdapter.clearItems();
                    eventAdapter.addItems(list);
                    eventAdapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Both the success and the error path stop the spinner.
                uiHandler.sendEmptyMessage(10001);
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                uiHandler.sendEmptyMessage(10001);
            }
        });
    }

    class EventAdapter extends CommonAdapter<Pic> {
        public EventAdapter(Context context, List<Pic> data) {
            super(context, data);
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_event_item;
        }

        @Override
        public View bindView(final int position, View convertView, CommonAdapter.ViewHolder holder) {
            TextView titleTV = (TextView) holder.getView(R.id.event_title);
            RelativeLayout remarkLyt=(RelativeLayout)holder.getView(R.id.rl_remark);
            ImageView iconView = (ImageView) holder.getView(R.id.iv_event_pic);
            // The row's remark area and picture get base sizes of 56 and 135, scaled by scale.
            DensityUtils.setViewSize(mContext, remarkLyt, 0, 56, scale);
            DensityUtils.setViewSize(mContext, iconView, 0, 135, scale);
            titleTV.setText(getItem(position).getRemark());
            ImageUtils.display(getItem(position).getPhoto_url(), iconView, ImageUtils.eventImageOptions);
            // A new listener is set at each bind, so a recycled row always uses its current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without network only a toast appears; with network a row with an empty link
                    // does nothing. The analytics event is sent in every case.
                    if (NetworkUtils.isNetworkAvailable(UserEventActivity.this)) {
                        if (!TextUtils.isEmpty(getItem(position).getLink_adress())) {
                            startActivity(WebViewActivity.createIntent(UserEventActivity.this, 9, getItem(position).getLink_adress()));
                        }
                    } else {
                        ToastUtils.showToast(getString(R.string.network_disconnect));
                    }
                    MobclickAgent.onEvent(UserEventActivity.this, "activity_item");
                }
            });
            return convertView;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is routed to the header click, which finishes the activity, and the key is reported
        // as handled.
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                headerLayout.performClick();
                break;
            default:
                flag = super.onKeyUp(keyCode, event);
                break;
        }
        return flag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_event;
    }
}
