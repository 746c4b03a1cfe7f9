/*
 * Shows a message built around a schedule count taken from the "schedule_count" extra, which
 * defaults to 0. Cancel only closes the screen; OK closes it and switches the main screen's tab
 * host to tab index 2.
 */
package com.drarono.cheguwen.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;

public class ScheduleActivity extends SimpleBaseActivity implements View.OnClickListener {


    private Button okButton;
    private Button cancelButton;
    private TextView contentView;

    private int scheduleCount;

    @Override
    public int getLayoutId() {
        return R.layout.pop_schedule;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduleCount = getIntent().getIntExtra("schedule_count", 0);
        cancelButton = (Button) findViewById(R.id.btn_schedule_cancle);
        okButton = (Button) findViewById(R.id.btn_schedule_ok);
        contentView = (TextView) findViewById(R.id.tv_schedule_content);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_schedule_cancle:
                finish();
                break;
            case R.id.btn_schedule_ok:
                finish();
                NewMainActivity.getTabHost().setCurrentTab(2);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The text is set in onStart, so it is rebuilt each time the screen becomes visible, from
        // the count read once in onCreate.
        contentView.setText(getString(R.string.schedule_front_hint) + scheduleCount + getString(R.string.schedule_back_hint));

    }
}
