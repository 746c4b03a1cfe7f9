/*
 * Drives the push receiver by sending the same broadcasts the push SDK would, then checks the red
 * dots, the stored notifications and what each listed row opens. The push helper sends each
 * broadcast under the app's package category and then idles, so the receiver has finished before
 * any assertion. Notifications for all advisers are kept in Hawk under "notifications", and the
 * list shows only the signed-in adviser's, newest first. The last test covers tapped
 * notifications, which start SplashActivity in a new task only when NewMainActivity is not the top
 * activity.
 */
package com.drarono.cheguwen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.BindBankCardActivity;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.orders.ShopOrderDetailActivity;
import com.drarono.cheguwen.ui.welcome.SplashActivity;
import com.orhanobut.hawk.Hawk;

import cn.jpush.android.api.JPushInterface;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pushes as the push SDK hands them to receiver/JPushReceiver, and J40 the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The broadcast the push SDK sends for a notification (received, or opened by the user). */
    private static void push(String action, int id, String alert, String extra) {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's package name, and the payload travels as the SDK's extras: id,
        // alert text, title, and a JSON extra that carries user_id, msg_type and optional order
        // fields.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id)
                .putExtra(JPushInterface.EXTRA_ALERT, alert).putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "车顾问")
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        // Idling lets the receiver finish its work before the caller checks dots or stored
        // entries.
        AppRun.idle();
    }

    /** The item view of a row (the row also holds the swipe-to-delete button). */
    private static View item(ListView list, int i) {
        return ((ViewGroup) list.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void twoPushesAreListedWithRedDotsAndEachOpensItsScreen() {
        AppRun.register(AppRun.toLogin(), "15500000011", "abc123");
        String uid = StandInServer.store().userId("15500000011");
        String order = StandInServer.store().invoicedMallOrder(uid);
        NewMainActivity main = (NewMainActivity) AppRun.launch();
        View homeDot = main.findViewById(R.id.dot_hint_red);
        // No dot is shown before any push has arrived.
        assertEquals(View.GONE, homeDot.getVisibility());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1, "请绑定银行卡以便结算佣金",
                "{\"user_id\":\"" + uid + "\",\"msg_type\":\"8\",\"date_time\":\"2025-03-01 09:30:00\"}");
        // A push for the signed-in adviser shows the home dot at once.
        assertEquals(View.VISIBLE, homeDot.getVisibility());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 2, "订单已开票，佣金待结算", "{\"user_id\":\"" + uid
                + "\",\"msg_type\":\"17\",\"source\":\"2\",\"order_id\":\"" + order + "\",\"date_time\":\"2025-03-02 10:00:00\"}");
        // This push carries another adviser's user_id. It is stored but never listed, as the count
        // of two and the final Hawk size show.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 3, "另一位顾问的消息", "{\"user_id\":\"999999\",\"msg_type\":\"2\"}");

        AppRun.click(main, R.id.lyt_notification);
        PersonalCommonActivity page = AppRun.next(main, PersonalCommonActivity.class);
        ListView list = (ListView) page.findViewById(R.id.swipe_list_view);
        assertEquals(2, list.getAdapter().getCount()); // this adviser's, newest first
        assertEquals("订单已开票，佣金待结算", ((TextView) item(list, 0).findViewById(R.id.tv_not_content)).getText().toString());
        // The time text is the date_time taken from the push's JSON extra.
        assertEquals("2025-03-02 10:00:00", ((TextView) item(list, 0).findViewById(R.id.tv_not_time)).getText().toString());
        // The older, bank-card row is still unread, so its dot is visible.
        assertEquals(View.VISIBLE, item(list, 1).findViewById(R.id.dot_hint_red).getVisibility());

        // A row with msg_type 17, source 2 and an order_id opens ShopOrderDetailActivity with that
        // order_id. The msg_type 8 row opens BindBankCardActivity.
        AppRun.click(item(list, 0));
        ShopOrderDetailActivity detail = AppRun.next(page, ShopOrderDetailActivity.class);
        assertEquals(order, detail.getIntent().getStringExtra("order_id"));
        AppRun.click(item(list, 1));
        AppRun.next(page, BindBankCardActivity.class);
        // Fresh views are taken from the adapter, because the list's own children can lag behind a
        // reload. Both rows end up with their dots INVISIBLE, not GONE.
        AppRun.waitFor("the list reloaded", () -> list.getAdapter().getView(0, null, list).findViewById(R.id.dot_hint_red).getVisibility() == View.INVISIBLE
                && list.getAdapter().getView(1, null, list).findViewById(R.id.dot_hint_red).getVisibility() == View.INVISIBLE);
        AppRun.click(item(list, 1)); // read: a second tap opens nothing
        assertNull(shadowOf(page).getNextStartedActivity());

        AppRun.click(page, R.id.tv_clear);
        // Clearing asks for confirmation first; only the positive button removes this adviser's
        // entries and hides the clear action.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.tv_clear).getVisibility());
        assertEquals(1, ((java.util.List<?>) Hawk.get("notifications")).size()); // the other adviser's stays
    }

    @Test
    public void orderPushesWithoutAnOrderOpenNothing() {
        NewMainActivity main = AppRun.newAdviser("15500000012");
        String uid = StandInServer.store().userId("15500000012");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1, "订单已确认", "{\"user_id\":\"" + uid + "\",\"msg_type\":\"4\",\"source\":\"1\"}");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 2, "订单已开票", "{\"user_id\":\"" + uid + "\",\"msg_type\":\"17\",\"source\":\"2\"}");
        AppRun.click(main, R.id.lyt_notification);
        PersonalCommonActivity page = AppRun.next(main, PersonalCommonActivity.class);
        ListView list = (ListView) page.findViewById(R.id.swipe_list_view);
        // Without an order_id, neither the msg_type 4 row nor the msg_type 17 row opens anything.
        for (int i = 0; i < 2; i++) {
            AppRun.click(item(list, i));
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void anOpenedPushStartsTheAppOnlyWhenItIsNotOnTop() {
        Application app = RuntimeEnvironment.getApplication();
        // With no running tasks reported, the app is not on top, so tapping a push starts
        // SplashActivity. The start comes from the application context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK set.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 1, "新线索", "{}");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, NewMainActivity.class);
        // The shadow ActivityManager now reports NewMainActivity as the top activity, so the same
        // push starts nothing.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 1, "新线索", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
