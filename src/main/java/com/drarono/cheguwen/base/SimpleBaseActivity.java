/*
 * Base activity. Subclasses supply a layout id and get injected views, plus one lazily created,
 * non-cancelable progress dialog that they can show with any message and dismiss.
 */
package com.drarono.cheguwen.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.drarono.cheguwen.App;
import com.feedss.lib.ViewInjector;

/**
 * 页面基类：加载 getLayoutId() 布局并注入 @ViewId 控件，登记到 App 的页面列表。
 */
public abstract class SimpleBaseActivity extends FragmentActivity {

    /** 页面状态（加载中/空/内容），由子类创建 */
    protected LoadingHelper presenter;
    private ProgressDialog progressDialog;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before injection, since @ViewId fields are looked up in it;
        // subclasses can use those fields once super.onCreate returns.
        setContentView(getLayoutId());
        ViewInjector.inject(this);
        App.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away; does nothing if the dialog was never created or
        // isn't showing.
        dismissLoading();
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void showLoading(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
