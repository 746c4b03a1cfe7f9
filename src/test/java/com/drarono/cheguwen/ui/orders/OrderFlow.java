package com.drarono.cheguwen.ui.orders;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.SelectCarActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.ContactSelectActivty;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test steps shared by the order tests: orders made through the app's own order screens. */
public final class OrderFlow {

    private OrderFlow() {
    }

    /** A new adviser from the app's start; preconditions: certified, and a contact 张三 to pick as customer. */
    public static NewMainActivity adviser(String phone) {
        NewMainActivity main = AppRun.newAdviser(phone);
        String id = StandInServer.store().userId(phone);
        StandInServer.store().certify(id, false);
        // The contact is stored for the adviser on the server; pickCustomer later taps row 0 of
        // the contacts list and expects this contact there.
        StandInServer.store().addContact(id, "张三", "13811112222");
        return main;
    }

    /** Home tab's "pick a car" (惠 or 商城), first brand and series, the style screen's order button: the create screen's intent. */
    public static Intent createIntent(NewMainActivity main, boolean shop) {
        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity car = AppRun.next(main, SelectCarActivity.class);
        AppRun.click(car, shop ? R.id.lyt_shop : R.id.lyt_hui);
        SelectStyleActivity style = pickCar(AppRun.next(car, SelectBrandActivity.class), 0);
        AppRun.click(style, R.id.btn_order_create);
        // The order button's intent is returned rather than followed, so callers open the create
        // screen themselves with AppRun.open, and can open it more than once.
        return AppRun.started(style);
    }

    /** Brand row (first series) on the brand screen: the style screen, its styles loaded. */
    public static SelectStyleActivity pickCar(SelectBrandActivity brand, int row) {
        pickRow(brand, R.id.list, row);
        return firstStyle(AppRun.next(brand, SelectSeriesActivity.class));
    }

    private static SelectStyleActivity firstStyle(SelectSeriesActivity series) {
        ExpandableListView groups = (ExpandableListView) series.findViewById(R.id.ex_list);
        // Waits until the series list has at least one group, since group 0 is used below.
        AppRun.waitFor("series", () -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0);
        // The adapter view counts group headers and children in one flat sequence, so the packed
        // position of group 0's child 0 is turned into a flat index before picking; with group 0
        // expanded, its header is 0 and its first child 1.
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        AppRun.pick(groups, flat);
        SelectStyleActivity style = AppRun.next(series, SelectStyleActivity.class);
        // The order button becomes enabled once the styles have loaded, which marks the screen as
        // ready.
        AppRun.waitFor("styles", () -> style.findViewById(R.id.btn_order_create).isEnabled());
        return style;
    }

    /** On an editable detail screen: the car chosen again (brand row, its first series and style), handed back through each screen. */
    public static void changeCar(Activity detail, int brandRow) {
        AppRun.click(detail, R.id.ly_order_car);
        SelectBrandActivity brand = AppRun.next(detail, SelectBrandActivity.class);
        pickRow(brand, R.id.list, brandRow);
        SelectSeriesActivity series = AppRun.next(brand, SelectSeriesActivity.class);
        SelectStyleActivity style = firstStyle(series);
        // Here the order button ends the style screen with its choice. The three back calls then
        // pass the result down, and each screen finishes only once its child's result reaches it,
        // so their order cannot change.
        AppRun.click(style, R.id.btn_order_create);
        back(style, series);
        back(series, brand);
        back(brand, detail);
    }

