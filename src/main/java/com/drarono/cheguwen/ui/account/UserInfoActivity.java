/*
 * Hosts the personal information screen by placing a UserInfoFragment into the container, with an
 * argument bundle holding type 1.
 */
package com.drarono.cheguwen.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.ui.fragment.UserInfoFragment;

/**
 * 用于加载个人资料fragment
 */
public class UserInfoActivity extends SimpleBaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_userinfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //向fragment传递参数
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle args = new Bundle();
        // The fragment receives this bundle as its arguments and reads the value under the key
        // "type".
        args.putInt("type", 1);
        //利用fragmentManager将args添加到子fragment当中并加载到acitvity当中
        fragmentManager.beginTransaction().replace(R.id.fl_container, Fragment.instantiate(this, UserInfoFragment.class.getName(), args)).commit();
    }

}
