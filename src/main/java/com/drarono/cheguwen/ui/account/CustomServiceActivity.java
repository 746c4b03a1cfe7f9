/*
 * Shows a fixed customer-service layout. After the base class inflates it and injects the title
 * and header views, onCreate sets the title text and makes a tap anywhere on the header close the
 * page.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;

/**
 * 客服: reached from the settings page and from a customer-service notification (msg_type 10).
 */
public class CustomServiceActivity extends SimpleBaseActivity {

    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;

    public static Intent createIntent(Context context) {
        return new Intent(context, CustomServiceActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because titleView is null until injection happens there.
        titleView.setText(getString(R.string.custom_service));
        // The whole header, not a separate back button, finishes the activity.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
