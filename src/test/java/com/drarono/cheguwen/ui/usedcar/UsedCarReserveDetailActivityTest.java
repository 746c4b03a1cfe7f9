package com.drarono.cheguwen.ui.usedcar;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.price.CreateScheduleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J23: a used-car clue's detail: accept, schedule, dial; a clue taken away meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class UsedCarReserveDetailActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void acceptingTheClueOpensTheOrderScreenThenTheDetailOffersASchedulesAndDialling() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000011");
        ActivityController<UsedCarReserveDetailActivity> controller = UsedCarRun.openClue(main, UsedCarRun.usedCarClues(main), 1);
        UsedCarReserveDetailActivity detail = controller.get();
        AppRun.waitFor("the clue", () -> detail.findViewById(R.id.title).getVisibility() == View.VISIBLE);
        assertEquals("张先生", text(detail, R.id.tv_used_car_user_value));
        assertEquals("138****1201", text(detail, R.id.tv_used_car_user_phone_value));
        assertEquals("15-20万元", text(detail, R.id.tv_used_car_user_price_value));

        AppRun.click(detail, R.id.save_customer_btn);
        AppRun.next(detail, UsedCarOrderCreateActivity.class);
        assertEquals(3, UsedCarRun.clueStatus(201));

        // back from the order screen without an order: the detail reloads as the accepted clue
        controller.pause().resume();
        AppRun.waitFor("the accepted clue", () -> detail.findViewById(R.id.lyt_create_bottom).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.title_activity_customer_detail), text(detail, R.id.tv_title));
        assertEquals("13800001201", text(detail, R.id.tv_used_car_user_phone_value));

        AppRun.click(detail, R.id.lyt_left_create_schedule);
        CreateScheduleActivity schedule = AppRun.next(detail, CreateScheduleActivity.class);
        assertEquals(2, schedule.getIntent().getIntExtra("type", 0));
        AppRun.type(schedule, R.id.et_schedule_title, "周六到店看车");
        AppRun.click(schedule, R.id.tv_schedule_time);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 0, 5);
        AppRun.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        AppRun.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.click(schedule, R.id.btn_schedule_save);
        AppRun.waitFor("the schedule saved", schedule::isFinishing);
        UsedCarRun.back(schedule, detail);
        ListView schedules = (ListView) detail.findViewById(R.id.schedule_record_list);
        AppRun.waitFor("the schedule shown", () -> schedules.getAdapter() != null && schedules.getAdapter().getCount() == 1);

        AppRun.click(detail, R.id.lyt_used_car_user_phone);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800001201", dial.getDataString());
    }

    @Test
    public void aClueTakenAwayMeanwhileSendsTheAdviserBackToAReloadedList() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000012");
        ListView clues = UsedCarRun.usedCarClues(main);
        AppRun.waitFor("the used-car clues", () -> clues.getAdapter().getCount() == 3);
        StandInServer.store().handClue(201, "100999");
        UsedCarReserveDetailActivity detail = UsedCarRun.openClue(main, clues, 1).get();
        AppRun.waitFor("the server's answer", () -> "该线索已变更".equals(DeviceToast.shownText()));

        AppRun.click(detail, R.id.lyt_header);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        AppRun.back(main, new Intent(main, UsedCarReserveDetailActivity.class), Activity.RESULT_OK, null);
        AppRun.waitFor("the list reloaded", () -> clues.getAdapter().getCount() == 2);
        assertTrue(detail.isFinishing());
    }
}
