/*
 * Drives the new-car and mall order detail screens end to end through the orders tab, with
 * StandInServer as the backend the screens talk to. Each test registers an adviser with its own
 * phone through OrderFlow, makes orders on the app's create screens, and relaunches the main
 * screen so the orders tab lists them. It then opens rows and acts on the detail screens. After
 * each action it waits for the detail to finish with RESULT_OK, hands that result to the main
 * screen, and checks both the server's stored order and the row text the list shows.
 */
package com.drarono.cheguwen.ui.orders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** J14 a row opens its detail by source, J17 the new-car order detail: edit, cancel, confirm with the red packet, invoice. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    @Before
    public void fresh() {
        // Runs before every test, so each one starts from the state AppRun.fresh sets up rather
        // than from what the previous test left behind.
        AppRun.fresh();
    }

    static Map<String, Object> order(String id) {
        return StandInServer.store().order(id);
    }

    @Test
    public void aRowOpensItsDetailBySourceAndAChangeThereReloadsTheList() {
        NewMainActivity main = OrderFlow.adviser("13800000011");
        // Saved rather than sent (last argument false), so the order stays at 待确认, where its
        // detail screen can still edit or cancel it.
        String car = OrderFlow.newCarOrder(OrderFlow.createIntent(main, false), "20", false);
        String mall = OrderFlow.shopOrder(OrderFlow.createIntent(main, true), false);
        // The main screen is launched again so its orders tab loads the two orders just made; the
        // earlier instance is not used afterwards.
        main = (NewMainActivity) AppRun.launch();
        ListView list = (ListView) OrderFlow.ordersTab(main).findViewById(R.id.list);
        // expectRows compares the whole list in order, so this also checks that the mall order,
        // made second, is listed above the car order.
        OrderFlow.expectRows(list, OrderFlow.row(mall, "待确认"), OrderFlow.row(car, "待确认"));

        ShopOrderDetailActivity shop = OrderFlow.open(main, list, mall, ShopOrderDetailActivity.class);
        assertEquals("张三", AppRun.text(shop, R.id.tv_order_select_custom));
        // Tapping the header on the mall detail just closes it with no change sent, so the list is
        // left as it was for the next open.
        AppRun.click(shop, R.id.lyt_header);
        assertTrue(shop.isFinishing());

        OrderDetailActivity detail = OrderFlow.open(main, list, car, OrderDetailActivity.class);
        assertEquals("张三", AppRun.text(detail, R.id.tv_order_select_custom));
        assertEquals("20", AppRun.text(detail, R.id.et_order_select_price));
        // The phone field opens the dialer with the number of the contact that OrderFlow.adviser
        // stored, not with the adviser's own number.
        AppRun.click(detail, R.id.et_order_select_phone);
        Intent dial = AppRun.started(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13811112222", dial.getDataString());

        // cancel (asked first), then the list shows the order cancelled
        AppRun.click(detail, R.id.btn_order_cancel);
        // The cancel reaches the server only through the dialog's positive button; without this
        // click done() would not see the detail screen finish.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        OrderFlow.done(detail, main);
        // "7" is the stored status of a cancelled order, which the list row then shows as 已取消.
        assertEquals("7", order(car).get("order_status"));
        // After the cancel the car order is listed above the mall order, so the rows are not kept
        // in plain creation order.
        OrderFlow.expectRows(list, OrderFlow.row(car, "已取消"), OrderFlow.row(mall, "待确认"));
        detail = OrderFlow.open(main, list, car, OrderDetailActivity.class);
        // A cancelled order's detail shows no operation buttons at all.
        assertEquals(View.GONE, detail.findViewById(R.id.ly_order_operate).getVisibility());
    }

    @Test
    public void aSavedOrderIsEditedConfirmedWithTheRedPacketAndInvoiced() throws Exception {
        NewMainActivity main = OrderFlow.adviser("13800000012");
        String id = OrderFlow.newCarOrder(OrderFlow.createIntent(main, false), "20", false);
        main = (NewMainActivity) AppRun.launch();
        ListView list = (ListView) OrderFlow.ordersTab(main).findViewById(R.id.list);
        OrderFlow.expectRows(list, OrderFlow.row(id, "待确认"));
        // Kept so that after the send the test can prove the server stored a different brand,
        // meaning the car change really reached the order.
        String brandBefore = (String) order(id).get("mbrand_name");

        // status 1: another car (colours, dealer, customer and price are chosen again), then sent to the customer
        OrderDetailActivity detail = OrderFlow.open(main, list, id, OrderDetailActivity.class);
        // Brand row 1 rather than row 0, the row the order was made with, so the new car differs
        // from the old one.
        OrderFlow.changeCar(detail, 1);
        // Right after the car change, send is disabled until the colours, dealer, customer and
        // price below are chosen again.
        assertTrue(!detail.findViewById(R.id.btn_order_send).isEnabled());
        OrderFlow.pick(detail, R.id.ly_order_select_outer_color, SelectColorActivity.class, R.id.list, 1);
        OrderFlow.pick(detail, R.id.ly_order_select_inner_color, SelectColorActivity.class, R.id.list, 0);
        OrderFlow.pick(detail, R.id.ly_order_select_shop, SelectDealerActivity.class, R.id.list, 0);
        OrderFlow.pickCustomer(detail, R.id.ly_order_select_custom);
        // A price with a fraction, checked below to come back from the server as the exact string
        // "25.5".
        AppRun.type(detail, R.id.et_order_select_price, "25.5");
        AppRun.click(detail, R.id.btn_order_send);
        OrderFlow.done(detail, main);
        assertTrue(!brandBefore.equals(order(id).get("mbrand_name")));
        assertEquals("25.5", order(id).get("transaction_price"));
        OrderFlow.expectRows(list, OrderFlow.row(id, "客户已确认"));

        // status 2: the deal confirmed, using the red packet the detail shows
        detail = OrderFlow.open(main, list, id, OrderDetailActivity.class);
        // The style name is compared with the server's record, so the detail must show the style
        // chosen in the car change.
        assertEquals(order(id).get("car_style_name"), AppRun.text(detail, R.id.tv_order_car_type));
        assertEquals("25.5", AppRun.text(detail, R.id.et_order_select_price));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lyt_redpacket).getVisibility());
        assertEquals("200元", AppRun.text(detail, R.id.tv_redpacket));
        assertEquals("成交确认", AppRun.text(detail, R.id.btn_order_send));
        AppRun.click(detail, R.id.btn_order_send);
        OrderFlow.done(detail, main);
        // coupon_type 1 records that the confirmation used the red packet; the third test shows 0
        // when it did not.
        assertEquals(1, order(id).get("coupon_type"));
        OrderFlow.expectRows(list, OrderFlow.row(id, "4S店已确认"));

        // status 4: the invoice, its picture picked from the gallery and cropped, uploaded to the file server
        detail = OrderFlow.open(main, list, id, OrderDetailActivity.class);
        assertEquals("上传发票", AppRun.text(detail, R.id.btn_order_send));
        // Two pictures in different colours let the upload be told apart: the file server must
        // hold the cropped bytes, not the picked ones.
        byte[] cropped = OrderFlow.picture(0x3366cc);
        OrderFlow.invoicePhoto(detail, OrderFlow.picture(0xcc3333), cropped);
        // The picture alone does not enable sending; the invoice number that sendInvoice types is
        // still missing.
        assertTrue(!detail.findViewById(R.id.btn_order_send).isEnabled());
        OrderFlow.sendInvoice(detail, "08812345");
        // sendInvoice only checks the result code; this hands the result to the main screen so the
        // orders tab reloads.
        OrderFlow.back(detail, main);
        String photo = (String) order(id).get("invoice_photo");
        assertArrayEquals(cropped, StandInServer.store().file(photo.substring(photo.lastIndexOf('/') + 1)));
        assertEquals("08812345", order(id).get("invoice_num"));
        OrderFlow.expectRows(list, OrderFlow.row(id, "未结算"));

        // status 5: commission, invoice number and the timeline up to the invoice shown, nothing left to do
        detail = OrderFlow.open(main, list, id, OrderDetailActivity.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_time_invoice).getVisibility());
        // The invoice step of the timeline carries a time once the invoice has been sent.
        assertTrue(!AppRun.text(detail, R.id.tv_time_invoice).isEmpty());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ly_order_select_commission).getVisibility());
        // The commission is compared with the server's value plus the 元 suffix, so the screen
        // shows that value exactly as stored.
        assertEquals(order(id).get("commission") + "元", AppRun.text(detail, R.id.tv_order_select_commission));
        assertEquals("08812345", AppRun.text(detail, R.id.tv_order_select_code));
        assertEquals(View.GONE, detail.findViewById(R.id.ly_order_operate).getVisibility());
    }

    @Test
    public void aRedPacketUsedMeanwhileIsLeftOutWhenTheAdviserConfirmsAgain() {
        NewMainActivity main = OrderFlow.adviser("13800000013");
        // One create intent serves both orders, so both are for the same car; AppRun.open starts a
        // new create screen from it each time.
        Intent hui = OrderFlow.createIntent(main, false);
        // Sent at creation (true), so both orders start at 客户已确认 and can be confirmed straight
        // away.
        String first = OrderFlow.newCarOrder(hui, "20", true);
        String second = OrderFlow.newCarOrder(hui, "30", true);
        main = (NewMainActivity) AppRun.launch();
        ListView list = (ListView) OrderFlow.ordersTab(main).findViewById(R.id.list);
        OrderFlow.expectRows(list, OrderFlow.row(second, "客户已确认"), OrderFlow.row(first, "客户已确认"));

        // both details show the one red packet; the first confirmation uses it
        OrderDetailActivity late = OrderFlow.open(main, list, second, OrderDetailActivity.class);
        // Both detail screens stay open at once, and each loaded the red packet before either
        // confirmation reached the server.
        OrderDetailActivity early = OrderFlow.open(main, list, first, OrderDetailActivity.class);
        assertEquals(View.VISIBLE, late.findViewById(R.id.lyt_redpacket).getVisibility());
        // The earlier order's confirmation is accepted and uses up the red packet.
        AppRun.click(early, R.id.btn_order_send);
        OrderFlow.done(early, main);

        // the other one: -304, and on the retry it is confirmed without the packet
        AppRun.click(late, R.id.btn_order_send);
        // Waits for a real alert. ProgressDialog is a subclass of AlertDialog, so the loading
        // dialog shown while the request runs would otherwise match.
        AppRun.waitFor("the server's answer", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        assertEquals("红包已被使用，是否不使用红包继续确认？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused confirmation left the order unchanged at status "2" until the adviser
        // answers the dialog.
        assertEquals("2", order(second).get("order_status"));
        // The positive answer sends the confirmation again without the packet, and the screen then
        // finishes like a normal confirmation.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppRun.waitFor("the confirmation without the packet", late::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(late).getResultCode());
        assertEquals("4", order(second).get("order_status"));
        // coupon_type 0 here and 1 kept on the first order show that the packet was counted only
        // once.
        assertEquals(0, order(second).get("coupon_type"));
        assertEquals(1, order(first).get("coupon_type"));
    }
}
