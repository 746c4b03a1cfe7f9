/*
 * Shows one page chosen by the integer "type" extra that createIntent stores, and forwards every
 * "action_notification" broadcast to whatever Handler the shown page registered through
 * setHandler. Each broadcast becomes an empty message whose what is the broadcast's
 * "action_notification_type" extra, or 0 when that extra is absent. Until setHandler is called the
 * field is null and broadcasts are dropped, so a page that never registers receives nothing.
 */
package com.drarono.cheguwen.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.ui.fragment.CommissionFragment;
import com.drarono.cheguwen.ui.fragment.ContactsFragment;
import com.drarono.cheguwen.ui.fragment.NotificationFragment;
import com.drarono.cheguwen.ui.fragment.SettingFragment;

/**
 * Hosts one page by number: 1 commission, 2 contacts, 3 settings, 4 notifications.
 */
public class PersonalCommonActivity extends SimpleBaseActivity {

    private Handler handler;

    public static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, PersonalCommonActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_userinfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the type check pairs it with the unregister in onDestroy even when
        // the default case finishes the activity early; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(notificationReceiver, new IntentFilter("action_notification"));
        Fragment fragment;
        // A missing extra reads as 0 and falls to default, as does any number outside 1 to 4;
        // createIntent(context, 5) closes the activity without showing a page.
        switch (getIntent().getIntExtra("type", 0)) {
            case 1:
                fragment = CommissionFragment.newInstance();
                break;
            case 2:
                fragment = ContactsFragment.newInstance();
                break;
            case 3:
                fragment = SettingFragment.newInstance();
                break;
            case 4:
                fragment = NotificationFragment.newInstance();
                break;
            default:
                finish();
                return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment).commit();
    }

    /**
     * NotificationFragment hands its handler here: a new push (123) and the red-dot clear (124) reach it.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (handler != null) {
                handler.sendEmptyMessage(intent.getIntExtra("action_notification_type", 0));
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }
}
