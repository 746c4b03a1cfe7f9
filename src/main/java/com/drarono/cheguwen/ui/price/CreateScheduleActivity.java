/*
 * Collects a title, a date and time from two chained dialogs and an intention level, then sends
 * them with the clue id and type from the intent in one request. saveSchedule checks title and
 * time locally before any network call; a successful reply, whose content is ignored, toasts and
 * returns RESULT_OK, while an error shows the default message and passes its rcode to
 * AccountUtils.handleAccountBanned. Tapping the header finishes without setting a result, so the
 * caller sees RESULT_CANCELED.
 */
package com.drarono.cheguwen.ui.price;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 为一条线索创建日程（type 1 新车线索，2 二手车线索），保存成功后以 RESULT_OK 返回。
 */
public class CreateScheduleActivity extends SimpleBaseActivity implements View.OnClickListener {

    /**
     * These fields are read right after super.onCreate, so they must be bound by the time it
     * returns.
     */
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_title)
    private TextView titleText;
    @ViewId(id = R.id.et_schedule_title)
    private EditText scheduleTitleEdit;
    @ViewId(id = R.id.tv_schedule_time)
    private TextView scheduleTimeText;
    @ViewId(id = R.id.sp_intention_level)
    private Spinner intentionLevelSpinner;
    @ViewId(id = R.id.btn_schedule_save)
    private Button saveButton;

    private int clueId;
    private int type;
    /**
     * Null until both dialogs finish; saveSchedule refuses to send without it and sends the
     * formatted text unchanged.
     */
    private String eventTime;

    public static Intent createIntent(Context context, int clueId, int type) {
        Intent intent = new Intent(context, CreateScheduleActivity.class);
        intent.putExtra("clue_id", clueId);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras give clue_id -1, which would be sent as is, and type 1.
        clueId = getIntent().getIntExtra("clue_id", -1);
        type = getIntent().getIntExtra("type", 1);
        titleText.setText(getString(R.string.create_schedule_title));
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.schedule_intention_levels));
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intentionLevelSpinner.setAdapter(levelAdapter);
        headerLayout.setOnClickListener(this);
        scheduleTimeText.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.tv_schedule_time:
                pickEventTime();
                break;
            case R.id.btn_schedule_save:
                saveSchedule();
                break;
        }
    }

    // 先选日期，再选时间
    private void pickEventTime() {
        // One Calendar seeds both dialogs with the current date and time and then receives the
        // choice; the time dialog opens only after a date is set, and cancelling either dialog
        // keeps any earlier eventTime.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                new TimePickerDialog(CreateScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // DatePicker months are zero-based like Calendar's, so they pass through
                        // unchanged: month 2, day 5 at 14:30 formats as "-03-05 14:30" after the
                        // year. Seconds remain from the current time, but the pattern drops them.
                        calendar.set(year, month, day, hour, minute);
                        // A fixed locale keeps the digits and layout independent of the device's
                        // language; the time dialog runs in 24-hour mode, matching HH.
                        eventTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(calendar.getTime());
                        scheduleTimeText.setText(eventTime);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void saveSchedule() {
        String title = scheduleTitleEdit.getText().toString().trim();
        // The title is trimmed first, so a title of only spaces is rejected.
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showToast(getString(R.string.schedule_title_required));
            return;
        }
        if (TextUtils.isEmpty(eventTime)) {
            ToastUtils.showToast(getString(R.string.schedule_time_required));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("service", "bitauto.createschedule");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        params.put("clue_id", clueId);
        // clue_id goes as an Integer while type and intention_level are turned into strings.
        params.put("type", type + "");
        params.put("event_title", title);
        params.put("event_time", eventTime);
        // 意向级别按列表顺序从 1 编号
        params.put("intention_level", (intentionLevelSpinner.getSelectedItemPosition() + 1) + "");
        // Number and name come from the same selection: the third entry sends intention_level "3"
        // together with that entry's text.
        params.put("intention_level_name", intentionLevelSpinner.getSelectedItem().toString());
        // The reply is parsed as a plain String and not used; only reaching onResponse matters.
        new NetworkRequester(this, 6).requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast(getString(R.string.schedule_created));
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                AccountUtils.handleAccountBanned(CreateScheduleActivity.this, httpErrorBean.getRcode());
            }
        });
    }
}
