/*
 * Shows and edits the signed-in user's profile: rank, points, bind and certification labels,
 * profession, common address and a daily sign-in button. At creation, views are injected, and a
 * background thread loads all regions into a map keyed by parent id, then posts to the handler,
 * which builds three linked province, city and district wheels on the thread that owns it. Each
 * resume re-reads cached user data from UserManager, then asks the server for fresh state; the
 * reply posts message 1010 through the same handler to redraw. Profession and address edits go out
 * through NetworkRequester and, on success, are written back into the UserManager cache that
 * refreshUserInfo and the click checks read.
 */
package com.drarono.cheguwen.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.util.DialogUtils;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.DictionaryAdapter;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UsedCarBasicBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.bean.UserInfoRefreshBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.BindBankCardActivity;
import com.drarono.cheguwen.ui.account.BindBankCardErrorActivity;
import com.drarono.cheguwen.ui.account.CertifiCateActivity;
import com.drarono.cheguwen.ui.account.UsedCarCertifiCateActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.PopupWindowUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.OnWheelChangedListener;
import com.drarono.cheguwen.view.widget.RegionWheelAdapter;
import com.drarono.cheguwen.view.widget.UserRankLayout;
import com.drarono.cheguwen.view.widget.WheelView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener for every row and button wired in bindClickListeners; onClick
 * tells them apart by view id.
 */
public class UserInfoFragment extends BaseFragment {

    @ViewId(R.id.tv_title)
    private TextView tvTitle;
    @ViewId(R.id.tv_bind_tip)
    private TextView tvBindTip;
    @ViewId(R.id.tv_usedcar_certificate)
    private TextView tvUsedCarCertificate;
    @ViewId(R.id.tv_certificate_status)
    private TextView tvCertificateStatus;

    @ViewId(R.id.rl_user_addrs)
    private RelativeLayout rlAddressDropdown;
    @ViewId(R.id.rl_user_certificate)
    private RelativeLayout rlShowCertificateLayout;
    @ViewId(R.id.rl_bind_card)
    private RelativeLayout rlBindCard;
    @ViewId(R.id.rl_usedcar_certificate)
    private RelativeLayout rlUsedCarCertificate;
    @ViewId(R.id.rl_wheel)
    private RelativeLayout wheelLayout;

    @ViewId(R.id.country)
    private WheelView province;
    @ViewId(R.id.city)
    private WheelView city;
    @ViewId(R.id.district)
    private WheelView district;
    @ViewId(R.id.tv_cancel_select)
    private TextView tvCancelSelect;
    @ViewId(R.id.tv_select_done)
    private TextView tvSelectDone;
    @ViewId(R.id.tv_common_addrs)
    private TextView tvCommonAddrs;
    @ViewId(R.id.tv_profession)
    private TextView tvProfession;
    @ViewId(R.id.rl_user_profession)
    private RelativeLayout rlUserProfession;
    @ViewId(R.id.rl_rank)
    private RelativeLayout rlRank;
    @ViewId(R.id.rl_score)
    private RelativeLayout rlScore;
    @ViewId(R.id.rb_rank_tip)
    private UserRankLayout userRankLayout;
    @ViewId(R.id.rl_weishop)
    private RelativeLayout rlWeishop;

    @ViewId(R.id.tv_score_value)
    private TextView tvScoreValue;

    @ViewId(R.id.btn_sign_in)
    private TextView tvSignIn;

    /**
     * Popup listing professions, built once in initJobPopup and reused; the address panel and this
     * popup are closed against each other so only one picker is open.
     */
    private PopupWindow professionPop;
    private ListView lvJobList;
    /**
     * Profession dictionary shared with UserManager: read from its cache at creation and replaced
     * by loadJobList replies.
     */
    private List<UsedCarBasicBean> jobList;
    private DictionaryAdapter professionAdapter;
    /**
     * Item that the popup's confirm button submits, set either by a tap in the list or by
     * showJobDropdown when the popup opens.
     */
    private UsedCarBasicBean selectedJob;

