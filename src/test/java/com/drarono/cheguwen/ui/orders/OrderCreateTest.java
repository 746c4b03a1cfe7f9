/*
 * Walks the car-picking and order-creating screens from the home tab's "pick a car" entry. It goes
 * through city, brand, series and style, then on to a new-car or mall order screen, and finally to
 * the orders tab that lists the saved order. The helpers chain the screens: each one clicks, takes
 * the next started screen with AppRun.next, and returns picker results to the screen that asked,
 * so later tests can reuse them. The tests check the stored order fields in StandInServer's store
 * field by field. They cover an uncertified adviser being refused and a disabled account closing
 * every screen.
 */
package com.drarono.cheguwen.ui.orders;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.Order;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.SelectCarActivity;
import com.drarono.cheguwen.ui.contacts.ContactSelectActivty;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** J10 pick a car, J15 new-car order, J16 mall order: from the home tab's "pick a car" to the orders tab. */
@RunWith(RobolectricTestRunner.class)
public class OrderCreateTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The texts a row shows, joined. */
    static String shown(View v) {
        // Walks a view tree depth first. A TextView gives its text; a group gives each child's
        // text followed by '|'; any other view gives "". A row with the texts "A" and "B" becomes
        // "A|B|".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            b.append(shown(((ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }

    static int row(ListView list, String rowText) {
        // Returns the first position whose row text contains rowText, or -1 when nothing matches
        // or the adapter is null. Each row is built anew with getView, so rows off screen are
        // matched too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (shown(list.getAdapter().getView(i, null, list)).contains(rowText)) return i;
        return -1;
    }

    /** Waits for a row that shows the text and taps it. */
    static void tap(ListView list, String rowText) {
        AppRun.waitFor("a row " + rowText, () -> row(list, rowText) >= 0);
        // The index is looked up again after the wait, because the wait only reports that a match
        // exists.
        int i = row(list, rowText);
        AppRun.pick(list, i);
    }

    /** Opens the picker the screen started, taps a row and hands the picker's result back to the screen. */
    static void pick(Activity from, Class<? extends Activity> picker, int listId, String rowText) {
        // The picker is opened with the exact intent the screen started, so it gets the same
        // extras it would on a device.
        Intent intent = AppRun.started(from);
        Activity screen = AppRun.open(picker, intent);
        tap((ListView) screen.findViewById(listId), rowText);
        // The picker must finish itself after the tap; only then are its result code and intent
        // passed back to the calling screen.
        AppRun.waitFor(picker.getSimpleName() + " to close", screen::isFinishing);
        AppRun.back(from, intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The series screen's row (series) of the given maker group, tapped. */
    public static SelectStyleActivity series(SelectBrandActivity brands, String brand, int group, int serial) {
        tap((ListView) brands.findViewById(R.id.list), brand);
        SelectSeriesActivity series = AppRun.next(brands, SelectSeriesActivity.class);
        ExpandableListView list = (ExpandableListView) series.findViewById(R.id.ex_list);
        // Waits until the maker group index exists before packing a position with it.
        AppRun.waitFor("the series", () -> list.getExpandableListAdapter().getGroupCount() > group);
        // ExpandableListView clicks use flat positions, which count group headers and the expanded
        // children before them, so the group and child are packed first and then converted.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, serial));
        AppRun.pick(list, flat);
        SelectStyleActivity style = AppRun.next(series, SelectStyleActivity.class);
        // The order button becoming enabled is the sign that the styles have loaded and one is
        // selected.
        AppRun.waitFor("the styles", () -> style.findViewById(R.id.btn_order_create).isEnabled());
        return style;
    }

    /**
     * Shared with the orders tab's tests: from the main screen through "pick a car" (new-car or mall mode), the brand
     * and series shown with the given texts/positions in the city the brand screen starts with, and the style
     * preselected on the first year tab, to the order screen (OrderCreateActivity or ShopOrderCreateActivity).
     */
    public static <T extends Activity> T orderScreen(NewMainActivity main, boolean mall, String brand, int group, int serial,
            Class<T> screen) {
        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity car = AppRun.next(main, SelectCarActivity.class);
        // The mall flag only chooses which entry of the select-car screen is clicked; everything
        // after is the same path.
        AppRun.click(car, mall ? R.id.lyt_shop : R.id.lyt_hui);
        SelectStyleActivity style = series(AppRun.next(car, SelectBrandActivity.class), brand, group, serial);
        AppRun.click(style, R.id.btn_order_create);
        return AppRun.next(style, screen);
    }

    /** Shared with the orders tab's tests: a new-car order screen's colours, dealer, customer (a contact) and price picked. */
    public static void fillNewCarOrder(OrderCreateActivity create, String outer, String inner, String dealer, String customer,
            String price) {
        // The colours go first, then the dealer, then the contact as customer, each through pick;
        // the price is typed last.
        AppRun.click(create, R.id.ly_order_select_outer_color);
        pick(create, SelectColorActivity.class, R.id.list, outer);
        AppRun.click(create, R.id.ly_order_select_inner_color);
        pick(create, SelectColorActivity.class, R.id.list, inner);
        AppRun.click(create, R.id.ly_order_select_shop);
        pick(create, SelectDealerActivity.class, R.id.list, dealer);
        AppRun.click(create, R.id.ly_order_select_custom);
        pick(create, ContactSelectActivty.class, R.id.lv_contacts, customer);
        AppRun.type(create, R.id.et_order_select_price, price);
    }

    /** The orders tab of the main screen the app returned to, once it lists the order. */
    static Order listed(NewMainActivity main, String orderId) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The tab switch is idled so the orders fragment exists before it is looked up by its tag
        // string.
        AppRun.idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_order));
        ListView list = (ListView) tab.getView().findViewById(R.id.list);
        // Waits for exactly one row, so the caller's user must have only the order just made.
        AppRun.waitFor("the orders tab to list the order", () -> list.getAdapter().getCount() == 1);
        Order order = (Order) list.getAdapter().getItem(0);
        assertEquals(orderId, order.getOrder_id());
        return order;
    }

    @Test
    public void pickACarFromTheHomeTabThroughCityBrandSeriesAndYearTabs() {
        // The user is registered and then certified through the store before launching, so the
        // launch lands on the main screen with a certified adviser.
        AppRun.register(AppRun.toLogin(), "13700070001", "abc123");
        String user = StandInServer.store().userId("13700070001");
        StandInServer.store().certify(user, false);
        NewMainActivity main = (NewMainActivity) AppRun.launch();
        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity car = AppRun.next(main, SelectCarActivity.class);
        AppRun.click(car, R.id.lyt_hui);
        SelectBrandActivity brands = AppRun.next(car, SelectBrandActivity.class);

        // the located city's brands, by their letters, with the letter index
        assertEquals("北京", text(brands, R.id.tv_select_city));
        ListView brandList = (ListView) brands.findViewById(R.id.list);
        // Five brands for the located city; their positions must follow their letters.
        AppRun.waitFor("the brands", () -> brandList.getAdapter().getCount() == 5);
        assertTrue(row(brandList, "宝马") < row(brandList, "本田") && row(brandList, "本田") < row(brandList, "大众"));
        View index = brands.findViewById(R.id.nav_sidebar);
        assertEquals(View.VISIBLE, index.getVisibility());
        // Idled so the sidebar has been laid out and has a height to touch.
        AppRun.idle();
        // The four letters split the height into quarters, and 2.5 quarters is the middle of the
        // third one. For a height of 400 the touch is at y 250, inside 200 to 300, which is D.
        float third = index.getHeight() * 2.5f / 4; // A B D F
        index.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, third, 0));
        assertEquals("D", text(brands, R.id.nav_dialog));

        // another city from the list: kept for the next time, and its brands
        AppRun.click(brands, R.id.lyt_select_city);
        SelectCityActivity cities = AppRun.next(brands, SelectCityActivity.class);
        AppRun.waitFor("the located city", () -> text(cities, R.id.tv_location).equals("北京"));
        tap((ListView) cities.findViewById(R.id.list), "成都");
        // Picking a city stores it in Hawk under "city", and the brand screen reopens for it.
        assertEquals("2484", ((City) Hawk.get("city")).getCity_id());
        brands = AppRun.next(cities, SelectBrandActivity.class);
        assertEquals("成都", text(brands, R.id.tv_select_city));

        // a brand's series grouped by maker; the style screen's year tabs, the first style chosen
        SelectStyleActivity style = series(brands, "大众", 1, 0);
        assertEquals("大众-迈腾", text(style, R.id.tv_car_brand));
        ViewPager years = (ViewPager) style.findViewById(R.id.viewpager);
        // The first year page is selected on open, and its first style is preselected without a
        // tap.
        assertEquals("2024款", years.getAdapter().getPageTitle(0));
        assertEquals("迈腾 豪华型", style.selectedStyle.getCar_style_name());
        // Moving to page 1 switches the selected style to that year's first style.
        years.setCurrentItem(1);
        AppRun.idle();
        assertEquals("迈腾 舒适型", style.selectedStyle.getCar_style_name());
        assertEquals("2023款", style.selectedStyle.getCar_style_year());

        // the buy-preview page, then cancel back to the main screen
        AppRun.click(style, R.id.iv_next);
        Intent web = AppRun.started(style);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(2, web.getIntExtra("type", 0));
        assertTrue(web.getStringExtra("url").endsWith("serial_id=302&userId=" + user));
        // tv_yes goes back to the main screen with FLAG_ACTIVITY_CLEAR_TOP, so the screens stacked
        // above it are cleared.
        AppRun.click(style, R.id.tv_yes);
        Intent back = AppRun.started(style);
        assertEquals(NewMainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // logged out, ordering asks for login
        AccountUtils.clearUserData();
        AppRun.click(style, R.id.btn_order_create);
        assertEquals(LoginActivity.class.getName(), AppRun.started(style).getComponent().getClassName());
    }

    @Test
    public void newCarOrderIsRefusedUncertifiedThenSentAndListed() {
        NewMainActivity main = AppRun.newAdviser("13700070002");
        String user = StandInServer.store().userId("13700070002");
        // The contact is added in the store so the contact picker has a row to choose as the
        // customer.
        StandInServer.store().addContact(user, "张三", "13700079002");
        OrderCreateActivity create = orderScreen(main, false, "奥迪", 0, 1, OrderCreateActivity.class);
        assertEquals("2024款奥迪奥迪Q5L", text(create, R.id.tv_order_car_series));

        // a price of 0 keeps both buttons off
        fillNewCarOrder(create, "天际蓝", "米色", "旗舰", "张三", "0");
        assertFalse(create.findViewById(R.id.btn_order_send).isEnabled());
        // a sixth whole digit is cut from the field and from the order's price alike
        AppRun.type(create, R.id.et_order_select_price, "382000");
        assertEquals("38200 38200", text(create, R.id.et_order_select_price) + " " + create.orderDetail.getTransaction_price());
        AppRun.type(create, R.id.et_order_select_price, "382000.5");
        assertEquals("38200.5 38200.5", text(create, R.id.et_order_select_price) + " " + create.orderDetail.getTransaction_price());
        AppRun.type(create, R.id.et_order_select_price, "38.2");
        assertTrue(create.findViewById(R.id.btn_order_send).isEnabled());

        // Sending while uncertified brings up the not-certified dialog.
        AppRun.click(create, R.id.btn_order_send);
        AppRun.waitFor("the not-certified dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "您还尚未通过实名认证".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还尚未通过实名认证", shadowOf(dialog).getMessage());
        // The negative button dismisses it, leaves the send button usable and stores no order.
        AppRun.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(create.findViewById(R.id.btn_order_send).isEnabled());
        assertTrue(StandInServer.store().orderIds(user).isEmpty());

        // Once certified, the same screen sends and returns to the main screen with the sent
        // toast.
        StandInServer.store().certify(user, false);
        AppRun.click(create, R.id.btn_order_send);
        main = AppRun.next(create, NewMainActivity.class);
        assertEquals("订单已发送给客户", DeviceToast.shownText());
        String id = StandInServer.store().orderIds(user).get(0);
        Map<String, Object> order = StandInServer.store().order(id);
        // The stored fields are joined into one string, so a mismatch shows every field at once;
        // the trailing values are city_id and order_status.
        assertEquals("1021 4 12 北京奥迪旗舰4S店 张三 13700079002 38.2 2 2",
                order.get("car_style_id") + " " + order.get("exterior_color_id") + " " + order.get("interior_color_id") + " "
                        + order.get("dealer_name") + " " + order.get("customer_name") + " " + order.get("customer_phone") + " "
                        + order.get("transaction_price") + " " + order.get("city_id") + " " + order.get("order_status"));
        // A new-car order is listed with source 1; the mall test expects 2.
        assertEquals(1, listed(main, id).getSource());
    }

    @Test
    public void mallOrderInTheLocatedCityWithAnotherColoursDealersIsSavedAndListed() {
        NewMainActivity main = AppRun.newAdviser("13700070003");
        String user = StandInServer.store().userId("13700070003");
        StandInServer.store().addContact(user, "李四", "13700079003");
        // Certified before starting, so saving the mall order is not refused.
        StandInServer.store().certify(user, false);
        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity car = AppRun.next(main, SelectCarActivity.class);
        AppRun.click(car, R.id.lyt_shop);
        SelectBrandActivity brands = AppRun.next(car, SelectBrandActivity.class);
        AppRun.click(brands, R.id.lyt_select_city);
        SelectCityActivity cities = AppRun.next(brands, SelectCityActivity.class);
        AppRun.waitFor("the located city", () -> text(cities, R.id.tv_location).equals("北京"));
        // Tapping the located-city row picks it and reopens the brand screen for that city.
        AppRun.click(cities, R.id.ly_location);
        SelectStyleActivity style = series(AppRun.next(cities, SelectBrandActivity.class), "宝马", 0, 1);
        AppRun.click(style, R.id.btn_order_create);
        ShopOrderCreateActivity create = AppRun.next(style, ShopOrderCreateActivity.class);

        // the style's mall offer: activity text, first colour and first dealer chosen; no customer yet
        AppRun.waitFor("the style's details", () -> !text(create, R.id.tv_order_select_shop).isEmpty());
        assertTrue(text(create, R.id.tv_activity_news).startsWith("商城下单立享"));
        assertEquals("珍珠白 北京宝马中心4S店 定金", text(create, R.id.tv_order_select_outer_color) + " "
                + text(create, R.id.tv_order_select_shop) + " " + text(create, R.id.tv_pay_type));
        // With no customer picked yet, the save button is disabled.
        assertFalse(create.findViewById(R.id.btn_order_cancel).isEnabled());

        // another colour reloads the dealers; another dealer; a customer
        AppRun.click(create, R.id.ly_order_select_outer_color);
        pick(create, SelectColorActivity.class, R.id.list, "曜石黑");
        AppRun.click(create, R.id.ly_order_select_shop);
        pick(create, SelectDealerActivity.class, R.id.list, "旗舰");
        assertEquals("商城价：27.56万元", text(create, R.id.tv_order_car_price));
        AppRun.click(create, R.id.ly_order_select_custom);
        pick(create, ContactSelectActivty.class, R.id.lv_contacts, "李四");
        // Picking the contact also fills the phone field from it.
        assertEquals("13700079003", text(create, R.id.et_order_select_phone));

        // In mall mode btn_order_cancel is the save button, labelled 保存订单; clicking it saves the
        // order and returns to the main screen.
        assertEquals("保存订单", text(create, R.id.btn_order_cancel));
        AppRun.click(create, R.id.btn_order_cancel);
        main = AppRun.next(create, NewMainActivity.class);
        assertEquals("订单已保存", DeviceToast.shownText());
        String id = StandInServer.store().orderIds(user).get(0);
        Map<String, Object> order = StandInServer.store().order(id);
        assertEquals("2021 2 北京宝马旗舰4S店 李四 27.56 20212 DJ 1", order.get("car_style_id") + " " + order.get("exterior_color_id")
                + " " + order.get("dealer_name") + " " + order.get("customer_name") + " " + order.get("transaction_price") + " "
                + order.get("product_id") + " " + order.get("pay_code") + " " + order.get("order_status"));
        assertEquals(2, listed(main, id).getSource());
    }

    @Test
    public void accountDisabledWhileOrderingClosesEveryScreenForTheLoginScreen() {
        NewMainActivity main = AppRun.newAdviser("13700070004");
        String user = StandInServer.store().userId("13700070004");
        StandInServer.store().addContact(user, "王五", "13700079004");
        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity car = AppRun.next(main, SelectCarActivity.class);
        AppRun.click(car, R.id.lyt_hui);
        SelectBrandActivity brands = AppRun.next(car, SelectBrandActivity.class);
        SelectStyleActivity style = series(brands, "丰田", 0, 0);
        AppRun.click(style, R.id.btn_order_create);
        OrderCreateActivity create = AppRun.next(style, OrderCreateActivity.class);
        fillNewCarOrder(create, "珍珠白", "黑色", "中心", "王五", "17");

        // The account is disabled in the store only after the form is filled, so the refusal comes
        // from the save request itself.
        StandInServer.store().disable(user);
        AppRun.click(create, R.id.btn_order_cancel);
        AppRun.waitFor("the disabled-account dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "该账号已被禁用！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The dialog's negative button finishes all five screens in the chain, from the main
        // screen to the order screen.
        for (Activity screen : new Activity[] {main, car, brands, style, create}) assertTrue(screen.isFinishing());
        // The brand screen's result code must be 432.
        assertEquals(432, shadowOf(brands).getResultCode());
        // The order screen is the one that starts the login screen, and no order is stored for the
        // user.
        assertEquals(LoginActivity.class.getName(), AppRun.started(create).getComponent().getClassName());
        assertTrue(StandInServer.store().orderIds(user).isEmpty());
    }
}
