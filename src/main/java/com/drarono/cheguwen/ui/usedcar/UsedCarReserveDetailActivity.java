/*
 * Shows one used-car reservation clue and lets the salesperson take it over. The clue_type 0
 * launch carries the clue bean, which onResume binds at once before refetching. The clue_type 1
 * launch carries only the id, so the screen stays hidden until loadClueDetail answers.
 * bindClueDetail lays the screen out by clue status: status 2 masks the phone and offers the save
 * button, and statuses 3 and 4 show the schedule list. Saving or creating an order goes through
 * acceptClue, which opens order creation. A RESULT_OK from any child screen reloads the clue and
 * sets resultChanged, which the back path turns into RESULT_OK for the caller.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.ScheduleAdapter;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.Schedules;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.price.CreateScheduleActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 二手车（预约客户）-《客户详情》-界面
 */

public class UsedCarReserveDetailActivity extends SimpleBaseActivity implements View.OnClickListener {

    /**
     * Builds the clue_type 0 launch: the whole bean travels as a Serializable extra, so onResume
     * can show it before the server copy arrives.
     */
    public static Intent createIntentWithBean(Context context, UsedCarClientBean clientBean, int clueType) {
        Intent intent = new Intent(context, UsedCarReserveDetailActivity.class);
        intent.putExtra("client_bean", clientBean);
        intent.putExtra("clue_type", clueType);
        return intent;
    }

    /**
     * Builds the clue_type 1 launch; onResume loads nothing when clue_id is missing, since it is
     * then read as -1.
     */
    public static Intent createIntentWithClueId(Context context, int clueId, int clueType) {
        Intent intent = new Intent(context, UsedCarReserveDetailActivity.class);
        intent.putExtra("clue_id", clueId);
        intent.putExtra("clue_type", clueType);
        return intent;
    }

    @ViewId(id = R.id.title)
    private LinearLayout titleLayout;

    @ViewId(id = R.id.used_car_detail_all_layout)
    private RelativeLayout detailLayout;

    @ViewId(id = R.id.tv_title)
    private TextView titleText;  // 头部-标题控件

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout backLayout; // 头部-返回按钮

    @ViewId(id = R.id.tv_yes)
    private TextView yesButton; // 头部-右侧按钮

    @ViewId(id = R.id.lyt_used_car_user_phone)
    private LinearLayout phoneLayout; // 客户电话

    @ViewId(id = R.id.tv_used_car_user_value)
    private TextView userNameValue;  // 姓名

    @ViewId(id = R.id.tv_used_car_user_phone_value)
    private TextView phoneValue; // 电话

    @ViewId(id = R.id.tv_used_car_user_area_value)
    private TextView areaValue; // 区域
    @ViewId(id = R.id.tv_used_car_user_price_value)
    private TextView priceValue; // 预算

    @ViewId(id = R.id.tv_used_car_style_value)
    private TextView styleValue; // 车型

    @ViewId(id = R.id.tv_used_car_user_age_value)
    private TextView ageValue; // 车龄

    @ViewId(id = R.id.tv_used_car_mileage_value)
    private TextView mileageValue; // 里程

    @ViewId(id = R.id.tv_used_car_color_value)
    private TextView colorValue; // 颜色

    @ViewId(id = R.id.tv_used_car_other_value)
    private TextView otherValue; // 其他要求

    @ViewId(id = R.id.tv_used_car_remark_value)
    private TextView remarkValue; // 备注

    @ViewId(id = R.id.save_book_customer_layout)
    private RelativeLayout saveCustomerLayout;

    @ViewId(id = R.id.lyt_sure_order_bottom)
    private RelativeLayout sureOrderBottomLayout; // 保存客户布局

    @ViewId(id = R.id.save_customer_btn)
    private TextView saveCustomerButton; // 保存客户按钮

    @ViewId(id = R.id.lyt_create_bottom)
    private LinearLayout createBottomLayout; // 新建日程、新建订单布局

    @ViewId(id = R.id.lyt_left_create_schedule)
    private RelativeLayout createScheduleLayout; // 新建日程按钮

    @ViewId(id = R.id.lyt_right_create_order)
    private RelativeLayout createOrderLayout; // 新建订单按钮

    @ViewId(id = R.id.schedule_record)
    private TextView scheduleRecordTitle; // 日程记录

    @ViewId(id = R.id.tv_used_car_buy_car_time)
    private TextView buyCarTimeValue;  // 购车时间

    @ViewId(id = R.id.used_car_scroll)
    private ScrollView scrollView;

