/*
 * Drives the main screen's orders tab under Robolectric. The first test creates two new-car orders
 * for one adviser and relaunches. It then adds a mall order and refreshes, and narrows the list by
 * status, by search type and by keyword, checking the rows after each step. The second test
 * exercises the keyword screen on its own: its result extra and the history list it keeps. The
 * third starts the main screen with no logged-in user, checks the tab's login prompt, logs in from
 * it and expects the list once the screen resumes. Users and orders are built through OrderFlow
 * and AppRun, after AppRun.fresh() runs before each test.
 */
package com.drarono.cheguwen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.orders.OrderFlow;
import com.drarono.cheguwen.ui.orders.OrderSearchAccountActivity;
import com.drarono.cheguwen.ui.orders.OrderSearchActivity;
import com.drarono.cheguwen.utils.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** J13 the orders tab: list with pull-to-refresh, status filter, search type, keyword search; logged out. */
@RunWith(RobolectricTestRunner.class)
public class OrderListFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /**
     * Goes through the keyword screen the way a user does: opens it from the tab's search area,
     * types and submits, then hands the screen's result back to the main screen with
     * OrderFlow.back. The tab only sees the keyword after the main screen passes that result on.
     */
    private static void search(NewMainActivity main, View tab, String keyword) {
        OrderFlow.click(tab, R.id.lyt_search);
        OrderSearchAccountActivity search = AppRun.next(main, OrderSearchAccountActivity.class);
        AppRun.type(search, R.id.et_search, keyword);
        AppRun.click(search, R.id.btn_search);
        OrderFlow.back(search, main);
    }

    @Test
    public void filtersAndSearchesNarrowTheOrdersTab() throws Exception {
        NewMainActivity main = OrderFlow.adviser("13800000001");
        // false makes a new-car order intent; the mall order below passes true.
        Intent hui = OrderFlow.createIntent(main, false);
        // The boolean sets the status the tab later shows: the order built with true is listed as
        // 客户已确认, the one built with false as 待确认.
        String sent = OrderFlow.newCarOrder(hui, "20", true);
        String saved = OrderFlow.newCarOrder(hui, "21", false);
        // Launched again after both orders exist, so the tab's first load must already list them.
        main = (NewMainActivity) AppRun.launch();
        View tab = OrderFlow.ordersTab(main);
        ListView list = (ListView) tab.findViewById(R.id.list);
        // The expected rows are given latest-created first: the saved order, made second, comes
        // before the sent one.
        OrderFlow.expectRows(list, OrderFlow.row(saved, "待确认"), OrderFlow.row(sent, "客户已确认"));

        // a mall order made meanwhile (from the main screen the app shows again) appears on pull-to-refresh
        NewMainActivity other = (NewMainActivity) AppRun.launch();
        // The mall order is made from a separate main screen, so the tab held in `tab` can only
        // learn of it by refreshing.
        String mall = OrderFlow.shopOrder(OrderFlow.createIntent(other, true), false);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.findViewById(R.id.swipeLayout);
        // No swipe gesture is simulated; the private mListener is read by reflection and onRefresh
        // is called directly. If the support library renames the field, getDeclaredField throws
        // NoSuchFieldException and the test fails here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        OrderFlow.expectRows(list, OrderFlow.row(mall, "待确认"), OrderFlow.row(saved, "待确认"), OrderFlow.row(sent, "客户已确认"));
        // Waits for the refresh to finish so the spinner is not still running when the filter
        // steps start.
        AppRun.waitFor("the spinner to stop", () -> !swipe.isRefreshing());

        // status filter (result 1100, passed on by the main screen)
        OrderFlow.click(tab, R.id.tv_title);
        // Row 1 of the status list is the 待确认 status, as the title check below shows; the sent
        // order drops out.
        OrderSearchActivity status = AppRun.next(main, OrderSearchActivity.class);
        OrderFlow.pickRow(status, R.id.list, 1);
        OrderFlow.back(status, main);
        assertEquals("待确认", ((TextView) tab.findViewById(R.id.tv_title)).getText().toString());
        OrderFlow.expectRows(list, OrderFlow.row(mall, "待确认"), OrderFlow.row(saved, "待确认"));

        // search type popup: 全部 惠购 商城 二手车
        OrderFlow.click(tab, R.id.lyt_searchtype);
        // The popup is not reachable from the tab's views, so it is taken from the application
        // shadow as the latest popup shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView().findViewById(R.id.lv_searchtype);
        assertEquals(4, types.getAdapter().getCount());
        // Type 2 keeps only the mall order. Type 1 then keeps only the saved new-car order,
        // because the sent one is still removed by the status filter. Type 0 goes back to all
        // types, with the status filter still on.
        AppRun.pick(types, 2);
        OrderFlow.expectRows(list, OrderFlow.row(mall, "待确认"));
        OrderFlow.click(tab, R.id.lyt_searchtype);
        AppRun.pick(types, 1);
        OrderFlow.expectRows(list, OrderFlow.row(saved, "待确认"));
        OrderFlow.click(tab, R.id.lyt_searchtype);
        AppRun.pick(types, 0);

        // keyword (result 1200): the order code
        String code = OrderFlow.row(saved, "").substring(5).trim();
        search(main, tab, code);
        // The keyword is echoed in the tab's search field while the list narrows to the matching
        // order.
        assertEquals(code, ((TextView) tab.findViewById(R.id.tv_seachcontent)).getText().toString());
        OrderFlow.expectRows(list, OrderFlow.row(saved, "待确认"));
        // A keyword matching no order leaves the list with no rows, with no error.
        search(main, tab, "无此订单");
        OrderFlow.expectRows(list);
    }

    @Test
    public void keywordSearchKeepsTheLastFiveAndBlankReturnsEmpty() {
        // Six searches in a row, each reopening the screen; each one returns the typed text in the
        // search_content extra.
        for (int i = 1; i <= 6; i++) {
            OrderSearchAccountActivity search = AppRun.open(OrderSearchAccountActivity.class,
                    OrderSearchAccountActivity.createIntent(RuntimeEnvironment.getApplication()));
            AppRun.type(search, R.id.et_search, "客户" + i);
            AppRun.click(search, R.id.btn_search);
            assertEquals("客户" + i, shadowOf(search).getResultIntent().getStringExtra("search_content"));
        }
        // A fresh screen shows the history: five entries, newest first. 客户6 is at 0 and 客户2 at 4,
        // so 客户1, the oldest of six, was dropped.
        OrderSearchAccountActivity search = AppRun.open(OrderSearchAccountActivity.class,
                OrderSearchAccountActivity.createIntent(RuntimeEnvironment.getApplication()));
        ListView history = (ListView) search.findViewById(R.id.lv_searchcontent);
        assertEquals(5, history.getAdapter().getCount());
        assertEquals("客户6", history.getAdapter().getItem(0));
        assertEquals("客户2", history.getAdapter().getItem(4));
        // Position 2 is 客户4 (6, 5, 4), and picking a history row returns it as the result just
        // like a typed search.
        AppRun.pick(history, 2);
        assertEquals("客户4", shadowOf(search).getResultIntent().getStringExtra("search_content"));

        search = AppRun.open(OrderSearchAccountActivity.class, OrderSearchAccountActivity.createIntent(RuntimeEnvironment.getApplication()));
        // Spaces only: the result is still RESULT_OK with an empty search_content, and the history
        // stays at five, so blank input is not stored.
        AppRun.type(search, R.id.et_search, "   ");
        AppRun.click(search, R.id.btn_search);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("", shadowOf(search).getResultIntent().getStringExtra("search_content"));
        assertEquals(5, ((ListView) search.findViewById(R.id.lv_searchcontent)).getAdapter().getCount());
    }

    @Test
    public void loggedOutTheTabAsksToLogInAndListsOnceLoggedIn() {
        // The account exists after registering, but clearUserData leaves the app with no logged-in
        // user.
        AppRun.register(AppRun.toLogin(), "13800000002", "abc123");
        AccountUtils.clearUserData();
        // Built with a controller, not AppRun.launch, so the test can pause and resume this exact
        // screen after logging in.
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class,
                NewMainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        NewMainActivity main = controller.get();
        View tab = OrderFlow.ordersTab(main);
        ListView list = (ListView) tab.findViewById(R.id.list);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_order).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.lyt_search).getVisibility());

        // The state view is the second child of the list container's parent; its child 1 holds the
        // message and child 2 the button. The test breaks if that layout order changes.
        ViewGroup state = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.lyt_order_list).getParent()).getChildAt(1);
        assertEquals(main.getString(R.string.not_login_text), ((TextView) state.getChildAt(1)).getText().toString());
        AppRun.click(state.getChildAt(2));
        LoginActivity screen = AppRun.next(main, LoginActivity.class);
        AppRun.login(screen, "13800000002", "abc123");
        // Pausing and resuming the main screen is what makes the tab reload once the login has
        // finished.
        controller.pause().resume();
        // The new account has no orders, so the state text changing to 暂无订单 marks that the list
        // was loaded as a logged-in user.
        AppRun.waitFor("the orders list", () -> "暂无订单".equals(((TextView) state.getChildAt(1)).getText().toString()));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lyt_search).getVisibility());
    }
}
