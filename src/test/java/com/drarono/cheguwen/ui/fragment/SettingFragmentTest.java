/*
 * Logs an adviser out from the settings screen the mine tab opens, and checks each effect. The
 * screens close and the login screen opens. The user manager reports logged out and the stored
 * "data" entry is emptied. The push alias is dropped, and the next launch shows the login screen.
 */
package com.drarono.cheguwen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.UserManager;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4 log out, from the settings the mine tab opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void logOutClearsTheAdviserAndTheLoginScreenShowsNowAndAtTheNextStart() {
        NewMainActivity main = AppRun.newAdviser("13500000041");
        // Waits until the push alias is set to "u" plus the user id, so the later wait for an
        // empty alias proves the logout cleared it.
        AppRun.waitFor("the push alias", () -> ("u" + UserManager.getInstance().getUserId()).equals(JPushInterface.alias));
        NewMainActivity.getTabHost().setCurrentTab(3);
        // Lets the tab switch finish before clicking a view that lives on that tab.
        AppRun.idle();
        AppRun.click(main, R.id.rl_mine_settings);
        PersonalCommonActivity settings = AppRun.next(main, PersonalCommonActivity.class);
        AppRun.click(settings, R.id.tv_login_or_logout);
        AppRun.next(settings, LoginActivity.class);
        // Both the main screen and the settings screen must be finishing, so back cannot return to
        // a logged-in screen.
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("", App.getDataManager().get("data", ""));
        AppRun.waitFor("the push alias dropped", () -> "".equals(JPushInterface.alias));
        // Launching again with the cleared data starts at the login screen.
        assertTrue(AppRun.launch() instanceof LoginActivity);
    }
}
