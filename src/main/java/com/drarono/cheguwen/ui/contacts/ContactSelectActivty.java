/*
 * Screen that places a new ContactsFragment into fl_container of the activity_userinfo layout and
 * sends an analytics event when it is destroyed.
 */
package com.drarono.cheguwen.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.ui.fragment.ContactsFragment;

public class ContactSelectActivty extends SimpleBaseActivity {


    public static Intent createIntent(Context context, String selectCar ) {
        Intent intent = new Intent(context, ContactSelectActivty.class);
        // The selectCar argument travels under the extra key "id"; this class itself never reads
        // it.
        intent.putExtra("id", selectCar);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_userinfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment mContent = Fragment.instantiate(this, ContactsFragment.class.getName());
        // replace() runs on every onCreate, so when the activity is recreated, a new fragment
        // takes the container's place.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, mContent).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fires whenever the activity is destroyed, whether by back navigation, finish() or
        // recreation.
        MobclickAgent.onEvent(this, "order_client_back");
    }
}
