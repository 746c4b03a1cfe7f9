/*
 * Shows the signed-in user's profile tab: name, avatar, referral code, certification and
 * card-binding status, rank and score, plus rows that open income, micro shop, contact, settings
 * and web pages. createContentView binds the views and click listeners; on each resume while
 * logged in, refreshUserInfo draws the locally stored UserInfoBean and refreshUserState asks the
 * server for the current state. A successful reply is stored through AccountUtils, and message
 * 1010 to refreshHandler makes refreshUserInfo redraw from the stored info. The userInfo field is
 * shared between these steps, so refreshUserInfo has to run before refreshUserState.
 */
package com.drarono.cheguwen.ui.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.bean.UserInfoRefreshBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.UserRankLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * My
 */
public class MineFragment extends BaseFragment {
    @ViewId(R.id.tv_title)
    private TextView titleText;
    @ViewId(R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(R.id.rl_mine_user_info)
    private RelativeLayout userInfoLayout;
    @ViewId(R.id.iv_user_logo)
    private ImageView userLogo;
    @ViewId(R.id.tv_user_name)
    private TextView userNameText;
    @ViewId(R.id.tv_user_id)
    private TextView userIdText;
    @ViewId(R.id.iv_certificate)
    private ImageView certificateIcon;
    @ViewId(R.id.tv_certificate)
    private TextView certificateText;
    @ViewId(R.id.iv_card_bind)
    private ImageView cardBindIcon;
    @ViewId(R.id.tv_card_bind)
    private TextView cardBindText;
    @ViewId(R.id.rl_mine_rank)
    private RelativeLayout rankLayout;
    @ViewId(R.id.rb_rank_tip)
    private UserRankLayout rankView;
    @ViewId(R.id.rl_mine_score)
    private RelativeLayout scoreLayout;
    @ViewId(R.id.tv_score_value)
    private TextView scoreText;
    @ViewId(R.id.rl_mine_commission)
    private RelativeLayout commissionLayout;
    @ViewId(R.id.rl_mine_micro_shop)
    private RelativeLayout microShopLayout;
    @ViewId(R.id.rl_mine_contact)
    private RelativeLayout contactLayout;
    @ViewId(R.id.rl_mine_settings)
    private RelativeLayout settingsLayout;

    /**
     * Last profile read by refreshUserInfo; onResume passes it to refreshUserState, and it is null
     * when UserManager holds no profile.
     */
    private UserInfoBean userInfo;

    @Override
    protected View createContentView() {
        rootView = View.inflate(context, R.layout.fragment_mime, null);
        ViewInjector.inject(this, rootView);
        titleText.setText(R.string.tab_my);
        headerLayout.setVisibility(View.GONE);
        initListeners();
        return rootView;

    }

    private void initListeners() {
        userInfoLayout.setOnClickListener(this);
        rankLayout.setOnClickListener(this);
        scoreLayout.setOnClickListener(this);
        commissionLayout.setOnClickListener(this);
        microShopLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
    }

    /**
     * Nothing is loaded here; all drawing happens in onResume through refreshUserInfo.
     */
    @Override
    public void initData() {

    }

    /**
     * refresh personal information
     */
    private void refreshUserInfo() {
        userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo != null) {
            if (userInfo.isCertificated()) {
                userNameText.setText(userInfo.getUser_true_name());
                try {
                    // Image loading errors are caught and printed, so a bad picture address leaves
                    // the avatar as it was instead of stopping the rest of the redraw.
                    ImageUtils.display(userInfo.getHead_pic(), userLogo, ImageUtils.defaultImageOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                userNameText.setText("");
                userLogo.setImageResource(R.mipmap.defult);
            }

            userIdText.setVisibility(View.VISIBLE);//user referral code
            userIdText.setText("UID:" + userInfo.getReferral_code());
            certificateText.setText(userInfo.getCertificeStatus());
            cardBindText.setText(userInfo.isBinded() ? getString(R.string.bank_binded) : UserManager.getInstance().getBindStatusTip());
            certificateIcon.setImageResource(userInfo.isCertificated() ? R.mipmap.icon_id : R.mipmap.icon_id_nop);
            cardBindIcon.setImageResource(userInfo.isBinded() ? R.mipmap.icon_card : R.mipmap.icon_card_nop);
            String grade = userInfo.getGrade();
            // A null grade or one of any other length leaves the rank view unchanged; "35" becomes
            // setRank(3, 5). Both characters must be digits, because Integer.valueOf throws
            // NumberFormatException otherwise.
            if (grade != null && grade.length() == 2) {
                // a two-digit grade is split into its first and second digit
                rankView.setRank(Integer.valueOf(grade.substring(0, 1)), Integer.valueOf(grade.substring(1)));
            }
            scoreText.setText(userInfo.getIntegral_value());
        }
    }

    /**
     * Logged-out users get no refresh. For logged-in ones the stored profile is drawn first,
     * because that call sets the userInfo passed to the server refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserManager.getInstance().isLoggedIn()) {
            refreshUserInfo();
            refreshUserState(userInfo);
        }
    }

    /**
     * 刷新用户状态
     */
    private void refreshUserState(UserInfoBean userInfo) {
        if (userInfo != null && UserManager.getInstance().isLoggedIn()) {//refresh user state
            Map<String, String> params = new HashMap<>();
            params.put("service", "bitauto.refreshstate");
            params.put("user_id", userInfo.getUser_id());
            NetworkRequester requester = new NetworkRequester(getActivity());
            requester.requestXml(UserInfoRefreshBean.class, params, "1", new HttpErrorCallback<UserInfoRefreshBean>() {
                @Override
                public void onResponse(UserInfoRefreshBean userInfo, String message) {
                    if (userInfo != null) {
                        AccountUtils.refreshUserInfo(userInfo);
                        refreshHandler.sendEmptyMessage(1010);
                    }
                }

                @Override
                public void showHttpError(HttpErrorBean errorBean) {
                }
            });
        }
    }


    /**
     * Calls the base handler first, then opens the screen for the tapped row: rank and score are
     * web pages on ServerConfig.apiHost with the user id as the userId query, the micro shop uses
     * the shop URL from UserManager's recommend template, and income, contact and settings open
     * PersonalCommonActivity with 1, 2 and 3.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_mine_user_info://personal data information
                startActivity(PersonalInfoActivity.newIntent(getActivity()));
                MobclickAgent.onEvent(context,"level_in");
                break;
            case R.id.rl_mine_rank:// ranking
                startActivity(WebViewActivity.createIntent(context, 5,
                        ServerConfig.apiHost + "/Integral/mygrade?userId=" + UserManager.getInstance().getUserId()));
                MobclickAgent.onEvent(context, "level_in");
                break;
            case R.id.rl_mine_score:// score
                startActivity(WebViewActivity.createIntent(context, 4,
                        ServerConfig.apiHost + "/Integral/MyIntegralList?userId=" + UserManager.getInstance().getUserId()));
                MobclickAgent.onEvent(context, "score_in");
                break;
            case R.id.rl_mine_commission:// revenue
                startActivity(PersonalCommonActivity.createIntent(getActivity(),1));
                break;
            case R.id.rl_mine_micro_shop:// mall
                startActivity(WebViewActivity.createIntent(context, 6,
                        UserManager.getInstance().getRecommendTem().getWei_shop_url() + "?userId=" + UserManager.getInstance().getUserId()));
                break;
            case R.id.rl_mine_contact:// contact
                startActivity(PersonalCommonActivity.createIntent(getActivity(),2));
                break;
            case R.id.rl_mine_settings:// setup
                startActivity(PersonalCommonActivity.createIntent(getActivity(),3));
                break;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages posted from the network callback
     * are handled on the looper of the thread that created the fragment, where refreshUserInfo can
     * update views.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only 1010, sent after a successful state refresh, redraws the profile, and only
            // while the page is still attached.
            if (msg.what == 1010 && isAdded()) {
                refreshUserInfo();
            }
        }
    };
}
