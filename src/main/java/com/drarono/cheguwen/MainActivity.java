/*
 * Runs the app's main screen: a drag-open left menu beside a fragment container, with a user
 * summary panel at the top of the menu. onCreate registers for location, injects the annotated
 * views, shows fragment type 0 and wires up the menu. Menu taps and the user panel both go through
 * switchFragment, which removes the last fragment it added, adds a new one and sets the shared
 * DragState.enabled flag that the drawer's close callback reads. refreshUserInfo redraws the panel
 * on resume and each time the drawer opens. The first location fix or error is saved through
 * UserManager and unregisters the listener; on a fix, a background thread then saves the city's
 * area id.
 */
package com.drarono.cheguwen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.adapter.LeftMenuAdapter;
import com.drarono.cheguwen.bean.BindBankInfoBean;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.LeftItem;
import com.drarono.cheguwen.bean.LeftMenuData;
import com.drarono.cheguwen.bean.UserCertifyBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.engine.location.Location;
import com.drarono.cheguwen.engine.location.LocationListener;
import com.drarono.cheguwen.engine.location.LocationManager;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.fragment.DragNotifyFragment;
import com.drarono.cheguwen.ui.fragment.FragmentFactory;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.view.DragLayout;
import com.drarono.cheguwen.view.MyFramlayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the user panel and as a LocationListener on the shared
 * LocationManager, from onCreate until the first fix, the first error or onDestroy.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, LocationListener {
    // 左侧menu
    @ViewId(id = R.id.rl_user_info) private RelativeLayout userInfoLayout;
    /**
     * These views stay null until ViewInjector.inject runs in onCreate, so bindListeners and
     * refreshUserInfo must not run before it.
     */
    @ViewId(id = R.id.tv_user_name) private TextView userNameText;
    @ViewId(id = R.id.iv_user_logo) private ImageView userLogoImage;
    @ViewId(id = R.id.tv_user_id) private TextView userIdText;
    @ViewId(id = R.id.tv_addrs) private TextView addressText;
    @ViewId(id = R.id.tv_certificate) private TextView certificateText;
    @ViewId(id = R.id.tv_card_bind) private TextView cardBindText;
    /**
     * Filled once in initLeftMenu; an item's index here is the position that switchFragment
     * receives as the fragment type.
     */
    private List<LeftItem> leftItems = new ArrayList<>();

    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private long lastExitClickTime = 0L;

    /**
     * Static so other classes can reach the drawer through getDragLayout; it is set in
     * initLeftMenu and is null before that.
     */
    protected static DragLayout dragLayout;

    public static DragLayout getDragLayout() {
        return dragLayout;
    }

    /**
     * Supplied from outside through setHandler; onClose sends it message 0 whenever
     * DragState.enabled is true.
     */
    private Handler handler;

    private FragmentManager fragmentManager;
    /**
     * The fragment most recently added by switchFragment, removed on the next switch; it stays
     * null until the first switch.
     */
    private Fragment currentFragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public static Context activityContext;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LocationManager.getInstance().addListener(this);
        LocationManager.getInstance().startLocate();
        activityContext = this;
        // Must come before bindListeners and before the drawer can open, because both use the
        // injected views.
        ViewInjector.inject(this);
        fragmentManager = getSupportFragmentManager();
        // The start fragment is not stored in currentFragment, so switchFragment does not remove
        // it.
        fragmentManager.beginTransaction().replace(R.id.container, FragmentFactory.newInstance(0)).commit();
        initLeftMenu();
        bindListeners();
        initData();
    }

    private void initData(){

    }

    private void bindListeners() {
        userInfoLayout.setOnClickListener(this);
    }

    private void initLeftMenu() {

        // The loop runs over the image ids, so TITLES needs at least as many entries as
        // ICON_IDS.
        for (int i = 0; i < LeftMenuData.ICON_IDS.length; i++) {
            // Each item pairs an icon and its title with the same trailing set_more image.
            leftItems.add(
                new LeftItem(LeftMenuData.ICON_IDS[i], LeftMenuData.TITLES[i],
                    R.mipmap.set_more));
        }
        ListView lvLeft = (ListView) findViewById(R.id.lv_left);
        LeftMenuAdapter adapter = new LeftMenuAdapter(this);
        lvLeft.setAdapter(adapter);
        adapter.setData(leftItems);
        dragLayout = (DragLayout) findViewById(R.id.dl);
        dragLayout.setDragListener(new DragLayout.DragListener() {
            @Override public void onDragDirection(DragLayout.Direction direction) {

            }

            @Override public void onDrag(float percent) {

            }

            // Redraws the panel on every open, so login, certification or card changes made
            // elsewhere appear in the menu.
            @Override public void onOpen() {
                refreshUserInfo();
            }

            @Override public void onClose() {
                // DragState.enabled is true only while switchFragment has last shown
                // DragNotifyFragment.
                if (DragState.enabled){ handler.sendEmptyMessage(0); }
            }
        });
        MyFramlayout mFramlayout = (MyFramlayout) findViewById(R.id.container);
        mFramlayout.setDragLayout(dragLayout);
        lvLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is passed straight through as the FragmentFactory type, so the
                // menu order must match the factory's types.
                switchFragment(position);
                dragLayout.close();
            }
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // An intent with "homepage" set to true returns to type 0; the App's activities list
            // is cleared either way.
            if (intent.getBooleanExtra("homepage",false)) {
                switchFragment(0);
            }
        }
        App.getInstance().activities.clear();
    }

    @Override protected void onResume() {
        super.onResume();
        refreshUserInfo();
        MobclickAgent.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo() {
        // A logged-in user's panel is filled from UserInfoBean, and the Hawk-cached
        // "certificateBean" and "bankinfo" take priority where they exist; guests get fixed
        // placeholder text.
        if (UserManager.getInstance().isLoggedIn()) {
            UserInfoBean userInfo = UserManager.getInstance().getUserInfo();
            UserCertifyBean userCertifyBean =
                (UserCertifyBean) Hawk.get("certificateBean");
            BindBankInfoBean bean = (BindBankInfoBean) Hawk.get("bankinfo");
            if (userInfo != null) {
                // Either source can mark the user certified. For example, if userInfo is not
                // certified but the cached bean is, the name and avatar come from the cached bean
                // wherever its fields are non-empty.
                if (userInfo.isCertificated() || (userCertifyBean != null && userCertifyBean.isCertificated())) {
                    userNameText.setText(
                        userCertifyBean != null && !TextUtils.isEmpty(
                            userCertifyBean.getUser_true_name()) ? userCertifyBean.getUser_true_name()
                            : userInfo.getUser_true_name());
                    // Image errors are only printed, so the ID, status and card fields below still
                    // update.
                    try {
                        String url = userCertifyBean != null && !TextUtils.isEmpty(userCertifyBean.getHead_pic()) ? userCertifyBean.getHead_pic()
                                        : userInfo.getHead_pic();
                        ImageUtils.display(
                            url, userLogoImage,
                            ImageUtils.defaultImageOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    userNameText.setText("");
                    userLogoImage.setImageResource(R.mipmap.defult);
                }
                userIdText.setVisibility(View.VISIBLE);
                userIdText.setText("UID  " + userInfo.getReferral_code());
                // The cached certify bean's status text wins whenever that bean exists, even if
                // its status differs from userInfo.
                certificateText.setText(userCertifyBean == null ? userInfo.getCertificeStatus()
                        : userCertifyBean.getApproval_status_text());
                cardBindText.setText(userInfo.isBinded() || (bean != null && bean.isBinded())
                        ? "已绑定" : UserManager.getInstance().getBindStatusTip());
                // Unlike the status text above, the icon follows only userInfo.isCertificated.
                Drawable drawable =
                    getResources().getDrawable((userInfo.isCertificated()) ? R.mipmap.icon_id
                        : R.mipmap.icon_id_nop);
                // setCompoundDrawables draws nothing without bounds. Here left is 2.5dp, top 0,
                // right 18dp and bottom 18dp, so the icon is 15.5dp wide and 18dp tall.
                drawable.setBounds(DensityUtils.dp2px(this, 2.5f), 0, DensityUtils.dp2px(this, 18),
                    DensityUtils.dp2px(this, 18));
                certificateText.setCompoundDrawables(drawable, null, null, null);
                Drawable drawable2 =
                    getResources().getDrawable(
                        (userInfo.isBinded()) ? R.mipmap.icon_card : R.mipmap.icon_card_nop);
                drawable2.setBounds(DensityUtils.dp2px(this, 2.5f), 0, DensityUtils.dp2px(this, 18),
                    DensityUtils.dp2px(this, 18));
                cardBindText.setCompoundDrawables(drawable2, null, null, null);
            }
        } else {
            // Guest state: the ID is hidden but keeps its space (INVISIBLE), while the address row
            // is removed from layout (GONE).
            userNameText.setText("游客");
            userIdText.setVisibility(View.INVISIBLE);
            addressText.setVisibility(View.GONE);
            try {
                userLogoImage.setImageResource(R.mipmap.defult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            certificateText.setText("未认证");
            cardBindText.setText("未绑定");
            Drawable drawable =
                getResources().getDrawable(
                    R.mipmap.icon_id_nop);
            drawable.setBounds(DensityUtils.dp2px(this, 2.5f), 0, DensityUtils.dp2px(this, 18),
                DensityUtils.dp2px(this, 18));
            certificateText.setCompoundDrawables(drawable, null, null, null);
            Drawable drawable2 =
                getResources().getDrawable(
                    R.mipmap.icon_card_nop);
            drawable2.setBounds(DensityUtils.dp2px(this, 2.5f), 0, DensityUtils.dp2px(this, 18),
                DensityUtils.dp2px(this, 18));
            cardBindText.setCompoundDrawables(drawable2, null, null, null);
        }
    }

    public void switchFragment(int type) {
        String restoreTagName = FragmentFactory.getFragmentName(type);
        // Sets the flag that onClose reads, so only DragNotifyFragment receives the drawer-closed
        // message.
        if (DragNotifyFragment.class.getName().equals(restoreTagName)) {
            DragState.enabled = true;
        } else {
            DragState.enabled = false;
        }
        // Creates the fragment from its class name with no arguments.
        Fragment fragment = Fragment.instantiate(this, restoreTagName);
        FragmentTransaction t = fragmentManager.beginTransaction();
        if (currentFragment != null) {
            t.remove(currentFragment);
        }
        t.add(R.id.container, fragment);
        t.commit();
        // Runs the commit at once, so the new fragment is attached before currentFragment points
        // to it and before the caller closes the drawer.
        fragmentManager.executePendingTransactions();
        currentFragment = fragment;
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_user_info:
                // The user panel opens FragmentFactory type 11, then closes the drawer just as a
                // menu tap does.
                switchFragment(11);
                dragLayout.close();
                break;
        }
    }

    //两次点击退出程序
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currTime = System.currentTimeMillis();
            long delta = currTime - lastExitClickTime;
            // Example: with the last press at 0, a press at 10000 ms gives a delta over 2000, so
            // the hint shows and 10000 is stored. A press at 11500 (delta 1500) reaches
            // System.exit and ends the process; a press at 13000 would show the hint again.
            if (delta > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastExitClickTime = currTime;
                return true;
            }
            System.exit(0);
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override protected void onDestroy() {
        // Removes the listener in case no fix or error arrived while the activity was alive.
        LocationManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override public void onLocationReceived(Location location) {
        if (location != null) {
            String mCityName = location.getCity();
            // Removes every 市 character, so a city reported as "X市" is stored as "X".
            if (!TextUtils.isEmpty(mCityName) && mCityName.contains("市")) {
                mCityName = mCityName.replace("市", "");
            }
            UserManager.getInstance().saveString("user_position", mCityName);
            // Unregistering after the first fix means only one region lookup runs.
            LocationManager.getInstance().removeListener(this);

            final String cityName = mCityName;
            // look the city up in the stored areas to save its area id
            new Thread(){
                @Override public void run() {
                    super.run();
                    List<DBLocation> dbAreasLists = RegionDao.loadAllRegions();
                    for (DBLocation dbLocation : dbAreasLists){
                        if (!TextUtils.isEmpty(dbLocation.getName()) && !TextUtils.isEmpty(cityName)
                            && !dbLocation.getParentId().equals("1000000") && cityName.equals(dbLocation.getName())) {
                            UserManager.getInstance().saveString("user_position", cityName);
                            UserManager.getInstance().saveString("user_position_id",dbLocation.getAreaId());
                            break;
                        }
                    }
                }
            }.start();
        }
    }

    @Override public void onLocationError(int errorCode, String errorInfo) {
        // On failure, saves the failure text as the position, empties the area id and stops
        // listening, so later fixes are ignored.
        UserManager.getInstance().saveString("user_position", "定位失败");
        UserManager.getInstance().saveString("user_position_id","");
        LocationManager.getInstance().removeListener(this);
    }
}
