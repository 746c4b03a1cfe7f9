/*
 * The main screen: four tabs (home, orders, clues, mine) in a FragmentTabHost that is published
 * through a static field. onCreate starts location updates, fetches the server config if no file
 * server URL is known, checks schedules, and registers a receiver that forwards notification
 * broadcasts to a handler set from outside. The first location is matched against the region table
 * on a background thread to store the city name, its id and a City in Hawk. Pressing back twice
 * within two seconds logs out. Some OK results are forwarded to the clue and order fragments.
 */
package com.drarono.cheguwen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.feedss.lib.widget.FragmentTabHost;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.engine.location.Location;
import com.drarono.cheguwen.engine.location.LocationListener;
import com.drarono.cheguwen.engine.location.LocationManager;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.fragment.HomeFragment;
import com.drarono.cheguwen.ui.fragment.MineFragment;
import com.drarono.cheguwen.ui.fragment.OrderListFragment;
import com.drarono.cheguwen.ui.fragment.ScheduleActivity;
import com.drarono.cheguwen.ui.price.ClueTabFragment;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.DateUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.TabIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMainActivity extends SimpleBaseActivity implements OnTabChangeListener, LocationListener {
    private TabIndicator clueTabIndicator, orderTabIndicator;
    /**
     * initTabs sets this field, so it points at the most recently created main screen.
     */
    public static FragmentTabHost tabHost;
    private Handler handler;
    private long lastBackPressTime = 0;
    /**
     * Stops the schedule screen from opening more than once per activity instance.
     */
    private boolean firstScheduleCheck = true;
    private int scheduleCount;
    private List<Object> scheduleList = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_new_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTabs();
        //启动定位
        LocationManager.getInstance().addListener(this);
        LocationManager.getInstance().startLocate();

        // The server config is fetched only when the recommend template has no file server URL.
        if (TextUtils.isEmpty(UserManager.getInstance().getRecommendTem().getFile_server_url())) {
            AccountUtils.fetchServerConfig(this);
        }

        checkSchedule();
        IntentFilter filter = new IntentFilter("action_notification");
        // The receiver is registered here and unregistered in onDestroy, so each creation
        // registers it exactly once.
        registerReceiver(notificationReceiver, filter);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, NewMainActivity.class);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(notificationReceiver);
        LocationManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    public static FragmentTabHost getTabHost() {
        return tabHost;
    }

    void checkSchedule() {
        if (!AppConfig.scheduleEnabled) {
            return;
        }
        if (needScheduleRefresh()) {
            loadSchedules();
        }
    }

    private boolean needScheduleRefresh() {
        String scheduleTime = App.getDataManager().get("time_schedule", "");
        String username = App.getDataManager().get("username", "");
        // A refresh is needed when there is no saved username, when the saved name differs from
        // the current user, when no time is saved, or when daysSince returns 1 or more. For
        // example, the same user with a time saved earlier today (daysSince 0) gets false, so no
        // request is made.
        return TextUtils.isEmpty(username)
                || !username.equals(UserManager.getInstance().getUserInfo().getUser_name())
                || TextUtils.isEmpty(scheduleTime)
                || !(DateUtils.daysSince(scheduleTime) < 1);
    }

    private void initTabs() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Removes the dividers and strip from the tab widget.
        tabHost.getTabWidget().setDividerDrawable(null);
        tabHost.getTabWidget().setStripEnabled(false);
        tabHost.setOnTabChangedListener(this);

        // Tab ids are the tab title strings. onTabChanged and onActivityResult compare against
        // these same strings.
        TabSpec tab0 = tabHost.newTabSpec(getString(R.string.tab_home));
        TabIndicator indicator0 = new TabIndicator(this);
        indicator0.setTitleAndIcon(R.string.tab_home, R.drawable.tab_home_selector);
        tab0.setIndicator(indicator0);

        TabSpec tab1 = tabHost.newTabSpec(getString(R.string.tab_order));
        orderTabIndicator = new TabIndicator(this);
        orderTabIndicator.setTitleAndIcon(R.string.tab_order, R.drawable.tab_order_selector);
        tab1.setIndicator(orderTabIndicator);

        TabSpec tab2 = tabHost.newTabSpec(getString(R.string.tab_clue));
        clueTabIndicator = new TabIndicator(this);
        clueTabIndicator.setTitleAndIcon(R.string.tab_clue, R.drawable.tab_clue_selector);
        tab2.setIndicator(clueTabIndicator);

        TabSpec tab3 = tabHost.newTabSpec(getString(R.string.tab_my));
        TabIndicator indicator3 = new TabIndicator(this);
        indicator3.setTitleAndIcon(R.string.tab_my, R.drawable.tab_my_selector);
        tab3.setIndicator(indicator3);

        // The order of addTab sets the tab indexes, so setCurrentTab(0) opens the home fragment.
        tabHost.addTab(tab0, HomeFragment.class, null);
        tabHost.addTab(tab1, OrderListFragment.class, null);
        tabHost.addTab(tab2, ClueTabFragment.class, null);
        tabHost.addTab(tab3, MineFragment.class, null);
        tabHost.setCurrentTab(0);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Selecting the clue or order tab clears that tab's badge. The other tabs change nothing.
        if (tabId.equals(getString(R.string.tab_clue))) {
            clueTabIndicator.setNewMsgCountBadge(0);
        } else if (tabId.equals(getString(R.string.tab_order))) {
            orderTabIndicator.setNewMsgCountBadge(0);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_notification".equals(action)) {
                // A missing extra reads as 0, which has no case. Only type 123 is passed on to the
                // handler given through setHandler.
                int type = intent.getIntExtra("action_notification_type", 0);
                switch (type) {
                    case 123:
                        handler.sendEmptyMessage(123);
                        break;
                }
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // The first press, or a press more than 2000 ms after the last recorded one, only
            // shows the toast, saves the time and consumes the event. For example, presses at
            // 10000 and 11500 are 1500 ms apart, so the second press logs out. A press at 12500
            // would instead show the toast again.
            if ((currentTime - lastBackPressTime) > 2000L) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
                return true;
            } else {
                AccountUtils.logout();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLocationReceived(Location location) {
        if (location != null) {
            String cityName = location.getCity();
            if (!TextUtils.isEmpty(cityName) && cityName.contains("市")) {
                // replace removes every occurrence of the character, not just a trailing one.
                cityName = cityName.replace("市", "");
            }
            // The name is saved before the region lookup, so it is kept even if no region matches.
            // In that case the saved region id is left unchanged.
            UserManager.getInstance().saveString("user_position", cityName);
            // The listener is removed on the first location, so only one fix is ever handled.
            LocationManager.getInstance().removeListener(this);
            final String positionCity = cityName;
            // The region table is read on a new thread, off the main thread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    List<DBLocation> list = RegionDao.loadAllRegions();
                    if (list != null && !list.isEmpty()) {
                        for (DBLocation item : list) {
                            // The first region with the same name whose parent id is not "1000000"
                            // wins. Its id and a City under Hawk key "city" are saved, and the
                            // loop stops.
                            if (!TextUtils.isEmpty(item.getName()) && !TextUtils.isEmpty(positionCity)
                                    && !item.getParentId().equals("1000000")
                                    && positionCity.equals(item.getName())) {
                                UserManager.getInstance().saveString("user_position", positionCity);
                                UserManager.getInstance().saveString("user_position_id", item.getAreaId());
                                City bean = new City();
                                bean.setCity_name(positionCity);
                                bean.setCity_id(item.getAreaId());
                                Hawk.put("city", bean);
                                return;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onLocationError(int errorCode, String reason) {
        // A location error saves a fixed fallback name and an empty id, then stops listening.
        UserManager.getInstance().saveString("user_position", "城市");
        UserManager.getInstance().saveString("user_position_id", "");
        LocationManager.getInstance().removeListener(this);
    }

    private void loadSchedules() {
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.userschedulelist");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        new NetworkRequester(this).requestJson(new TypeToken<List<Object>>() {
        }, params, "1", new HttpErrorCallback<List<Object>>() {
            @Override
            public void onResponse(List<Object> data, String errorMessage) {
                // Each response replaces the whole list, so no old schedules remain.
                scheduleList.clear();
                scheduleList.addAll(data);
                scheduleCount = scheduleList.size();
                // The schedule screen opens only when the list is non-empty and this is the first
                // check since the activity was created.
                if (scheduleCount > 0 && firstScheduleCheck) {
                    firstScheduleCheck = false;
                    // Saves the time and username that needScheduleRefresh reads, so the same user
                    // is not asked again until a day has passed.
                    App.getDataManager().put("time_schedule", "" + System.currentTimeMillis());
                    App.getDataManager().put("username", UserManager.getInstance().getUserInfo().getUser_name());
                    Intent intent = new Intent(NewMainActivity.this, ScheduleActivity.class);
                    intent.putExtra("schedule_count", scheduleCount);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A screen a tab fragment started itself answers to that fragment (FragmentActivity).
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request codes 4, 1, 1100 or 1200 is forwarded. Anything else stops
        // at super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4:
                case 1:
                case 1100:
                case 1200:
                    FragmentManager manager = getSupportFragmentManager();
                    List<Fragment> fragments = manager.getFragments();
                    for (Fragment fragment : fragments) {
                        // Each fragment's tag is compared with the clue and order tab ids, and
                        // only those fragments receive the result.
                        if (fragment.getTag().equals(getString(R.string.tab_clue)) || fragment.getTag().equals(getString(R.string.tab_order))) {
                            fragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                    break;
            }
        }
    }
}
