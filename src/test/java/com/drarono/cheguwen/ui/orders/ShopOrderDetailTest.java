package com.drarono.cheguwen.ui.orders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.List;
import java.util.Map;

/** J18 the mall order detail: edit (a new car reloads its dealer and colour), pay message, invoice. */
@RunWith(RobolectricTestRunner.class)
public class ShopOrderDetailTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void aMallOrderIsEditedPaidAndInvoiced() throws Exception {
        NewMainActivity main = OrderFlow.adviser("13800000021");
        // Saved, not sent, so the detail opens at its first, editable status.
        String id = OrderFlow.shopOrder(OrderFlow.createIntent(main, true), false);
        main = (NewMainActivity) AppRun.launch();
        ListView list = (ListView) OrderFlow.ordersTab(main).findViewById(R.id.list);
        // Read before the change so the brand can be compared with the record after the send.
        Map<String, Object> before = StandInServer.store().order(id);

        // status 1: another car; carstyledetail gives its colour and dealer, the customer is picked again
        ShopOrderDetailActivity detail = OrderFlow.open(main, list, id, ShopOrderDetailActivity.class);
        OrderFlow.changeCar(detail, 1);
        // The customer field turning empty shows the new car's detail has been applied; the dealer
        // is filled from it, but the customer must be picked again.
        AppRun.waitFor("the new car's detail", () -> AppRun.text(detail, R.id.tv_order_select_custom).isEmpty());
        assertTrue(!AppRun.text(detail, R.id.tv_order_select_shop).isEmpty());
        // Send stays disabled until a customer is chosen again.
        assertTrue(!detail.findViewById(R.id.btn_order_send).isEnabled());
        OrderFlow.pickCustomer(detail, R.id.ly_order_select_custom);
        AppRun.click(detail, R.id.btn_order_send);
        OrderFlow.done(detail, main);
        Map<String, Object> after = StandInServer.store().order(id);
        assertTrue(!before.get("mbrand_name").equals(after.get("mbrand_name")));
        // "2" is the stored status that the row shows as 客户已确认.
        assertEquals("2", after.get("order_status"));
        OrderFlow.expectRows(list, OrderFlow.row(id, "客户已确认"));

        // status 2: the pay message goes to the customer
        ShopOrderDetailActivity pay = OrderFlow.open(main, list, id, ShopOrderDetailActivity.class);
        assertEquals(after.get("pay_amount") + "元", AppRun.text(pay, R.id.tv_pay_amount));
        // At this stage the order can no longer be cancelled from the detail.
        assertEquals(View.GONE, pay.findViewById(R.id.btn_order_cancel).getVisibility());
        AppRun.click(pay, R.id.btn_order_send);
        OrderFlow.done(pay, main);
        List<Map<String, Object>> sms = StandInServer.store().sms();
        // The newest SMS the server recorded must contain the order code, which ties the pay
        // message to this order.
        assertTrue(((String) sms.get(sms.size() - 1).get("text")).contains((String) after.get("order_code")));
        OrderFlow.expectRows(list, OrderFlow.row(id, "4S店已确认"));

        // status 4: the invoice photo from the gallery, cropped, uploaded
        ShopOrderDetailActivity invoice = OrderFlow.open(main, list, id, ShopOrderDetailActivity.class);
        byte[] cropped = OrderFlow.picture(0x33aa55);
        OrderFlow.invoicePhoto(invoice, OrderFlow.picture(0xaaaaaa), cropped);
        OrderFlow.sendInvoice(invoice, "09900001");
        // sendInvoice leaves the result with the screen; this hands it to the main screen so the
        // list reloads.
        OrderFlow.back(invoice, main);
        String photo = (String) StandInServer.store().order(id).get("invoice_photo");
        // The last segment of invoice_photo is the stored file's name, and its bytes must be the
        // cropped picture rather than the picked one.
        assertArrayEquals(cropped, StandInServer.store().file(photo.substring(photo.lastIndexOf('/') + 1)));
        OrderFlow.expectRows(list, OrderFlow.row(id, "未结算"));
    }
}
