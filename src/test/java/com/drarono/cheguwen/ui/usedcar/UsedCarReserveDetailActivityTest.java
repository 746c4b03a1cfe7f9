/*
 * Drives the used-car clue detail screen through its UI under Robolectric. Each test starts from
 * AppRun.fresh() and a newly certified adviser built by UsedCarRun. The first test accepts a clue,
 * backs out of the order screen, creates the order, adds a schedule and dials. The second reopens
 * an already accepted clue from the list, and the third gives the clue to another id on the server
 * store before opening it. A screen's result reaches its starter only when UsedCarRun.back or
 * AppRun.back hands it over, so each screen must have finished before that call.
 */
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
import org.robolectric.shadows.ShadowDialog;

/** J23: a used-car clue's detail: accept, schedule, dial; a clue taken away meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class UsedCarReserveDetailActivityTest {

    @Before
    public void fresh() {
        // Runs before every test, so each one begins from whatever base state AppRun.fresh sets up
        // rather than from the previous test's clues and orders.
        AppRun.fresh();
    }

    @Test
    public void acceptingTheClueOpensTheOrderScreenThenCreateOrderMakesItsOrderAndTheDetailOffersASchedulesAndDialling() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000011");
        // Row 1 is the clue with id 201, as the status and order checks below show. openClue first
        // waits for more than two rows.
        UsedCarReserveDetailActivity detail = UsedCarRun.openClue(main, UsedCarRun.usedCarClues(main), 1);
        // The title becomes visible only once the clue has loaded, so the field checks below wait
        // for it instead of reading empty text.
        AppRun.waitFor("the clue", () -> detail.findViewById(R.id.title).getVisibility() == View.VISIBLE);
        assertEquals("张先生", text(detail, R.id.tv_used_car_user_value));
        // Before acceptance the phone is shown masked. After acceptance the same field shows the
        // full number, as checked further down.
        assertEquals("138****1201", text(detail, R.id.tv_used_car_user_phone_value));
        assertEquals("15-20万元", text(detail, R.id.tv_used_car_user_price_value));

        AppRun.click(detail, R.id.save_customer_btn);
        UsedCarOrderCreateActivity create = AppRun.next(detail, UsedCarOrderCreateActivity.class);
        // Accepting moves clue 201 to status 3 on the server store, which clueStatus documents as
        // accepted.
        assertEquals(3, UsedCarRun.clueStatus(201));

        // back from the order screen without an order: the detail reloads as the accepted clue
        AppRun.click(create, R.id.lyt_header);
        // Tapping the header finishes the order screen with no order. Handing its result back
        // makes the detail reload in the accepted layout, with the create-order and schedule bar
        // at the bottom.
        UsedCarRun.back(create, detail);
        AppRun.waitFor("the accepted clue", () -> detail.findViewById(R.id.lyt_create_bottom).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.title_activity_customer_detail), text(detail, R.id.tv_title));
        assertEquals("13800001201", text(detail, R.id.tv_used_car_user_phone_value));

        // "create order" on the accepted clue opens the order screen again, and the order is made for the clue
        AppRun.click(detail, R.id.lyt_right_create_order);
        create = AppRun.next(detail, UsedCarOrderCreateActivity.class);
        UsedCarRun.saveOrder(create);
        UsedCarRun.back(create, detail);
        // The order read back from the store carries clue 201, and the clue stays at status 3
        // after the order is made.
        assertEquals("201", orderedClue("13900000011"));
        assertEquals(3, UsedCarRun.clueStatus(201));

        AppRun.click(detail, R.id.lyt_left_create_schedule);
        CreateScheduleActivity schedule = AppRun.next(detail, CreateScheduleActivity.class);
        // The schedule screen is started with type extra 2. Because the default passed to
        // getIntExtra is 0, a missing extra fails this check.
        assertEquals(2, schedule.getIntent().getIntExtra("type", 0));
        AppRun.type(schedule, R.id.et_schedule_title, "周六到店看车");
        AppRun.click(schedule, R.id.tv_schedule_time);
        // The time field opens a date picker, and its positive button then opens a time picker.
        // Each is taken as the latest dialog shown, so these clicks must happen in this order.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 0, 5);
        AppRun.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        AppRun.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.click(schedule, R.id.btn_schedule_save);
        // Save finishes the schedule screen only once it is stored. UsedCarRun.back asserts that
        // finish, so the wait must come first.
        AppRun.waitFor("the schedule saved", schedule::isFinishing);
        UsedCarRun.back(schedule, detail);
        ListView schedules = (ListView) detail.findViewById(R.id.schedule_record_list);
        // The adapter can be null until the detail reloads its schedules, which is why the null
        // check comes before the count.
        AppRun.waitFor("the schedule shown", () -> schedules.getAdapter() != null && schedules.getAdapter().getCount() == 1);

        AppRun.click(detail, R.id.lyt_used_car_user_phone);
        // The phone row starts an ACTION_DIAL intent carrying the unmasked number; no call is
        // placed.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800001201", dial.getDataString());
    }

    /** The clue of the adviser's one order. */
    private static String orderedClue(String phone) {
        // Finds the adviser's user id by phone, then that user's orders. The assertion fails the
        // test unless there is exactly one order.
        java.util.List<String> orders = StandInServer.store().orderIds(StandInServer.store().userId(phone));
        assertEquals(1, orders.size());
        // String.valueOf turns whatever type the store keeps under taoche_clue_id into text, so a
        // stored number 201 compares equal to "201".
        return String.valueOf(StandInServer.store().order(orders.get(0)).get("taoche_clue_id"));
    }

    @Test
    public void anAcceptedClueOpenedAgainFromTheListMakesItsOrderFromCreateOrder() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000013");
        // The first row is clue 202. acceptFirstClue leaves its order screen open without saving
        // an order.
        UsedCarRun.acceptFirstClue(main); // 李女士's clue accepted, its order screen left without an order
        assertEquals(3, UsedCarRun.clueStatus(202));
        // Row 0 is opened again from the list, so the detail must come up in its accepted layout
        // rather than offering acceptance.
        UsedCarReserveDetailActivity detail = UsedCarRun.openClue(main, UsedCarRun.usedCarClues(main), 0);
        AppRun.waitFor("the accepted clue", () -> detail.findViewById(R.id.lyt_create_bottom).getVisibility() == View.VISIBLE);
        AppRun.click(detail, R.id.lyt_right_create_order);
        UsedCarRun.saveOrder(AppRun.next(detail, UsedCarOrderCreateActivity.class));
        assertEquals("202", orderedClue("13900000013"));
    }

    @Test
    public void aClueTakenAwayMeanwhileSendsTheAdviserBackToAReloadedList() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000012");
        ListView clues = UsedCarRun.usedCarClues(main);
        // All three clues must be listed before the store changes, so that the later reload shows
        // up as the count dropping to two.
        AppRun.waitFor("the used-car clues", () -> clues.getAdapter().getCount() == 3);
        // Gives clue 201 to another id on the server store while the list still shows it, so
        // opening row 1 reaches a clue that is no longer this adviser's.
        StandInServer.store().handClue(201, "100999");
        UsedCarReserveDetailActivity detail = UsedCarRun.openClue(main, clues, 1);
        // The refusal comes back as a toast, so the test waits for that text instead of for the
        // fields to fill.
        AppRun.waitFor("the server's answer", () -> "该线索已变更".equals(DeviceToast.shownText()));

        AppRun.click(detail, R.id.lyt_header);
        // Leaving the detail sets RESULT_OK, which the main screen answers by reloading its clue
        // list.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Hands the result over with a new intent naming the detail class, like UsedCarRun.back
        // does but without first asserting that the detail has finished.
        AppRun.back(main, new Intent(main, UsedCarReserveDetailActivity.class), Activity.RESULT_OK, null);
        AppRun.waitFor("the list reloaded", () -> clues.getAdapter().getCount() == 2);
        assertTrue(detail.isFinishing());
    }
}