    @ViewId(id = R.id.schedule_record_list)
    private ListView scheduleListView;

    @ViewId(id = R.id.swipeLayout)
    private SwipeRefreshLayout swipeLayout;

    @ViewId(id = R.id.show_empty)
    private TextView emptyView;

    /**
     * Current clue, replaced by each successful detail response and read by every click handler,
     * so those handlers rely on it having been set first.
     */
    private UsedCarClientBean clientBean;

    /**
     * Holds the activity so the anonymous callbacks and click handlers can pass it where a Context
     * is needed.
     */
    private Context context;

    // 线索类型
    private int clueType = -100;

    /**
     * Backing list of the schedule adapter; bindClueDetail refills it in place and showSchedules
     * wraps it in a fresh adapter each time.
     */
    private List<Schedules> schedules = new ArrayList<>();
    /**
     * Set when the clue may have changed on this screen, either because a child screen returned
     * RESULT_OK or because the detail request failed with rcode -305; the back path then reports
     * RESULT_OK.
     */
    private boolean resultChanged = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The progress bar is shown and the content hidden until loadClueDetail answers, or for
        // clue_type 0 until onResume shows the bean passed in.
        context = this;
        setProgressBarVisibility(true);
        titleLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
        initViews();
        // Any value other than 0 or 1, including the -1 default, makes onResume load nothing, so
        // the content then stays hidden.
        clueType = getIntent().getIntExtra("clue_type", -1);
    }


    /**
     * 初始化界面
     */
    private void initViews() {

        titleText.setText(getString(R.string.reserve_detail));
        yesButton.setVisibility(View.GONE);

        // 头部返回按钮
        backLayout.setOnClickListener(this);

        // 保存客户按钮
        saveCustomerButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again each time a started screen closes, so the clue is refetched on every
        // return.
        if (clueType == 0) {
            clientBean = (UsedCarClientBean) getIntent().getSerializableExtra("client_bean");
            if (clientBean != null) {
                // The passed bean carries the budget as clues_price_scope; copying it to
                // car_price_name lets bindClueDetail read one field for both the passed bean and
                // the server bean.
                clientBean.setCar_price_name(clientBean.getClues_price_scope());
                // Binds the passed bean only while the detail view is still hidden, so on later
                // resumes the last server copy stays on screen until the reload replaces it.
                if (detailLayout.getVisibility() != View.VISIBLE) {
                    titleLayout.setVisibility(View.VISIBLE);
                    detailLayout.setVisibility(View.VISIBLE);
                    bindClueDetail(clientBean);
                }
                handler.sendEmptyMessage(10000);
                loadClueDetail(clientBean.getClues_id()); // 加载所有信息
            }
        } else if (clueType == 1) {
            int clueId = getIntent().getIntExtra("clue_id", -1);
            if (clueId != -1) {
                handler.sendEmptyMessage(10000);
                loadClueDetail(clueId);
            }
        }
    }

    /**
     * 获取客户详情
     *
     * @param clueId 客户id
     */
    private void loadClueDetail(int clueId) {
        /*设置刷新表现*/
        handler.sendEmptyMessage(10000);
        // The service value selects the detail call, and the clue id is sent as a string.
        Map map = new HashMap<>();
        map.put("service", "bitauto.taochecluedetail");
        map.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        map.put("clue_id", clueId + "");
        new NetworkRequester(this).requestXml(UsedCarClientBean.class, map, "1", new HttpErrorCallback<UsedCarClientBean>() {
            @Override
            public void onResponse(UsedCarClientBean bean, String tips) {
                // The title and detail views are hidden in onCreate and, unless onResume showed
                // the bean passed in, only become visible after the first successful response.
                titleLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                setProgressBarVisibility(false);
                // Message 10001 stops the refresh spinner; it is posted, so it runs after this
                // callback and after the 10000 posted when the request began.
                handler.sendEmptyMessage(10001);
                // A null bean leaves whatever clue was bound before on screen.
                if (bean != null) {
                    clientBean = bean;
                    clientBean.setCar_price_name(bean.getClues_price_scope());
                    bindClueDetail(clientBean);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean httpBean) {
                super.showHttpError(httpBean);
                setProgressBarVisibility(false);
                handler.sendEmptyMessage(10001);
                // Only rcode -305 marks the result as changed; other errors just stop the progress
                // bar and spinner.
                if (httpBean.getRcode() == -305) {
                    resultChanged = true;
                }
            }
        });
    }

    /**
     * 绑定客户详情
     */
    private void bindClueDetail(UsedCarClientBean clientBean) {
        if (clientBean != null) {
            String price = clientBean.getCar_price_name();
            String color = clientBean.getClues_color_name();
            String mileage = clientBean.getClues_mileage_name();
            String age = clientBean.getClues_age();
            String phone = clientBean.getClues_phone();
            String no_data = getString(R.string.used_car_no_data);

            userNameValue.setText(clientBean.getClues_userName());
            areaValue.setText(StringUtils.orNotAvailable(clientBean.getClues_city_name()));

            // Empty values show the no-data text; otherwise a unit is appended, so budget, age and
            // mileage become the value followed by the wan_yuan, year or wan_mileage text.
            priceValue.setText(TextUtils.isEmpty(price) ? no_data : price + getString(R.string.wan_yuan));

            ageValue.setText(TextUtils.isEmpty(age) ? no_data : age + getString(R.string.year));

            mileageValue.setText(TextUtils.isEmpty(mileage) ? no_data : mileage + getString(R.string.wan_mileage));

            colorValue.setText(TextUtils.isEmpty(color) ? no_data : color);

            styleValue.setText(StringUtils.orNotAvailable(clientBean.getClues_model_names()));

            otherValue.setText(StringUtils.orNotAvailable(clientBean.getClues_content()));

            remarkValue.setText(StringUtils.orNotAvailable(clientBean.getClues_remark()));

            // Status 4 or 7 disables saving and every other status re-enables it, because the same
            // views are rebound on each reload.
            if (clientBean.getClues_status() == 4 || clientBean.getClues_status() == 7) {
                saveCustomerButton.setEnabled(false);
            } else {
                saveCustomerButton.setEnabled(true);
            }

            buyCarTimeValue.setText(StringUtils.orNotAvailable(clientBean.getIntention_level_name()));
            // Statuses other than 2, 3 and 4 change no layout and show the phone unmasked.
            switch (clientBean.getClues_status()) {
                case 2:
                    // Only 11-character numbers are masked, for example 12345678901 becomes
                    // 123****8901; numbers of any other length are shown whole.
                    if (phone != null && phone.length() == 11) {
                        // 隐藏电话号码中间四位
                        phone = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
                    }
                    // the masked number is not dialled
                    phoneLayout.setOnClickListener(null);
                    saveCustomerLayout.setVisibility(View.VISIBLE);
                    sureOrderBottomLayout.setVisibility(View.VISIBLE);
                    createBottomLayout.setVisibility(View.GONE);
                    // Pull-to-refresh stays off until showSchedules runs, which happens for
                    // statuses 3 and 4 or after a child screen returns RESULT_OK.
                    swipeLayout.setEnabled(false);
                    break;
                case 3:
                    titleText.setText(getString(R.string.title_activity_customer_detail));
                    scheduleRecordTitle.setText("日程记录");
                    saveCustomerLayout.setVisibility(View.VISIBLE);
                    // 隐藏保存客户按钮
                    sureOrderBottomLayout.setVisibility(View.GONE);
                    // 显示”创建日程“、”创建订单“
                    createBottomLayout.setVisibility(View.VISIBLE);
                    createScheduleLayout.setOnClickListener(this);
                    createOrderLayout.setOnClickListener(this);
                    phoneLayout.setOnClickListener(this);

                    // The schedules are copied into the shared list instead of replacing it, so
                    // the adapter built in showSchedules reads the current entries.
                    if (clientBean.getClues_schedules() != null && !clientBean.getClues_schedules().isEmpty()) {
                        schedules.clear();
                        schedules.addAll(clientBean.getClues_schedules());
                        showSchedules(false);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        scheduleListView.setVisibility(View.GONE);
                        emptyView.setText("暂无日程");
                        showSchedules(true);
                    }

                    break;
                // Status 4 hides the whole save area, so neither saving nor the create buttons are
                // offered, but the phone can still be dialled.
                case 4:
                    titleText.setText(getString(R.string.title_activity_customer_detail));
                    scheduleRecordTitle.setText("日程记录");
                    saveCustomerLayout.setVisibility(View.GONE);
                    phoneLayout.setOnClickListener(this);
                    if (clientBean.getClues_schedules() != null && !clientBean.getClues_schedules().isEmpty()) {
                        schedules.clear();
                        schedules.addAll(clientBean.getClues_schedules());
                        showSchedules(false);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        scheduleListView.setVisibility(View.GONE);
                        emptyView.setText("暂无日程");
                        showSchedules(true);
                    }


                    break;
            }
            // Set after the switch so status 2 shows the masked form built above.
            phoneValue.setText(phone);
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.layout_used_car_reserve_detail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header: // 头部返回按钮
                // Without resultChanged no result is set, so the caller gets the default canceled
                // result.
                if (resultChanged) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
            case R.id.save_customer_btn: // 保存客户
                MobclickAgent.onEvent(this, "usedcar_clue_orderreceiving");
                // Reveals the full number and enables dialling, undoing the masking applied for
                // status 2.
                phoneValue.setText(StringUtils.orNotAvailable(clientBean.getClues_phone()));
                phoneLayout.setOnClickListener(this);
                // Only a status 2 clue switches to the customer layout and is accepted; for other
                // statuses the click only reveals the phone.
                if (clientBean.getClues_status() == 2) {
                    titleText.setText(getString(R.string.title_activity_customer_detail));
                    scheduleRecordTitle.setText("日程记录");
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("暂无日程");
                    sureOrderBottomLayout.setVisibility(View.GONE);
                    createBottomLayout.setVisibility(View.VISIBLE);
                    createScheduleLayout.setOnClickListener(this);
                    createOrderLayout.setOnClickListener(this);
                    acceptClue();
                }
                break;
            case R.id.lyt_used_car_user_phone: // 电话
                // Dials whatever the phone text holds, which is why the click listener is removed
                // while the number is masked.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneValue.getText().toString()));
                startActivity(intent);
                break;
            case R.id.lyt_left_create_schedule: // 创建日程
                Intent i = CreateScheduleActivity.createIntent(context, clientBean.getClues_id(), 2);
                // Request code 1 is shared with order creation; onActivityResult looks only at the
                // result code, so either screen triggers the same reload.
                startActivityForResult(i, 1);
                MobclickAgent.onEvent(this, "usedcar_clue_createschedule");
                break;
            case R.id.lyt_right_create_order: // 创建订单
                MobclickAgent.onEvent(this, "usedcar_clue_createorder");
                // Order creation goes through acceptClue, so the order screen opens only after the
                // server accepts the clue.
                acceptClue();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routes the hardware back key through the header click, so it also reports
            // resultChanged.
            backLayout.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 接受线索
     */
    private void acceptClue() {
        // The accept call sends the clue id under taoche_clue_id, while the detail call uses
        // clue_id.
        Map map = new HashMap<>();
        map.put("service", "bitauto.taocheacceptclue");
        map.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        map.put("taoche_clue_id", clientBean.getClues_id());
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, map, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String s, String tips) {
                // Opens order creation with the current clue; a RESULT_OK from it comes back
                // through onActivityResult and reloads the clue.
                startActivityForResult(UsedCarOrderCreateActivity.createIntent(context, clientBean), 1);
            }

            @Override
            public void showHttpError(HttpErrorBean httpBean) {
                super.showHttpError(httpBean);
                // Passes the rcode to AccountUtils.handleAccountBanned, then re-enables the save
                // button so the click can be repeated.
                AccountUtils.handleAccountBanned(UsedCarReserveDetailActivity.this, httpBean.getRcode());
                saveCustomerButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Reloads the clue so new schedules or a new status appear; showSchedules first
                // shows the list as it stands, and the reload rebinds once it answers.
                loadClueDetail(clientBean.getClues_id());
                showSchedules(false);
                resultChanged = true;
                break;
        }
    }

    /**
     * 显示日程记录
     */
    private void showSchedules(boolean isEmpty) {
        // 恢复正常状态
        swipeLayout.setEnabled(true);

        // isEmpty only picks whether the list or the empty text is shown; callers set the empty
        // text themselves.
        if (isEmpty) {
            scheduleListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            scheduleListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // 加载日程记录
        scrollView.smoothScrollTo(0, 0);
        scheduleListView.setFocusable(false);
        // A new adapter over the shared schedules list is built on every call rather than
        // notifying the old one.
        ScheduleAdapter scheduleAdapter = new ScheduleAdapter(this, schedules);
        scheduleListView.setAdapter(scheduleAdapter);

        // 设置下拉刷新的监听
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down refetches the whole clue, and the callback stops the spinner with
                // message 10001.
                loadClueDetail(clientBean.getClues_id());
            }
        });

        swipeLayout.setColorSchemeResources(R.color.app_bg);
    }

    /**
     * Message 10000 starts the refresh spinner and 10001 stops it; the handler is created with the
     * activity on the main thread, so both run there in the order posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000: // 开始下拉刷新
                    swipeLayout.setRefreshing(true);
                    break;
                case 10001: // 结束下拉刷新
                    swipeLayout.setRefreshing(false);
                    break;
            }
        }
    };
}
