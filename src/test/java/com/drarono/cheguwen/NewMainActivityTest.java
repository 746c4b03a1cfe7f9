/*
 * Tests NewMainActivity under two simulated location results set through system properties before
 * launch. The first run logs in again after clearing user data, checks the stored position
 * fallback, and switches through the four tabs by index. The second run launches with a city name
 * and waits for the matched City saved in Hawk. The properties are cleared after each test so
 * other tests see no override.
 */
package com.drarono.cheguwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.fragment.HomeFragment;
import com.drarono.cheguwen.ui.fragment.MineFragment;
import com.drarono.cheguwen.ui.fragment.OrderListFragment;
import com.drarono.cheguwen.ui.price.ClueTabFragment;
import com.drarono.cheguwen.utils.AccountUtils;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen: its four tabs, the location matched in the region database, the server config. */
@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @After
    public void located() {
        // System properties outlive the test in the same JVM, so they are cleared here.
        System.clearProperty("cheguwen.location.type");
        System.clearProperty("cheguwen.location.city");
    }

    @Test
    public void mainScreenOpensItsTabsFetchesTheServerConfigAndMatchesTheLocatedCity() {
        // Set before the app starts, so the location path reads it from the first launch on.
        System.setProperty("cheguwen.location.type", "62");
        AppRun.register(AppRun.toLogin(), "13500000051", "abc123");
        AppRun.waitFor("the server config", () -> !UserManager.getInstance().getRecommendTem().getFile_server_url().isEmpty());
        // Clearing the saved account makes the next launch show the login screen instead of
        // logging in automatically.
        AccountUtils.clearUserData();
        NewMainActivity main = AppRun.login(AppRun.toLogin(), "13500000051", "abc123");
        AppRun.waitFor("the server config", () -> !UserManager.getInstance().getRecommendTem().getFile_server_url().isEmpty());
        assertEquals("城市", UserManager.getInstance().getString("user_position", ""));
        assertEquals("", UserManager.getInstance().getString("user_position_id", null));
        Class<?>[] tabs = {HomeFragment.class, OrderListFragment.class, ClueTabFragment.class, MineFragment.class};
        String[] tags = {"首页", "订单", "线索", "我的"};
        for (int i = 0; i < 4; i++) {
            // Tabs are switched by index, and the tag and the fragment found under that tag are
            // checked for each one.
            NewMainActivity.getTabHost().setCurrentTab(i);
            AppRun.idle();
            assertEquals(tags[i], NewMainActivity.getTabHost().getCurrentTabTag());
            assertTrue(tabs[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(tags[i])));
        }

        // Changed before the relaunch, so the new main screen locates with the named city.
        System.setProperty("cheguwen.location.type", "161");
        System.setProperty("cheguwen.location.city", "广州市");
        assertTrue(AppRun.launch() instanceof NewMainActivity);
        AppRun.waitFor("the located city", () -> Hawk.get("city") != null);
        City city = Hawk.get("city");
        assertEquals("广州", city.getCity_name());
        assertEquals("2065", city.getCity_id());
        assertEquals("2065", UserManager.getInstance().getString("user_position_id", ""));
    }
}