    /**
     * Character limit for each wheel item, computed once in createContentView and passed to every
     * RegionWheelAdapter.
     */
    private int wheelItemMaxLength;
    /**
     * Joined province, city and district names from the last submit, read by the request callback
     * to update the label and cache.
     */
    private String selectedAddress;
    private LoadingHelper stateLayout;

    private UserInfoBean userInfo;

    /**
     * Flat region list from RegionDao, written on the loader thread; the grouped map below is what
     * the wheels read.
     */
    List<DBLocation> locations;
    /**
     * Regions grouped by parent id: the list under "1000000" feeds the province wheel, and each
     * region's id is the key for its children's list.
     */
    Map<String, List<DBLocation>> locationsGroupByParentId = new HashMap<>();

    private int selectedJobIndex = -1;

    /**
     * Shared by canSignInToday for both parsing the stored sign-in time and formatting today's
     * time, so both sides compare the same layout.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Set once setupWheels has run; loadLocations checks it to skip a second region load.
     */
    private boolean regionLoaded = false;

    /**
     * Position of the "110000" province in the province list, found on the loader thread and
     * applied as the wheel's first selection.
     */
    int defaultProvinceIndex = 0;

    /**
     * Runs on the thread that created the fragment, so the loader thread and network callbacks can
     * hand UI work over: 1010 redraws user info, and any other value builds the region wheels.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1010) {
                refreshUserInfo();
            } else {
                setupWheels();
            }
        }
    };

    @Override
    protected View createContentView() {

        // This must run before the wheels are built, because every region adapter is created with
        // this length.
        computeWheelItemMaxLength();
        rootView = View.inflate(context, R.layout.fragment_user_info, null);

        ViewInjector.inject(this, rootView);
        tvTitle.setText("个人信息");

        // An int argument "type" equal to 1 swaps the header icon for the back icon; no argument
        // or any other value keeps the layout's icon.
        if (getArguments() != null && getArguments().getInt("type", 0) == 1) {
            ImageView headerIcon = (ImageView) rootView.findViewById(R.id.iv_header);
            headerIcon.setImageResource(R.mipmap.icon_c_back);
        }

        bindClickListeners();

        // Toggles the lyt_all area between content and an empty view depending on login state in
        // onResume.
        stateLayout = new LoadingHelper(getActivity(), rootView.findViewById(R.id.lyt_all));

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_list_layout, null);
        lvJobList = (ListView) view.findViewById(R.id.lv_pop);

        // Taken from the cache before initData so the adapter can be filled on resume without a
        // network call; it may still be empty here, in which case tapping the profession row loads
        // it.
        jobList = UserManager.getInstance().getUsedCarList();
        loadLocations();
        initData();
        return rootView;
    }

    private void bindClickListeners() {
        rlAddressDropdown.setOnClickListener(this);
        rlShowCertificateLayout.setOnClickListener(this);
        rlBindCard.setOnClickListener(this);
        tvCancelSelect.setOnClickListener(this);
        tvSelectDone.setOnClickListener(this);
        rlUserProfession.setOnClickListener(this);
        rlRank.setOnClickListener(this);
        rlScore.setOnClickListener(this);
        rlWeishop.setOnClickListener(this);
        tvSignIn.setOnClickListener(this);
        rlUsedCarCertificate.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        initJobPopup();
    }

    /**
     * Builds the profession popup with confirm and cancel buttons: confirm submits selectedJob and
     * closes, cancel just closes.
     */
    private void initJobPopup() {
        final View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_list_layout_button, null);
        LinearLayout buttonLayout = (LinearLayout) menuView.findViewById(R.id.lyt_button);
        buttonLayout.setVisibility(View.VISIBLE);
        Button btnYes = (Button) menuView.findViewById(R.id.btn_yes);
        Button btnCancel = (Button) menuView.findViewById(R.id.btn_cancel);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitJob();
                professionPop.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                professionPop.dismiss();
            }
        });

        professionPop = PopupWindowUtils.createPopupWindow(getActivity(), menuView, 250, 350);

        // Points lvJobList at the list inside this popup, replacing the one inflated in
        // createContentView, so later scrolling in showJobDropdown acts on what the user sees.
        lvJobList = (ListView) menuView.findViewById(R.id.lv_pop);
        professionAdapter = new DictionaryAdapter(getActivity());
        lvJobList.setAdapter(professionAdapter);
        lvJobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only marks the choice; nothing is sent until the confirm button runs
                // submitJob.
                selectedJobIndex = position;
                selectedJob = jobList.get(selectedJobIndex);
                professionAdapter.setSelectedPosition(selectedJobIndex);
            }
        });
    }

    /** 刷新用户信息显示 */
    private void refreshUserInfo() {
        // Reads the cached user, so the result is only as fresh as the last
        // AccountUtils.refreshUserInfo or local edit.
        userInfo = UserManager.getInstance().getUserInfo();
        String grade = userInfo.getGrade();
        // Grade must be exactly two characters: the first becomes the rank and the second the
        // sub-rank, so "35" gives setRank(3, 5); any other length leaves the rank view unchanged.
        if (null != grade && grade.length() == 2) {
            userRankLayout.setRank(Integer.valueOf(grade.substring(0, 1)), Integer.valueOf(grade.substring(1)));
        }
        LogUtil.info("tv_score_value =" + tvScoreValue);
        tvScoreValue.setText(userInfo.getIntegral_value());

        // 绑定标签
        tvBindTip.setText(userInfo.isBinded() ? "已绑定" : UserManager.getInstance().getBindStatusTip());

        // 认证状态标签
        tvCertificateStatus.setText(userInfo.getCertificeStatus());
        // 设置职业
        tvProfession.setText(TextUtils.isEmpty(userInfo.getJob_name()) ? "" : userInfo.getJob_name());

        String addrs = UserManager.getInstance().getAddress();
        // An empty cached address shows the "省、市、区" placeholder instead.
        tvCommonAddrs.setText(TextUtils.isEmpty(addrs) ? "省、市、区" : addrs);
        // The used-car certificate row is shown only when the last approval status equals 3; every
        // other value hides it.
        if (userInfo.getLast_approval_status() != 3) {
            rlUsedCarCertificate.setVisibility(View.GONE);
        } else {
            rlUsedCarCertificate.setVisibility(View.VISIBLE);
        }

        tvUsedCarCertificate.setText(UserManager.getInstance().getUserInfo().getUsedcarCertificeStatus());
    }

    /**
     * Fetches fresh account state for a logged-in user; on a non-null reply, AccountUtils updates
     * the cache and message 1010 makes the handler rerun refreshUserInfo. Errors are ignored and
     * the cached values stay on screen.
     */
    private void refreshRemoteState(final UserInfoBean userInfoBean) {
        if (null != userInfoBean && UserManager.getInstance().isLoggedIn()) {
            Map<String, String> params = new HashMap<>();
            params.put("service", "bitauto.refreshstate");
            params.put("user_id", userInfoBean.getUser_id());
            NetworkRequester requester = new NetworkRequester(getActivity());
            requester.requestXml(UserInfoRefreshBean.class, params, "1", new HttpErrorCallback<UserInfoRefreshBean>() {
                @Override
                public void onResponse(UserInfoRefreshBean obj, String message) {
                    if (obj != null) {
                        AccountUtils.refreshUserInfo(obj);
                        handler.sendEmptyMessage(1010);
                    }
                }

                @Override
                public void showHttpError(HttpErrorBean errorBean) {
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refreshUserInfo runs first because it assigns userInfo, which refreshRemoteState needs
        // for the user id.
        if (UserManager.getInstance().isLoggedIn()) {
            stateLayout.showContent();
            refreshUserInfo();
            refreshRemoteState(userInfo);
        } else {
            stateLayout.showEmpty();
            userInfo = null;
        }
        // The adapter is cleared only when there is a list to put in, then refilled so its items
        // match jobList after any reload.
        if (null != jobList && !jobList.isEmpty()) {
            professionAdapter.clearItems();
        }
        professionAdapter.addItems(jobList);

        // 检查签到情况
        if (canSignInToday()) {
            setSignEnabled();
        } else {
            setSignedState();
        }
    }

    /** 监听点击事件 */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.rl_user_addrs: // 显示地址选择视图
            wheelLayout.setVisibility(View.VISIBLE);

            // Closes the profession popup so it does not sit over the address wheels.
            if (professionPop.isShowing()) {
                professionPop.dismiss();
            }
            MobclickAgent.onEvent(context, "nav_myinfo_address");
            break;
        case R.id.tv_cancel_select: // 取消选择地址
            wheelLayout.setVisibility(View.GONE);
            MobclickAgent.onEvent(context, "nav_address_cancel");
            break;
        case R.id.tv_select_done: // 选择地址
            submitAddress();
            break;
        case R.id.btn_sign_in:
            signIn();
            MobclickAgent.onEvent(context, "sign_in");
            break;
        case R.id.rl_user_profession: // 职业选择
            // Disabled so repeated taps cannot start more loads; showJobDropdown and both
            // loadJobList callbacks turn it back on.
            rlUserProfession.setEnabled(false);
            if (wheelLayout.getVisibility() == View.VISIBLE) {
                wheelLayout.setVisibility(View.GONE);
            }
            if (jobList != null && !jobList.isEmpty()) {
                showJobDropdown();
            } else {
                // true asks the callback to open the popup once the list arrives.
                loadJobList(true);
            }
            break;
        case R.id.rl_user_certificate:
            hideAddressPanel();
            // Real-name certification needs a cached common address; without one the dialog's "设置"
            // button opens the address wheels instead.
            if (TextUtils.isEmpty(UserManager.getInstance().getAddress())) {
                DialogUtils.showDialog(getActivity(), "提示", "实名认证前，请先设置常用地址", "设置",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wheelLayout.setVisibility(View.VISIBLE);
                        }
                    });

            } else {
                // 跳转至实名认证
                context.startActivity(CertifiCateActivity.createIntent(context, 1001));
            }

            MobclickAgent.onEvent(context, "nav_myinfo_realname");
            break;
        case R.id.rl_bind_card:
            hideAddressPanel();
            // The bank card screen opens only for a certificated user; others get the error
            // screen.
            if (userInfo.isCertificated()) {
                // 已经实名了
                context.startActivity(BindBankCardActivity.newIntent(context));
            } else {
                context.startActivity(BindBankCardErrorActivity.newIntent(context));
            }
            MobclickAgent.onEvent(context, "nav_myinfo_bankcard");

            break;
        case R.id.rl_usedcar_certificate: // 二手车认证
            hideAddressPanel();
            context.startActivity(UsedCarCertifiCateActivity.createIntent(context));
            break;
        case R.id.rl_rank:
            hideAddressPanel();
            // Rank and points pages open in WebViewActivity with the user id appended as the
            // userId query parameter.
            startActivity(WebViewActivity.createIntent(context, 5,
                ServerConfig.apiHost + "/Integral/mygrade?userId=" + UserManager.getInstance().getUserId()));
            MobclickAgent.onEvent(context, "level_in");

            break;
        case R.id.rl_score:
            hideAddressPanel();
            startActivity(WebViewActivity.createIntent(context, 4, ServerConfig.apiHost
                + "/Integral/MyIntegralList?userId=" + UserManager.getInstance().getUserId()));
            MobclickAgent.onEvent(context, "score_in");
            break;
        case R.id.rl_weishop:
            hideAddressPanel();
            // Uses the shop URL from the cached recommend data with the user id appended.
            startActivity(WebViewActivity.createIntent(context, 6, UserManager.getInstance().getRecommendTem()
                .getWei_shop_url() + "?userId=" + UserManager.getInstance().getUserId()));
            break;
        default:
            break;
        }
    }

    /**
     * 获取逐步选择框的宽
     */
    private void computeWheelItemMaxLength() {
        // Splits the screen width, less 24dp, into three columns, takes off one ellipsis width,
        // and divides by a Chinese character's width plus a tenth of it for spacing. For example,
        // 1080px wide with 24dp = 72px gives 336 per column; less a 30px ellipsis is 306; with
        // 40px characters, 306 / 44 is about 6.95, stored as 6.
        final float cnCharWidth = StringUtils.measureChineseCharWidth(getActivity());
        final int margin = (int) StringUtils.measureEllipsisWidth(getActivity());
        wheelItemMaxLength = (int) (((AppConfig.screenWidth - DensityUtils.dp2px(getActivity(), 24.0F)) / 3 - margin)
            / (cnCharWidth + cnCharWidth / 10.0F));
    }

    /** 初始化省市区选择框 */
    private void setupWheels() {
        // 如果已加载过，则不用重新进行设置，因为只在该选择框中选择了
        regionLoaded = true;
        // Requires loadLocations to have grouped the regions, which holds because only the handler
        // calls this, after the loader thread fills the map.
        province.setAdapter(new RegionWheelAdapter(locationsGroupByParentId.get("1000000"), wheelItemMaxLength));

        // A new province rebuilds the city wheel from that province's children, resets it to the
        // first city, and rebuilds the district wheel from that first city's children.
        province.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 更新城市 adapter
                city.setAdapter(new RegionWheelAdapter(
                    locationsGroupByParentId.get(((RegionWheelAdapter) wheel.getAdapter()).getLocation(newValue).getRegionId()),
                    wheelItemMaxLength));
                // 重置当前城市选中的index
                city.setCurrentItem(0);
                // 更新区域 adapter
                String cityCode = ((RegionWheelAdapter) city.getAdapter()).getLocation(0).getRegionId();
                district.setAdapter(
                    new RegionWheelAdapter(locationsGroupByParentId.get(cityCode), wheelItemMaxLength));
                // 有可能该城市下面没有子区域，所以需要做个判断并且置当前选中区域的index=0
                if (district.getAdapter().getItemsCount() > 0) {
                    district.setCurrentItem(0);
                }

            }
        });

        // A new city only rebuilds the district wheel; the province wheel is untouched.
        city.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 更新区域 adapter
                String cityCode = ((RegionWheelAdapter) wheel.getAdapter()).getLocation(newValue).getRegionId();
                district.setAdapter(
                    new RegionWheelAdapter(locationsGroupByParentId.get(cityCode), wheelItemMaxLength));
                // 有可能该城市下面没有子区域，所以需要做个判断并且置当前选中区域的index=0
                if (district.getAdapter().getItemsCount() > 0) {
                    district.setCurrentItem(0);
                }
            }
        });
        // 默认选中 region 为 110000 的省份
        province.setCurrentItem(defaultProvinceIndex);
    }

    /** 加载地址信息 */
    private void loadLocations() {
        // Visible row counts are set on every call, even when the regions were already loaded.
        province.setVisibleItems(5);
        city.setVisibleItems(5);
        district.setVisibleItems(5);
        if (!regionLoaded) {

            // Regions are read off the main thread; the result reaches the wheels only through the
            // handler message at the end.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    locations = RegionDao.loadAllRegions();
                    if (locations != null && !locations.isEmpty()) {
                        for (DBLocation location : locations) {
                            // Creates each parent's list on first sight, then appends, so children
                            // keep the order RegionDao returned them in.
                            if (locationsGroupByParentId.get(location.getParentId()) == null) {
                                locationsGroupByParentId.put(location.getParentId(), new ArrayList<DBLocation>());
                            }
                            locationsGroupByParentId.get(location.getParentId()).add(location);
                        }

                        // 默认选中 region 为 110000 的省份
                        List<DBLocation> provinceLocations = locationsGroupByParentId.get("1000000");

                        // The loop does not stop at a match, so if "110000" appeared twice the
                        // later index would win; without a match the index stays 0.
                        for (int i = 0; i < provinceLocations.size(); i++) {
                            if (("110000").equals(provinceLocations.get(i).getRegionId())) {
                                defaultProvinceIndex = i;
                            }
                        }

                        // Posted only when regions were found; an empty or null result leaves the
                        // wheels without adapters.
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }
    }

    /** 点击确定后提交服务器 */
    private void submitAddress() {

        // Names and ids are read from each wheel's current item before the panel is hidden. A city
        // without districts gives an empty district name and id.
        String cityName = ((RegionWheelAdapter) city.getAdapter()).getLocation(city.getCurrentItem()).getName();

        String districtName = district.getAdapter().getItemsCount() > 0 ? ((RegionWheelAdapter) district.getAdapter()).getLocation(district.getCurrentItem()).getName() : "";
        String provinceName = ((RegionWheelAdapter) province.getAdapter()).getLocation(province.getCurrentItem()).getName();

        // The panel closes before the request, so it is hidden even if the server call fails.
        wheelLayout.setVisibility(View.GONE);

        final Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.edituserinfo");
        // Ids sent are each region's area id, while the wheels are grouped by region id.
        params.put("user_id", userInfo.getUser_id());
        params.put("province_id", ((RegionWheelAdapter) province.getAdapter()).getLocation(province.getCurrentItem()).getAreaId());
        params.put("city_id", ((RegionWheelAdapter) city.getAdapter()).getLocation(city.getCurrentItem()).getAreaId());
        params.put("area_id", district.getAdapter().getItemsCount() > 0 ? ((RegionWheelAdapter) district.getAdapter()).getLocation(district.getCurrentItem()).getAreaId() : "");
        // Names are joined with no separator, so province "A", city "B" and no district give "AB".
        selectedAddress = provinceName + cityName + districtName;
        NetworkRequester requester = new NetworkRequester(getActivity());
        requester.requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String obj, String message) {
                tvCommonAddrs.setText(selectedAddress);
                // The joined address is cached through setAddress. refreshUserInfo reads it back
                // for the label, and the real-name check uses it to require an address.
                UserManager.getInstance().setAddress(selectedAddress);
            }
        });
        MobclickAgent.onEvent(context, "nav_address_enter");
    }

    /** 加载职业分类 */
    private void loadJobList(final boolean isShowDropdown) {
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.basedicinfo");
        params.put("type", "1");
        LogUtil.debug(params.toString());
        NetworkRequester requester = new NetworkRequester(getActivity());
        requester.requestJson(new TypeToken<List<UsedCarBasicBean>>() {}, params, "2",
            new HttpErrorCallback<List<UsedCarBasicBean>>() {
                @Override
                public void onResponse(List<UsedCarBasicBean> obj, String message) {
                    // Re-enabled on both success and error so the profession row never stays
                    // locked after a load.
                    rlUserProfession.setEnabled(true);
                    jobList = obj;
                    UserManager.getInstance().setUsedCarList(jobList);
                    professionAdapter.clearItems();
                    professionAdapter.addItems(jobList);
                    if (!professionPop.isShowing() && isShowDropdown) {
                        showJobDropdown();
                    }
                }

                @Override
                public void showHttpError(HttpErrorBean errorBean) {
                    rlUserProfession.setEnabled(true);
                }
            });
    }

    /** 提交职业选择 */
    private void submitJob() {
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.setuserproperty");
        params.put("user_id", UserManager.getInstance().getUserId());
        params.put("property_type", "1");
        params.put("property_value", selectedJob.getDic_code());
        LogUtil.debug(params.toString());

        NetworkRequester requester = new NetworkRequester(getActivity());
        requester.requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String obj, String message) {
                tvProfession.setText(selectedJob.getDic_name());
                UserManager.getInstance().getUserInfo().setJob_code(selectedJob.getDic_code());
                UserManager.getInstance().getUserInfo().setJob_name(selectedJob.getDic_name());
            }
        });
    }

    /** 隐藏地址选择面板 */
    public boolean hideAddressPanel() {
        boolean result = false;
        if (wheelLayout.getVisibility() == View.VISIBLE) {
            wheelLayout.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /** 显示职业下拉列表 */
    private void showJobDropdown() {
        // Starts at 0, then moves to the job whose code matches the cached user's job code; with
        // no code or no match the first job is preselected.
        selectedJobIndex = 0;

        for (int i = 0; i < jobList.size(); i++) {
            if (!TextUtils.isEmpty(UserManager.getInstance().getUserInfo().getJob_code())) {
                if (jobList.get(i).getDic_code().equals(UserManager.getInstance().getUserInfo().getJob_code())) {
                    selectedJobIndex = i;
                }
            }
        }

        rlUserProfession.setEnabled(true);
        selectedJob = jobList.get(selectedJobIndex);
        lvJobList.setSelection(selectedJobIndex);
        professionAdapter.setSelectedPosition(selectedJobIndex);
        professionAdapter.notifyDataSetChanged();
        // Shown under the profession row, shifted horizontally by the full screen width.
        professionPop.showAsDropDown(rlUserProfession, AppConfig.screenWidth, 0);
    }

    /**
     * 今天是否可以签到
     */
    private boolean canSignInToday() {
        // Strict parsing makes out-of-range fields, such as a 13th month, throw ParseException
        // instead of rolling over, and that case returns false.
        dateFormat.setLenient(false);

        boolean canSign = true;
        // 获得签到时间
        String signTime = App.getDataManager().get("sign_time" + UserManager.getInstance().getUserId(), "");
        if (!TextUtils.isEmpty(signTime)) {
            // The stored value must be at least 10 characters long, contain "/" and parse to be read
            // as a sign-in time; any other non-empty value counts as already signed, so the button
            // stays disabled.
            String sign = null;
            if (signTime.length() >= 10 && signTime.contains("/")) {
                try {
                    // Parsing then formatting again puts the value into the exact "yyyy/MM/dd
                    // HH:mm" layout, so the first ten characters are always the date.
                    sign = dateFormat.format(dateFormat.parse(signTime));
                } catch (ParseException e) {
                    LogUtil.error("ParseException", e);
                    return false;
                }

                // Dropping the slashes from "yyyy/MM/dd" gives an eight-digit yyyyMMdd number,
                // which grows with every later day across months and years.
                int signDay = Integer.valueOf(sign.substring(0, 10).replace("/", ""));

                int currentDay = Integer.valueOf(
                    dateFormat.format(new Date(System.currentTimeMillis())).substring(0, 10).replace("/", ""));

                // Any later day gives a positive difference and allows signing; the same day gives
                // 0 and blocks it. For example, stored day ...09 against today ...10 is 1, so
                // signing is allowed.
                canSign = currentDay - signDay > 0;
            } else {
                canSign = false;
            }
        }
        return canSign;
    }

    /**
     * 方法追述:签到<br>
     * 方法流程：签到的时候，做异步同步操作<br>
     */
    private void signIn() {
        // Does nothing when logged out; the button keeps whatever state onResume gave it.
        if (UserManager.getInstance().isLoggedIn()) {
            Map<String, String> params = new HashMap<>();
            params.put("service", "bitauto.attendance");
            params.put("user_id", UserManager.getInstance().getUserId());
            NetworkRequester requester = new NetworkRequester(getActivity(), 6);

            requester.requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
                @Override
                public void onResponse(String entity, String message) {
                    ToastUtils.showToast(getString(R.string.sign_in_success));
                    // 同步签到这件事情自己也做掉
                    App.getDataManager().put("sign_time" + UserManager.getInstance().getUserId(), AppConfig.serverTime);
                    setSignedState();
                }

                @Override
                public void showHttpError(HttpErrorBean errorBean) {
                    super.showHttpError(errorBean);
                    // A -302 code is handled like success for local state: the button is disabled
                    // and the server time is stored as this user's sign-in time.
                    if (errorBean.getRcode() == -302) {
                        setSignedState();
                        // 同步服务端签到状态
                        App.getDataManager().put("sign_time" + UserManager.getInstance().getUserId(), AppConfig.serverTime);
                    }
                }
            });
        }
    }

    /**
     * 已签状态
     */
    private void setSignedState() {
        // Disabled so the button cannot send another sign-in today; only setSignEnabled, called
        // from onResume, turns it back on.
        tvSignIn.setEnabled(false);
        tvSignIn.setText("今日已签到");
        tvSignIn.setTextColor(Color.parseColor("#9fa1a4"));
    }

    /**
     * 可签到状态
     */
    private void setSignEnabled() {
        // Called only when canSignInToday allows it, and undoes every change setSignedState makes:
        // enabled state, text and colour.
        tvSignIn.setEnabled(true);
        tvSignIn.setText("签到");
        tvSignIn.setTextColor(Color.WHITE);
    }
}
