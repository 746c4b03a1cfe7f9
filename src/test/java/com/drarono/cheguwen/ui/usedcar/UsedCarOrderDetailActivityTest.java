/*
 * Takes a used-car order through its statuses on the detail screen: saved (1), sent (2), viewing
 * booked (4), documents refused and then uploaded (5), and cancelled (7). The screen finishes
 * after most actions, so each step reopens it with openOrder and checks both the labels and the
 * stored order read through order(). pickDate opens the date dialog, sets a day and confirms; time
 * is set the same way inline.
 */
package com.drarono.cheguwen.ui.usedcar;

import static com.drarono.cheguwen.ui.usedcar.UsedCarRun.openOrder;
import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.stubserver.StandInServer;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J19: a used-car order's detail by status, from the orders tab. */
@RunWith(RobolectricTestRunner.class)
public class UsedCarOrderDetailActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    private static Map<String, Object> order(String phone) {
        // Each test creates one order, so the adviser's first order id is that order.
        return StandInServer.store().order(StandInServer.store().orderIds(StandInServer.store().userId(phone)).get(0));
    }

    private static void pickDate(UsedCarOrderDetailActivity detail, Calendar day) {
        AppRun.click(detail, R.id.lyt_look_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming is what hands the date to the screen; only setting the picker changes
        // nothing.
        AppRun.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theSavedOrderIsSentThenAViewingIsBookedThenTheDocumentsAreUploaded() throws Exception {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000041");
        UsedCarRun.savedOrder(main);
        UsedCarOrderDetailActivity detail = openOrder(main);
        assertEquals("2021款 帕萨特 330TSI 精英版", text(detail, R.id.tv_order_car_series));
        AppRun.click(detail, R.id.btn_used_car_order_send);
        // Sending moves the stored order to status 2.
        AppRun.waitFor("the order sent", () -> "2".equals(order("13900000041").get("order_status")));
        AppRun.click(detail, R.id.lyt_header);

        detail = openOrder(main);
        // At status 2 the send button becomes the booking button.
        assertEquals("确认预约", text(detail, R.id.btn_used_car_order_send));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(detail, day);
        // A day in the past is refused with a toast and leaves the date field empty.
        assertEquals("所选日期已失效", DeviceToast.shownText());
        assertEquals("", text(detail, R.id.tv_look_date));
        // Yesterday plus three days is two days ahead, which is accepted.
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(detail, day);
        AppRun.click(detail, R.id.lyt_look_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        AppRun.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        // The format's later %< fields reuse the same Calendar, giving a four-digit year, a
        // zero-padded month and a zero-padded day, then the chosen time 14:30.
        String booked = String.format("%tY/%<tm/%<td 14:30", day);
        assertEquals(booked, text(detail, R.id.tv_look_date) + " " + text(detail, R.id.tv_look_time));
        AppRun.click(detail, R.id.btn_used_car_order_send);
        AppRun.waitFor("the viewing booked", detail::isFinishing);
        // Booking sets status 4 and stores the appointment in the same format the screen shows.
        assertEquals("4 " + booked, order("13900000041").get("order_status") + " " + order("13900000041").get("car_appoint_time"));

        detail = openOrder(main);
        assertEquals(booked, text(detail, R.id.tv_look_date) + " " + text(detail, R.id.tv_look_time));
        // While documents are missing the send button is disabled.
        assertFalse(detail.findViewById(R.id.btn_used_car_order_send).isEnabled());
        // the invoice number and picture alone: the server refuses the missing documents
        UsedCarRun.photo(detail, R.id.iv_order_invoice);
        AppRun.type(detail, R.id.et_order_invoice, "08812345");
        AppRun.click(detail, R.id.btn_used_car_order_send);
        AppRun.waitFor("the documents refused", detail::isFinishing);
        assertEquals("发票未通过审核：照片未上传成功，请重新上传", DeviceToast.shownText());
        // The refused upload leaves the order at status 4 and records invoice status 2.
        assertEquals("4 2", order("13900000041").get("order_status") + " " + order("13900000041").get("order_invoice_status"));

        detail = openOrder(main);
        // The refusal reason appears on reopening, and the typed invoice number is kept.
        assertEquals("照片未上传成功，请重新上传", ((TextView) AppRun.shown(detail.findViewById(R.id.tv_order_invoice_reject))).getText().toString());
        assertEquals("08812345", text(detail, R.id.et_order_invoice));
        // Fills the remaining three document photos.
        for (int slot : new int[]{R.id.iv_register_info, R.id.iv_car_info, R.id.iv_car_drive}) {
            UsedCarRun.photo(detail, slot);
        }
        AppRun.click(detail, R.id.btn_used_car_order_send);
        AppRun.waitFor("the documents uploaded", detail::isFinishing);
        assertEquals("发票已上传，佣金待结算", DeviceToast.shownText());
        Map<String, Object> order = order("13900000041");
        // With every document in place the order reaches status 5 and keeps the invoice number.
        assertEquals("5 08812345", order.get("order_status") + " " + order.get("invoice_num"));
        for (String document : new String[]{"invoice_photo", "invoice_registration_item", "vehicle_registration_info", "contract_photo"}) {
            String url = (String) order.get(document);
            // Each document field holds a URL whose last path segment names a file the store
            // received.
            assertNotNull(document, StandInServer.store().file(url.substring(url.lastIndexOf('/') + 1)));
        }

        detail = openOrder(main);
        // At status 5 the action panel is hidden and the invoice time is filled in.
        assertEquals(View.GONE, detail.findViewById(R.id.ly_order_operate).getVisibility());
        assertFalse(text(detail, R.id.tv_time_invoice).isEmpty());
    }

    @Test
    public void aNewOrderDialsItsPhonesOffersAnotherCarAndIsCancelledOnlyAfterConfirming() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000042");
        UsedCarRun.savedOrder(main);
        UsedCarOrderDetailActivity detail = openOrder(main);
        AppRun.click(detail, R.id.tv_used_car_detail_phone_number);
        // Tapping the customer's number starts an Intent with a tel: URI.
        assertEquals("tel:13800001202", AppRun.started(detail).getDataString());
        AppRun.click(detail, R.id.tv_used_car_shop_phone_number);
        Intent dial = AppRun.started(detail);
        // The shop's number is dialled with ACTION_DIAL, so the dialer opens without placing the
        // call.
        assertEquals(Intent.ACTION_DIAL + " tel:13911115003", dial.getAction() + " " + dial.getDataString());
        AppRun.click(detail, R.id.lyt_add);
        Intent another = AppRun.started(detail);
        assertEquals(UsedCarOrderCreateActivity.class.getName(), another.getComponent().getClassName());
        // Adding another car opens the create form with the same clue, id 202.
        assertEquals(202, ((UsedCarClientBean) another.getSerializableExtra("client_message")).getClues_id());

        AppRun.click(detail, R.id.btn_used_car_order_save);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Declining the confirmation leaves the order at status 1.
        assertEquals("1", order("13900000042").get("order_status"));
        AppRun.click(detail, R.id.btn_used_car_order_save);
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.waitFor("the order cancelled", detail::isFinishing);
        // Confirming cancels the order with status 7 and finishes with RESULT_OK, so the opening
        // screen can reload.
        assertEquals("7", order("13900000042").get("order_status"));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }
}
