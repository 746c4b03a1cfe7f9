/*
 * Shows and edits the signed-in user's personal details: job, common address, and the status of
 * identity certification, bank card binding and used-car certification, all read from the
 * UserManager cache each time the screen resumes. A flat region list is loaded from RegionDao on a
 * worker thread and grouped by parent id into regionMap. A Handler message then hands control to
 * the UI thread, which fills three cascading wheels where each wheel's choice selects the next
 * wheel's list. The job list is fetched from the network the first time it is needed and chosen in
 * a popup. Both the job and the address are posted to the server, and the label and UserManager
 * are updated only when the request succeeds.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.util.DialogUtils;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.DictionaryAdapter;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UsedCarBasicBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.PopupWindowUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.OnWheelChangedListener;
import com.drarono.cheguwen.view.widget.RegionWheelAdapter;
import com.drarono.cheguwen.view.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the click listener for every tappable row, the header, and the wheel picker's
 * cancel and done buttons, so onClick dispatches on the view id.
 */
public class PersonalInfoActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(id = R.id.tv_bind_tip) private TextView tvBindTip;
    @ViewId(id = R.id.tv_certificate_status) private TextView tvCertificateStatus;
    @ViewId(id = R.id.rl_wheel) private RelativeLayout wheelLayout;
    @ViewId(id = R.id.country) private WheelView countryWheel;
    @ViewId(id = R.id.city) private WheelView cityWheel;
    @ViewId(id = R.id.district) private WheelView districtWheel;
    @ViewId(id = R.id.tv_cancel_select) private TextView cancelSelectView;
    @ViewId(id = R.id.tv_select_done) private TextView doneSelectView;
    @ViewId(id = R.id.tv_common_addrs) private TextView commonAddrsView;
    @ViewId(id = R.id.tv_title) private TextView titleView;
    @ViewId(id = R.id.lyt_header) private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_profession) private TextView professionView;
    @ViewId(id = R.id.rl_user_profession) private RelativeLayout professionLayout;
    @ViewId(id = R.id.rl_user_addrs) private RelativeLayout addrsLayout;
    @ViewId(id = R.id.rl_user_certificate) private RelativeLayout certificateLayout;
    @ViewId(id = R.id.rl_bind_card) private RelativeLayout bindCardLayout;
    @ViewId(id = R.id.rl_usedcar_certificate) private RelativeLayout usedCarCertificateLayout;
    @ViewId(id = R.id.tv_usedcar_certificate) private TextView usedCarCertificateView;
    /**
     * Full flat region list returned by RegionDao, assigned on the worker thread in loadRegions.
     */
    List<DBLocation> locations;
    /**
     * Regions grouped by parent id, so the children of any region are
     * regionMap.get(thatRegion.getRegionId()); the top-level list sits under key "1000000".
     */
    Map<String, List<DBLocation>> regionMap = new HashMap<String, List<DBLocation>>();
    private ListView jobListView;
    private PopupWindow popupWindow;
    private DictionaryAdapter jobAdapter;
    /**
     * Starts at -1 until showJobPopup or a row tap sets it to a real position in jobList.
     */
    private int selectedJobIndex = -1;
    /**
     * Position of region id "110000" inside the top-level list, applied to the first wheel; stays
     * 0 when no entry matches.
     */
    private int defaultCityIndex = 0;
    /**
     * Set by setupWheels; loadRegions starts the worker thread only while this is false.
     */
    private boolean regionsLoaded = false;
    private List<UsedCarBasicBean> jobList;
    /**
     * The job that saveJob sends and, after success, writes to the label and the cached user info.
     */
    private UsedCarBasicBean selectedJob;
    private UserInfoBean userInfo;
    /**
     * Kept in a field so the asynchronous success callback shows the same concatenated text that
     * was sent.
     */
    private String selectedAddress;
    private Context context;
    /**
     * Number of characters a wheel item may show, computed once in computeItemWidth and passed to
     * every RegionWheelAdapter.
     */
    private int itemWidth;

    public static Intent newIntent(Context context) {
        return new Intent(context, PersonalInfoActivity.class);
    }

    /**
     * context must be assigned before initViews, because computeItemWidth and initJobPopup both
     * use it; initJobPopup also creates jobAdapter, which onResume uses next.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        initViews();
        bindClickListeners();
        loadRegions();
    }

    private void initViews() {
        computeItemWidth();
        titleView.setText(getString(R.string.person_info));
        headerLayout.setVisibility(View.VISIBLE);
        initJobPopup();
    }

    @Override public int getLayoutId() {
        return R.layout.layout_person_info;
    }

    private void bindClickListeners() {
        headerLayout.setOnClickListener(this);
        cancelSelectView.setOnClickListener(this);
        doneSelectView.setOnClickListener(this);
        addrsLayout.setOnClickListener(this);
        professionLayout.setOnClickListener(this);
        certificateLayout.setOnClickListener(this);
        usedCarCertificateLayout.setOnClickListener(this);
        bindCardLayout.setOnClickListener(this);
    }

    /**
     * Re-reads the cached user info on each resume, so values changed in UserManager while another
     * screen was open appear on return.
     */
    @Override protected void onResume() {
        super.onResume();
        if (UserManager.getInstance().isLoggedIn()) {
            refreshUserInfo();
        }
        // Clearing first when the list already has items stops the adapter from holding two copies
        // after addItems.
        if (null != jobList && !jobList.isEmpty()) {
            jobAdapter.clearItems();
        }
        jobAdapter.addItems(jobList);
    }

    /**
     * Built on the UI thread during construction, so handleMessage runs there; the message's
     * content is ignored and any message just triggers setupWheels.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            setupWheels();
        }
    };

    /**
     * Gives the first wheel the top-level regions and registers listeners that cascade each change
     * down to the lower wheels, then selects defaultCityIndex on the first wheel.
     */
    private void setupWheels() {
        regionsLoaded = true;
        countryWheel.setAdapter(new RegionWheelAdapter(regionMap.get("1000000"), itemWidth));
        countryWheel.addChangingListener(new OnWheelChangedListener() {
            @Override public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // For example, moving the first wheel to index 3 takes
                // getLocation(3).getRegionId(), loads that region's children into the second
                // wheel, resets it to 0, and loads the children of that first child into the third
                // wheel.
                cityWheel.setAdapter(new RegionWheelAdapter(regionMap.get(((RegionWheelAdapter) wheel.getAdapter()).getLocation(newValue).getRegionId()), itemWidth));
                cityWheel.setCurrentItem(0);
                districtWheel.setAdapter(new RegionWheelAdapter(regionMap.get(((RegionWheelAdapter) cityWheel.getAdapter()).getLocation(0).getRegionId()), itemWidth));
                // A region can have no children, which leaves the third wheel with zero items, so
                // setCurrentItem(0) is called only when it has items.
                if (districtWheel.getAdapter().getItemsCount() > 0) {
                    districtWheel.setCurrentItem(0);
                }
            }
        });
        cityWheel.addChangingListener(new OnWheelChangedListener() {
            @Override public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Changing only the second wheel refreshes just the third wheel with the children
                // of the newly chosen region.
                districtWheel.setAdapter(new RegionWheelAdapter(regionMap.get(((RegionWheelAdapter) wheel.getAdapter()).getLocation(newValue).getRegionId()), itemWidth));
                if (districtWheel.getAdapter().getItemsCount() > 0) {
                    districtWheel.setCurrentItem(0);
                }
            }
        });
        countryWheel.setCurrentItem(defaultCityIndex);

    }

    /**
     * Screen width minus 24dp is split into three columns, the ellipsis width is subtracted, and
     * the result is divided by a character width plus 10%. Example: 1080 px minus 72 px is 1008,
     * divided by 3 is 336, minus 36 is 300; with charWidth 40 the divisor is 44, and 300/44 = 6.8
     * truncates to 6.
     */
    private void computeItemWidth() {
        float charWidth = StringUtils.measureChineseCharWidth(context);
        itemWidth = (int) (((AppConfig.screenWidth-DensityUtils.dp2px(context, 24.0F))/3-(int)StringUtils.measureEllipsisWidth(context))/(charWidth+charWidth/10f));
    }

    /**
     * Builds the job popup once: tapping a row only marks the selection, OK saves it and closes
     * the popup, and Cancel closes the popup without saving.
     */
    private void initJobPopup() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.pop_list_layout_button, null);
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.lyt_button);
        buttonLayout.setVisibility(View.VISIBLE);
        Button btnYes = (Button) view.findViewById(R.id.btn_yes);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // saveJob reads selectedJob, which showJobPopup or a row tap has already set
                // before the popup could be confirmed.
                saveJob();
                popupWindow.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow = PopupWindowUtils.createPopupWindow(context, view, 250, 350);
        jobListView = (ListView) view.findViewById(R.id.lv_pop);
        jobAdapter = new DictionaryAdapter(context);
        jobListView.setAdapter(jobAdapter);
        jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only moves the highlighted row; nothing is sent until OK is pressed.
                selectedJobIndex = position;
                selectedJob = jobList.get(selectedJobIndex);
                jobAdapter.setSelectedPosition(selectedJobIndex);
            }
        });
    }

    /**
     * Back is handled on key up by clicking the header, whose onClick branch finishes the
     * activity; every other key goes to the default handling.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            keyHandled = true;
            headerLayout.performClick();
        } else {
            keyHandled = super.onKeyUp(keyCode, event);
        }
        return keyHandled;
    }

    /**
     * 加载用户可选的职业
     */
    private void loadJobs(final boolean showPop) {
        // Requests the dictionary of type 1. On success it stores the list in jobList and
        // UserManager and refills the adapter, and it opens the popup only when showPop is true
        // and the popup is not already showing. Both success and error re-enable the profession
        // row that onClick disabled.
        Map<String, String> params = new HashMap();
        params.put("service", "bitauto.basedicinfo");
        params.put("type", "1");
        LogUtil.debug(params.toString());
        new NetworkRequester(context).requestJson(new TypeToken<List<UsedCarBasicBean>>() {}, params, "2", new HttpErrorCallback<List<UsedCarBasicBean>>() {
            @Override public void onResponse(List<UsedCarBasicBean> result, String message) {
                professionLayout.setEnabled(true);
                jobList = result;
                UserManager.getInstance().setUsedCarList(jobList);
                jobAdapter.clearItems();
                jobAdapter.addItems(jobList);
                if (!popupWindow.isShowing() && showPop) {
                    showJobPopup();
                }
            }

            // On failure the row is only re-enabled, so the user can tap again to retry the load.
            @Override public void showHttpError(HttpErrorBean errorBean) {
                professionLayout.setEnabled(true);
            }

        });
    }

    /**
     * Sends property type 1 with the chosen job's code; the label and the cached UserInfo change
     * only in the success callback, so a failed request leaves the old job shown.
     */
    private void saveJob() {
        Map<String, String> params = new HashMap();
        params.put("service", "bitauto.setuserproperty");
        params.put("user_id", UserManager.getInstance().getUserId());
        params.put("property_type", "1");
        params.put("property_value", selectedJob.getDic_code());
        LogUtil.debug(params.toString());
        new NetworkRequester(context).requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
            @Override public void onResponse(String result, String message) {
                professionView.setText(selectedJob.getDic_name());
                UserManager.getInstance().getUserInfo().setJob_code(selectedJob.getDic_code());
                UserManager.getInstance().getUserInfo().setJob_name(selectedJob.getDic_name());
            }

        });
    }
    /**
     * Returns true only when it actually hid the region picker.
     */
    public boolean hideWheelIfShown() {
        if (wheelLayout.getVisibility() == View.VISIBLE) {
            wheelLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
    /**
     * Preselects the user's current job. For example, if the cached job code equals the code of
     * the third entry, the index becomes 2; an empty code or no match leaves index 0. When called
     * from onClick, the list has already been checked to be non-empty.
     */
    private void showJobPopup() {
        selectedJobIndex = 0;
        for (int i = 0; i < jobList.size(); i++) {
            if (!TextUtils.isEmpty(UserManager.getInstance().getUserInfo().getJob_code()) && jobList.get(i).getDic_code().equals(UserManager.getInstance().getUserInfo().getJob_code())) {
                selectedJobIndex = i;
                break;
            }
        }
        // Restores the row that onClick disabled while the popup was being prepared.
        professionLayout.setEnabled(true);
        selectedJob = jobList.get(selectedJobIndex);
        jobListView.setSelection(selectedJobIndex);
        jobAdapter.setSelectedPosition(selectedJobIndex);
        jobAdapter.notifyDataSetChanged();
        popupWindow.showAsDropDown(professionLayout, AppConfig.screenWidth, 0);
    }

    /**
     * Stores the cached UserInfo in userInfo, which the bank-card branch of onClick later reads,
     * and falls back to a prompt string when no address is saved.
     */
    private void refreshUserInfo() {
        userInfo = UserManager.getInstance().getUserInfo();
        tvBindTip.setText(userInfo.isBinded() ? getString(R.string.bank_binded) : UserManager.getInstance().getBindStatusTip());
        tvCertificateStatus.setText(userInfo.getCertificeStatus());
        professionView.setText(TextUtils.isEmpty(userInfo.getJob_name()) ? "" : userInfo.getJob_name());
        String location = UserManager.getInstance().getAddress();
        commonAddrsView.setText(TextUtils.isEmpty(location) ? getString(R.string.addrs_tip) : location);
        // The used-car certification row is shown only when the last approval status equals 3, and
        // its status text is filled only in that case.
        if (userInfo.getLast_approval_status()!=3) {
            usedCarCertificateLayout.setVisibility(View.GONE);
        } else {
            usedCarCertificateLayout.setVisibility(View.VISIBLE);
            usedCarCertificateView.setText(UserManager.getInstance().getUserInfo().getUsedcarCertificeStatus());
        }
    }

    /**
     * Region data is read off the UI thread. If RegionDao returns null or an empty list, the
     * thread returns without sending a message, so the wheels stay empty and regionsLoaded stays
     * false.
     */
    private void loadRegions() {
        countryWheel.setVisibleItems(5);
        cityWheel.setVisibleItems(5);
        districtWheel.setVisibleItems(5);
        if (!regionsLoaded) {
            new Thread() {
                @Override public void run() {
                    super.run();
                    locations = RegionDao.loadAllRegions();
                    if (null == locations || locations.isEmpty()) {
                        return;
                    } else {
                        for (DBLocation location : locations) {
                            // Creates each parent's bucket on first sight, so every region lands
                            // in the list of its parent id.
                            if (regionMap.get(location.getParentId()) == null) {
                                regionMap.put(location.getParentId(), new ArrayList<DBLocation>());
                            }
                            regionMap.get(location.getParentId()).add(location);
                        }
                        List<DBLocation> cities = regionMap.get("1000000");
                        // The loop does not break, so if several entries match, the last one sets
                        // defaultCityIndex.
                        for (int i = 0; i < cities.size(); i++) {
                            if ("110000".equals(cities.get(i).getRegionId())) {
                                defaultCityIndex = i;
                            }
                        }
                        // The wheels are views, so their setup is handed back to the UI thread
                        // through the handler rather than done here.
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_user_addrs:
                // Opening the region picker closes the job popup, so only one picker is visible at
                // a time.
                wheelLayout.setVisibility(View.VISIBLE);
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                MobclickAgent.onEvent(context, "nav_myinfo_address");
                break;
            case R.id.tv_cancel_select:
                wheelLayout.setVisibility(View.GONE);
                MobclickAgent.onEvent(context, "nav_address_cancel");
                break;
            case R.id.tv_select_done:
                saveAddress();
                break;
            case R.id.lyt_header:
                finish();
                break;
            case R.id.rl_user_profession:
                // Disabled so repeated taps do nothing while the job list loads; showJobPopup or
                // either network callback enables it again.
                professionLayout.setEnabled(false);
                if (wheelLayout.getVisibility() == View.VISIBLE) {
                    wheelLayout.setVisibility(View.GONE);
                }
                if (null != jobList && !jobList.isEmpty()) {
                    showJobPopup();
                } else {
                    loadJobs(true);
                }
                break;
            case R.id.rl_user_certificate:
                hideWheelIfShown();
                // Identity certification requires a saved address first; the dialog's button opens
                // the region picker instead of the certification screen.
                if (TextUtils.isEmpty(UserManager.getInstance().getAddress())){
                    DialogUtils.showDialog(context, getString(R.string.prompt), getString(R.string.setting_address_before_ce), getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wheelLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    context.startActivity(CertifiCateActivity.createIntent(context, 1001));
                }
                MobclickAgent.onEvent(context, "nav_myinfo_realname");
                break;
            case R.id.rl_bind_card:
                hideWheelIfShown();
                // Decides with the certification flag of the userInfo cached by refreshUserInfo,
                // opening either the binding screen or its error screen.
                if (userInfo.isCertificated()) {
                    context.startActivity(BindBankCardActivity.newIntent(context));
                } else {
                    context.startActivity(BindBankCardErrorActivity.newIntent(context));
                }
                MobclickAgent.onEvent(context, "nav_myinfo_bankcard");
                break;
            case R.id.rl_usedcar_certificate:
                hideWheelIfShown();
                context.startActivity(UsedCarCertifiCateActivity.createIntent(context));
                break;
            default:
                break;
        }
    }

    /**
     * Reads the name and area id of the current item on each wheel; when the third wheel is empty,
     * the district name and area_id are sent as empty strings. The picker closes at once, while
     * the label and the UserManager address change only after the request succeeds.
     */
    private void saveAddress() {
        String city = ((RegionWheelAdapter) cityWheel.getAdapter()).getLocation(cityWheel.getCurrentItem()).getName();
        String district = districtWheel.getAdapter().getItemsCount() > 0 ? ((RegionWheelAdapter) districtWheel.getAdapter()).getLocation(districtWheel.getCurrentItem()).getName() : "";
        String province = ((RegionWheelAdapter) countryWheel.getAdapter()).getLocation(countryWheel.getCurrentItem()).getName();
        wheelLayout.setVisibility(View.GONE);
        Map<String, String> params = new HashMap();
        params.put("service", "bitauto.edituserinfo");
        params.put("user_id", UserManager.getInstance().getUserId());
        params.put("province_id", ((RegionWheelAdapter) countryWheel.getAdapter()).getLocation(countryWheel.getCurrentItem()).getAreaId());
        params.put("city_id", ((RegionWheelAdapter) cityWheel.getAdapter()).getLocation(cityWheel.getCurrentItem()).getAreaId());
        params.put("area_id", districtWheel.getAdapter().getItemsCount() > 0 ? ((RegionWheelAdapter) districtWheel.getAdapter()).getLocation(districtWheel.getCurrentItem()).getAreaId() : "");
        // For example, names "A", "B" and "C" give "ABC", and with no district the result is "AB".
        selectedAddress = province + city + district;
        new NetworkRequester(context).requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
            @Override public void onResponse(String result, String message) {
                commonAddrsView.setText(selectedAddress);
                UserManager.getInstance().setAddress(selectedAddress);
            }
        });
        // Logged for every confirmation, before the request has returned and whatever its outcome.
        MobclickAgent.onEvent(context, "nav_address_enter");
    }
}
