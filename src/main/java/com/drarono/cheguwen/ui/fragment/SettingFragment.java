/*
 * Builds the settings screen. On creation it injects the views from the layout and wires the row
 * clicks to onClick and the two toggles to their own listeners. onResume calls updateLoginState,
 * which swaps the login row, logout text and clue controls depending on whether UserManager
 * reports a logged-in user. The style toggle writes AppConfig.showStyle and the user setting at
 * once. The clue toggle flips only after the server accepts the change, and then the user info is
 * fetched again. Hint visibility changes go through messageHandler codes 0 and 1, and both end in
 * updateHintVisibility.
 */
package com.drarono.cheguwen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.bean.UserInfoRefreshBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.CustomServiceActivity;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.share.ShareActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.ToggleButton;

import java.util.HashMap;

/**
 * 设置页面
 */

public class SettingFragment extends BaseFragment {
    /**
     * 客服
     */
    @ViewId(value = R.id.rl_custom_service)
    private RelativeLayout customServiceLayout;
    /**
     * 分享给朋友
     */
    @ViewId(value = R.id.rl_recommend)
    private RelativeLayout recommendLayout;
    /**
     * 登录
     */
    @ViewId(value = R.id.rl_login)
    private RelativeLayout loginLayout;
    /**
     * 退出登录
     */
    @ViewId(value = R.id.tv_login_or_logout)
    private TextView tvLoginOrLogout;

    /**
     * 样式切换按钮
     */
    @ViewId(value = R.id.iv_on_off)
    private ToggleButton styleToggle;

    /**
     * 样式切换提示
     */
    @ViewId(value = R.id.tv_style_hint)
    private TextView tvStyleHint;
    /**
     * 线索订阅开关按钮
     */
    @ViewId(value = R.id.iv_clue_on_off)
    private ToggleButton clueToggle;

    /** 线索订阅开关布局 */
    @ViewId(value = R.id.lyt_clue_on_off)
    private LinearLayout clueOnOffLayout;

    /** 线索订阅提示 **/
    @ViewId(value = R.id.tv_clue_hint)
    private TextView tvClueHint;

    /** 是否接受线索推送 **/
    private boolean clueOn;

