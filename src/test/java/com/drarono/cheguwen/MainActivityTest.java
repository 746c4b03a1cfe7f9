/*
 * Tests the older drawer main screen after registering, launching and opening MainActivity
 * directly. Helpers collect the shown texts of a view tree, fake a rightward swipe across the
 * screen, and draw the screen ten times so the drawer's slide can finish. The test then picks each
 * of the seven drawer rows and checks the page it puts in the container and a text it loads.
 * Finally it opens the header's user page.
 */
package com.drarono.cheguwen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.fragment.*;
import com.drarono.cheguwen.ui.price.ClueTabFragment;
import com.drarono.cheguwen.view.DragLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older drawer main screen, started directly (as a launcher shortcut would) after a login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The texts a user sees in a view tree. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Only TextViews that are shown count, so hidden labels in the header do not appear in the
        // compared string.
        if (v instanceof TextView && v.isShown()) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A finger drawn from the left edge to the right across the screen. */
    static void swipeRight(View v) {
        long t = SystemClock.uptimeMillis();
        // The finger moves at 80% of the height. With a width of 480, the ten moves step 43.2 px
        // every 10 ms from x=5 to x=437, and the up event lands at 437.
        float y = v.getHeight() * 0.8f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 5 + v.getWidth() * 0.09f * i, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, v.getWidth() * 0.9f + 5, y, 0));
        AppRun.idle();
    }

    /** Draws the screen frame by frame for a second, as the device would while the drawer slides (the host draws none). */
    static void frames(View screen) {
        // The bitmap matches the decor view's size. Each of the ten passes advances the clock by
        // 100 ms before drawing, so one second of sliding is rendered.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            AppRun.idle();
            screen.draw(canvas);
        }
    }

    @Test
    public void drawerShowsTheAdviserAndEachOfItsSevenEntriesOpensItsPage() {
        AppRun.register(AppRun.toLogin(), "15600000001", "abc123");
        String id = StandInServer.store().userId("15600000001");
        StandInServer.store().addContact(id, "赵六", "13912345678");
        Activity first = AppRun.launch(); // auto-login; the main screen there stores the located city too: forget it
        // The first launch already stored a located city, so it is cleared to make the wait below
        // see this screen's own lookup.
        UserManager.getInstance().saveString("user_position", "");
        UserManager.getInstance().saveString("user_position_id", "");
        MainActivity main = AppRun.open(MainActivity.class, MainActivity.createIntent(first));
        AppRun.waitFor("the located city", () -> "2".equals(UserManager.getInstance().getString("user_position_id", "")));
        assertEquals("北京", UserManager.getInstance().getString("user_position", ""));
        assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());

        DragLayout drawer = MainActivity.getDragLayout();
        swipeRight(drawer);
        assertEquals(DragLayout.Status.Open, drawer.getStatus());
        // The header shows the uncertified state before the store changes below.
        assertEquals("[][UID  100001][][未认证][未绑定]", texts(main.findViewById(R.id.rl_user_info)));

        // The change is made while the drawer is open, so pages loaded after it see the certified
        // state and the paid order.
        StandInServer.store().invoicedMallOrder(id); // meanwhile: certified, an order paid and invoiced, its commission
        ListView menu = (ListView) main.findViewById(R.id.lv_left);
        String[] labels = {"首        页", "我的订单", "佣金查看", "线索管理", "系统消息", "联  系  人", "通用设置"};
        Class<?>[] pages = {HomeFragment.class, OrderListFragment.class, CommissionFragment.class, ClueTabFragment.class,
                NotificationFragment.class, ContactsFragment.class, SettingFragment.class};
        String[] shows = {"签到", "客户：王先生", "客户：王先生", "刘女士", "暂无消息", "赵六", "退出登录"};
        assertEquals(7, menu.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // The label is read from a fresh adapter view, so it does not depend on which rows are
            // on screen.
            View row = menu.getAdapter().getView(i, null, menu);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.tv_left_title)).getText().toString());
            // Each pick closes the drawer and swaps the page. frames() lets the close finish
            // before the status check, and the swipe reopens the drawer for the next row.
            AppRun.pick(menu, i);
            Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(pages[i], page.getClass());
            String shown = shows[i];
            AppRun.waitFor(shown + " on page " + i, () -> texts(page.getView()).contains(shown));
            frames(main.getWindow().getDecorView());
            assertEquals(DragLayout.Status.Close, drawer.getStatus());
            swipeRight(drawer);
        }
        // the header opens the user's own page, whose state refresh the header shows when the drawer opens again
        AppRun.click(main, R.id.rl_user_info);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(UserInfoFragment.class, page.getClass());
        // Leaving the user page's refresh to complete before reopening the drawer is what makes
        // the header show the name and the certified state.
        AppRun.waitFor("the refreshed state", () -> texts(page.getView()).contains("已认证"));
        frames(main.getWindow().getDecorView());
        swipeRight(drawer);
        assertEquals("[张伟][UID  100001][][已认证][未绑定]", texts(main.findViewById(R.id.rl_user_info)));
    }
}