    /** After a change sent from a detail screen: it closes with RESULT_OK, which the main screen hands to the orders tab. */
    public static void done(Activity detail, NewMainActivity main) {
        // Polls because the screen closes only when the server's answer to the change arrives.
        AppRun.waitFor("the change to be sent", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        back(detail, main);
    }

    /** Waits for a list's rows, then taps one. */
    public static void pickRow(Activity screen, int listId, int row) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        // getCount() > row makes sure the index exists; for example, row 1 needs at least two
        // rows.
        AppRun.waitFor("rows of " + screen.getClass().getSimpleName(), () -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        AppRun.pick(list, row);
    }

    /** Taps a row on the screen `from` opens by clicking `openId`, and hands the picker's result back to `from`. */
    public static void pick(Activity from, int openId, Class<? extends Activity> picker, int listId, int row) {
        AppRun.click(from, openId);
        Activity screen = AppRun.next(from, picker);
        pickRow(screen, listId, row);
        back(screen, from);
    }

    /** The customer picked from the contacts (ContactSelectActivty: the contacts list). */
    public static void pickCustomer(Activity from, int openId) {
        AppRun.click(from, openId);
        ContactSelectActivty select = AppRun.next(from, ContactSelectActivty.class);
        pickRow(select, R.id.lv_contacts, 0);
        back(select, from);
    }

    /** Once `screen` finishes, its result goes back to the screen that started it. */
    public static void back(Activity screen, Activity to) {
        // Waits first, because the result code and intent are read from the shadow only after the
        // screen has set them and finished.
        AppRun.waitFor(screen.getClass().getSimpleName() + " to finish", screen::isFinishing);
        // The screen's own starting intent is passed so `to` gets the result for the request that
        // opened it, the same way invoicePhoto answers its gallery and crop requests.
        AppRun.back(to, screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A mall order from its create screen (colour and dealer come preset with the car): customer; sent or saved. Its id. */
    public static String shopOrder(Intent create, boolean send) {
        ShopOrderCreateActivity c = AppRun.open(ShopOrderCreateActivity.class, create);
        // Waits until the dealer preset with the mall car has loaded before the customer is
        // picked.
        AppRun.waitFor("the mall car's dealer", () -> !text(c, R.id.tv_order_select_shop).isEmpty());
        pickCustomer(c, R.id.ly_order_select_custom);
        // When not sending, btn_order_cancel saves the order without sending it; either way an
        // order is created, which newest() relies on.
        AppRun.click(c, send ? R.id.btn_order_send : R.id.btn_order_cancel);
        AppRun.started(c);
        return newest();
    }

    private static String newest() {
        // The last id the store lists for the logged-in user is taken as the order just made,
        // which holds only if ids are listed in creation order. An empty list makes ids.get(-1)
        // throw.
        List<String> ids = StandInServer.store().orderIds(UserManager.getInstance().getUserId());
        return ids.get(ids.size() - 1);
    }

    /** The orders tab of the main screen: its view. */
    public static View ordersTab(NewMainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Lets the tab switch run, so the tab's fragment is added and has a view before it is
        // looked up by tag.
        AppRun.idle();
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_order)).getView();
    }

    /** Taps a view of the orders tab. */
    public static void click(View tab, int id) {
        AppRun.click(tab.findViewById(id));
    }

    /** An order as its row shows it: code and status text. */
    public static String row(String orderId, String status) {
        // Built in the same "订单编号：code status" form that rows() reads from a list row, so the two
        // can be compared as strings.
        return "订单编号：" + StandInServer.store().order(orderId).get("order_code") + " " + status;
    }

    /** The rows the list shows. */
    public static List<String> rows(ListView list) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by the adapter with no recycled view, so its text can be
            // read even for rows not laid out on screen.
            View v = list.getAdapter().getView(i, null, list);
            // On a list row tv_order_code already holds the "订单编号：" prefix, unlike the detail's
            // code field, which open() compares with the bare code.
            l.add(((TextView) v.findViewById(R.id.tv_order_code)).getText() + " " + ((TextView) v.findViewById(R.id.tv_order_status)).getText());
        }
        return l;
    }

    /** Waits until the list shows these rows (in this order). */
    public static void expectRows(ListView list, String... rows) {
        // Compares whole lists, so a missing, extra or reordered row keeps it waiting.
        AppRun.waitFor("rows " + Arrays.asList(rows), () -> list.getAdapter() != null && rows(list).equals(Arrays.asList(rows)));
    }

    /** Taps the list row of an order: the detail screen it opens, once the order has loaded. */
    public static <T extends Activity> T open(NewMainActivity main, ListView list, String orderId, Class<T> detail) {
        String code = (String) StandInServer.store().order(orderId).get("order_code");
        // The space after the code keeps one code from matching a longer code it is a prefix of,
        // e.g. code 12 against a row for 123.
        AppRun.waitFor("a row for order " + code, () -> list.getAdapter() != null
                && rows(list).stream().anyMatch(r -> r.startsWith("订单编号：" + code + " ")));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // rows(list) rebuilds every row on each pass; the matching index is the adapter
            // position picked below.
            if (rows(list).get(i).startsWith("订单编号：" + code + " ")) {
                AppRun.pick(list, i);
                T screen = AppRun.next(main, detail);
                // The detail fills its code field once this order has loaded, so matching it marks
                // the screen as ready.
                AppRun.waitFor("the order's detail", () -> code.equals(text(screen, R.id.tv_order_code)));
                return screen;
            }
        }
        // Reached only if the row disappeared between the wait and the loop.
        throw new AssertionError("no row for order " + code + " in " + rows(list));
    }

    /** A small JPEG picture in one colour. */
    public static byte[] picture(int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A 64×48 image filled with one colour, so different colours give different bytes.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "jpg", out);
        } catch (java.io.IOException e) {
            // An IOException from the JPEG encoder becomes a test failure.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /**
     * The invoice picture on a detail screen: its photo popup, the gallery (the host returns a content Uri of
     * `picked`), then the crop (the host writes `cropped` to the crop output).
     */
    public static void invoicePhoto(Activity detail, byte[] picked, byte[] cropped) throws Exception {
        AppRun.click(detail, R.id.iv_order_invoice);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AppRun.click(popup.getContentView().findViewById(R.id.item_popupwindows_Photo));
        Intent ask = AppRun.started(detail);
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        // The Uri's last segment is the picked picture's length, only to give the content a path;
        // the shadow resolver serves whatever stream is registered for it.
        Uri uri = Uri.parse("content://media/external/images/media/" + picked.length);
        // Registers the bytes so that an open of this Uri through the app's content resolver reads
        // `picked`.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picked));
        Intent answer = new Intent().setData(uri);
        // Answers the gallery request as a gallery would, with the chosen Uri as the result's
        // data.
        AppRun.back(detail, ask, Activity.RESULT_OK, answer);
        Intent crop = AppRun.started(detail);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The app names the crop's output file in EXTRA_OUTPUT; writing `cropped` there is what
        // the app reads back after the crop.
        write((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropped);
        // The crop's answer carries no intent, because the app takes the picture from the output
        // file.
        AppRun.back(detail, crop, Activity.RESULT_OK, null);
    }

    private static void write(Uri file, byte[] data) throws Exception {
        // Only a file Uri has a path that FileOutputStream can open directly.
        assertEquals("file", file.getScheme());
        try (FileOutputStream out = new FileOutputStream(file.getPath())) {
            out.write(data);
        }
    }

    /** The invoice number typed and the invoice sent (picture uploaded to the file server, then uploadorderinvoice). */
    public static void sendInvoice(Activity detail, String number) {
        AppRun.type(detail, R.id.et_order_invoice, number);
        AppRun.click(detail, R.id.btn_order_send);
        // Waits through both uploads; the screen closes only after the invoice request is
        // answered.
        AppRun.waitFor("the invoice to be sent", detail::isFinishing);
        // Unlike done(), the result is not handed back here; callers follow with back(detail,
        // main).
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /** A new-car order from the create screen: both colours, dealer, customer, price; sent or saved. Its id. */
    public static String newCarOrder(Intent create, String price, boolean send) {
        OrderCreateActivity c = AppRun.open(OrderCreateActivity.class, create);
        // All three pickers take row 0, so a new order always gets the first colours and dealer;
        // the detail edits after changeCar choose other rows.
        pick(c, R.id.ly_order_select_outer_color, SelectColorActivity.class, R.id.list, 0);
        pick(c, R.id.ly_order_select_inner_color, SelectColorActivity.class, R.id.list, 0);
        pick(c, R.id.ly_order_select_shop, SelectDealerActivity.class, R.id.list, 0);
        pickCustomer(c, R.id.ly_order_select_custom);
        AppRun.type(c, R.id.et_order_select_price, price);
        AppRun.click(c, send ? R.id.btn_order_send : R.id.btn_order_cancel);
        AppRun.started(c);
        return newest();
    }
}