    /**
     * Message 0 syncs the style hint with AppConfig.showStyle and message 1 syncs the clue
     * hint with clueToggle. Other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    updateHintVisibility(R.id.tv_style_hint,
                            AppConfig.showStyle);
                    break;

                case 1:
                    updateHintVisibility(R.id.tv_clue_hint, clueToggle.isOn());
                    break;

                default:
                    break;
            }
        }
    };

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    protected View createContentView() {

        // ViewInjector.inject fills the @ViewId fields from rootView, and every later line here
        // uses those fields, so it has to run first.
        rootView = View.inflate(context, R.layout.fragment_setting, null);
        ViewInjector.inject(this, rootView);

        // The four rows share this fragment as their listener, so their clicks arrive in onClick
        // below and are told apart by view id.
        customServiceLayout.setOnClickListener(this);
        tvLoginOrLogout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        // The toggle and its hint are both seeded from AppConfig.showStyle so they start out
        // in step.
        styleToggle.setIsOn(AppConfig.showStyle);
        updateHintVisibility(R.id.tv_style_hint, AppConfig.showStyle);
        styleToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new state is read back from the toggle after flipping, stored in
                // AppConfig.showStyle and passed to UserManager.setShowStyle. The hint update is
                // posted as message 0 rather than made directly.
                styleToggle.toggle();
                AppConfig.showStyle = styleToggle.isOn();

                UserManager.getInstance().setShowStyle(
                        AppConfig.showStyle);

                messageHandler.sendEmptyMessage(0);
            }
        });
        clueToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the style toggle, the clue toggle is not flipped here; switchClueReceive
                // flips it only when the server call succeeds.
                switchClueReceive();

            }

        });
        return rootView;

    }

    /**
     * Called on every resume and after logout. When logged out, only the login row is shown and
     * both clue controls are hidden. When logged in, the logout text and clue controls are shown,
     * and the toggle and its hint are set from the user's is_receive_clue value.
     */
    private void updateLoginState() {
        if (!UserManager.getInstance().isLoggedIn()) {
            tvLoginOrLogout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            clueOnOffLayout.setVisibility(View.GONE);
            tvClueHint.setVisibility(View.GONE);

        } else {
            tvLoginOrLogout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);

            clueOnOffLayout.setVisibility(View.VISIBLE);
            tvClueHint.setVisibility(View.VISIBLE);
            int receiveClueState = UserManager.getInstance().getUserInfo()
                    .getIs_receive_clue();
            // 0 maps to off and 1 maps to on. Any other value leaves clueOn at its previous value,
            // which starts as false, so a value of 2 on a fresh fragment shows the toggle off.
            switch (receiveClueState) {
                case 0:
                    clueOn = false;
                    break;
                case 1:
                    clueOn = true;
                    break;
            }
            clueToggle.setIsOn(clueOn);
            updateHintVisibility(R.id.tv_clue_hint, clueOn);
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the login state on each resume keeps the screen in step after returning from
        // LoginActivity or any other screen.
        updateLoginState();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        // The login row uses request code 0, which onActivityResult matches.
        switch (v.getId()) {
            case R.id.rl_custom_service:
                intent = new Intent(context, CustomServiceActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(context, "nav_set_serve");
                break;
            case R.id.rl_recommend:
                intent = new Intent(context, ShareActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_login:
                startActivityForResult(LoginActivity.createIntent(context),
                        0);
                MobclickAgent.onEvent(context, "nav_set_login");
                break;
            case R.id.tv_login_or_logout:
                if (UserManager.getInstance().isLoggedIn()) {
                    UserInfoBean userInfo = UserManager.getInstance()
                            .getUserInfo();
                    // The user id is read before AccountUtils.clearUserData runs and is handed to
                    // the broadcast as the old id; a null user or an empty id is sent as null.
                    String oldUid = (userInfo == null || TextUtils
                            .isEmpty(userInfo.getUser_id())) ? null : userInfo
                            .getUser_id();
                    AccountUtils.clearUserData();
                    AccountUtils.sendNotificationBroadcast(getActivity(), null,
                            oldUid);
                    // updateLoginState runs before the redirect so this screen reflects the
                    // account after clearUserData.
                    updateLoginState();
                    AccountUtils.redirectToLogin(getActivity());
                } else {
                    // Reached only if the logout text is tapped while no user is logged in; it
                    // only hides the login row.
                    loginLayout.setVisibility(View.GONE);
                }
                MobclickAgent.onEvent(context, "nav_set_loginout");
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 0, the login started in onClick, swaps the
        // login row for the logout text. The clue controls are left to updateLoginState in
        // onResume.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 0) {
            loginLayout.setVisibility(View.GONE);
            tvLoginOrLogout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新样式提示，更新线索提示
     *
     * @param id
     * @param on
     */
    private void updateHintVisibility(int id, boolean on) {
        // Ids other than the two hint views are ignored.
        switch (id) {
            case R.id.tv_style_hint:
                if (on) {
                    tvStyleHint.setVisibility(View.VISIBLE);
                } else {
                    tvStyleHint.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_clue_hint:
                if (on) {
                    tvClueHint.setVisibility(View.VISIBLE);
                } else {
                    tvClueHint.setVisibility(View.GONE);
                }
                break;
        }
    }

    /***
     * 切换线索推送开关状态
     */

    private void switchClueReceive() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.autoprice.receiveon");
        // The clue controls are shown only while logged in (see updateLoginState), so this relies
        // on the current user info being present.
        params.put("user_id", UserManager.getInstance().getUserInfo()
                .getUser_id());
        // receive_on carries the state the toggle should switch to: a toggle that is on sends 0
        // and one that is off sends 1. The toggle itself is not touched until the response
        // arrives.
        if (clueToggle.isOn()) {
            params.put("receive_on", "0");
        } else {
            params.put("receive_on", "1");
        }
        NetworkRequester requester = new NetworkRequester(getActivity(), 6);
        requester.requestXml(String.class, params, "1",
                new HttpErrorCallback<String>() {

                    @Override
                    public void onResponse(String bean, String message) {
                        // On success the toggle flips to the state just sent, message 1 brings the
                        // hint in line with it, and the user info is fetched again. On an error
                        // the toggle keeps its old state.
                        clueToggle.toggle();
                        messageHandler.sendEmptyMessage(1);
                        refreshUserInfo(UserManager.getInstance().getUserInfo());
                    }

                    @Override
                    public void showHttpError(HttpErrorBean error) {
                        super.showHttpError(error);
                    }

                });

    }

    /**
     * 刷新用户数据
     * 
     * @param userinfo
     */
    private void refreshUserInfo(final UserInfoBean userinfo) {
        // A request is made only when a user object was given and UserManager still reports a
        // login.
        if (userinfo != null && UserManager.getInstance().isLoggedIn()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("service", "bitauto.refreshstate");
            params.put("user_id", userinfo.getUser_id());
            NetworkRequester requester = new NetworkRequester(getActivity());
            requester.requestXml(UserInfoRefreshBean.class, params,
                    "1",
                    new HttpErrorCallback<UserInfoRefreshBean>() {

                        @Override
                        public void onResponse(UserInfoRefreshBean result,
                                String message) {
                            // A null result is skipped and a non-null one goes to
                            // AccountUtils.refreshUserInfo. The empty showHttpError below leaves
                            // this screen unchanged when the request fails.
                            if (null != result) {
                                AccountUtils.refreshUserInfo(result);
                            }
                        }

                        @Override
                        public void showHttpError(HttpErrorBean error) {
                        }
                    });
        }
    }
}
