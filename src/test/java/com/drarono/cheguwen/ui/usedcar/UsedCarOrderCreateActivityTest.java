/*
 * Creates a used-car order for an accepted clue and checks the form before and after a car is
 * picked. UsedCarRun makes a certified adviser, accepts the first clue and opens the search
 * results; picking a car returns to the form, which fills in the car, the deal price and the shop.
 * Sending waits for the confirmation dialog, returns to the main screen, and checks the single
 * order the store then holds for the adviser.
 */
package com.drarono.cheguwen.ui.usedcar;

import static com.drarono.cheguwen.ui.usedcar.UsedCarRun.back;
import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J24: a used-car order for an accepted clue. */
@RunWith(RobolectricTestRunner.class)
public class UsedCarOrderCreateActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void theClueWishesShowThePickedCarFillsTheFormAndSendingCreatesTheOrder() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000031");
        UsedCarOrderCreateActivity create = UsedCarRun.acceptFirstClue(main);
        // Before a car is picked, the area, price band and customer come from the clue's wishes.
        assertEquals("上海", text(create, R.id.tv_used_car_order_area));
        assertEquals("报价：10-15万元", text(create, R.id.tv_order_car_price));
        assertEquals("李女士 13800001202", text(create, R.id.tv_used_car_detail_user_name) + " " + text(create, R.id.tv_used_car_detail_phone_number));

        // no car picked yet: the order can be neither saved nor sent
        assertFalse(create.findViewById(R.id.btn_used_car_order_save).isEnabled());
        assertFalse(create.findViewById(R.id.btn_used_car_order_send).isEnabled());

        UsedCarSearchResultShowActivity result = UsedCarRun.chooseCar(create);
        AppRun.pick((ListView) result.findViewById(R.id.used_car_loadmore_lv), 0);
        // Returns the picked car's result to the form.
        back(result, create);
        assertEquals("2021款 帕萨特 330TSI 精英版", text(create, R.id.tv_order_car_series));
        // The price label switches from the clue's quoted band to the car's deal price.
        assertEquals("成交价：14.60万元", text(create, R.id.tv_order_car_price));
        assertEquals("沪通名车 13911115003", text(create, R.id.tv_used_car_detail_shop) + " " + text(create, R.id.tv_used_car_shop_phone_number));

        AppRun.click(create, R.id.btn_used_car_order_send);
        // ProgressDialog is itself an AlertDialog, so the progress shown while sending is
        // excluded; the wait ends only when the result dialog is showing.
        AppRun.waitFor("the order sent", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the form for the main screen.
        AppRun.click(sent.getButton(DialogInterface.BUTTON_NEGATIVE));
        AppRun.next(create, NewMainActivity.class);

        List<String> orders = StandInServer.store().orderIds(StandInServer.store().userId("13900000031"));
        assertEquals(1, orders.size());
        Map<String, Object> order = StandInServer.store().order(orders.get(0));
        // The stored order joins the source, status, clue id, car id and customer name, checked in
        // one string.
        assertEquals("4 2 202 5003 李女士", order.get("source") + " " + order.get("order_status") + " " + order.get("taoche_clue_id")
                + " " + order.get("taoche_ucar_id") + " " + order.get("customer_name"));
    }
}
