/*
 * Drives the login screen end to end against StandInServer. Each test registers an adviser through
 * AppRun, clears the stored user data so the next start lands on login with the phone filled in,
 * then types into and clicks the real views. Server answers come back after the click returns, so
 * every check of a server reply polls the toast or dialog text with AppRun.waitFor. Checks that
 * the screen makes on its own fields are asserted right after the click.
 */
package com.drarono.cheguwen.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.DesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 log in, from the login screen the app starts on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void fresh() {
        // Runs before each test, and each test registers its own phone, so neither depends on an
        // account the other made.
        AppRun.fresh();
    }

    /** The login screen of a start after the adviser with this phone registered and logged out. */
    private static LoginActivity loginAfterLogout(String phone) {
        // Registering logs the adviser in, and clearing the user data afterwards makes the next
        // start open the login screen. The assertion checks that the registered phone is still
        // filled in there.
        AppRun.register(AppRun.toLogin(), phone, "abc123");
        AccountUtils.clearUserData();
        LoginActivity login = AppRun.toLogin();
        assertEquals(phone, ((TextView) login.findViewById(R.id.et_login_name)).getText().toString());
        return login;
    }

    @Test
    public void loginRefusesAnEmptyFieldShowsTheServersMessageAndOpensTheMainScreen() throws Exception {
        LoginActivity login = loginAfterLogout("13500000011");
        AppRun.type(login, R.id.et_login_name, "");
        AppRun.click(login, R.id.tv_login);
        // The empty-field checks are answered at once with no wait, unlike the wrong password
        // below, whose message comes from the server.
        assertEquals("手机号不能为空", DeviceToast.shownText());
        AppRun.type(login, R.id.et_login_name, "13500000011");
        AppRun.click(login, R.id.tv_login);
        assertEquals("密码不能为空", DeviceToast.shownText());

        AppRun.type(login, R.id.et_login_pwd, "wrong99");
        AppRun.click(login, R.id.tv_login);
        AppRun.waitFor("the server's answer", () -> "账号或密码错误".equals(DeviceToast.shownText()));
        // A refused password leaves nobody logged in and the login screen still open.
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());

        AppRun.click(login, R.id.tv_forget_pwd);
        Intent web = AppRun.started(login);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The forgotten-password row opens WebViewActivity with type 3 and the FindPassword page
        // on ServerConfig.apiHost, while still logged out.
        assertEquals(3, web.getIntExtra("type", 0));
        assertEquals(ServerConfig.apiHost + "/Account/FindPassword", web.getStringExtra("url"));

        AppRun.login(login, "13500000011", "abc123");
        // Only the right password finishes the login screen and stores the server's user id in
        // UserManager.
        assertTrue(login.isFinishing());
        assertEquals(StandInServer.store().userId("13500000011"), UserManager.getInstance().getUserId());
        // the stored token is the one SplashActivity's auto-login decrypts
        assertEquals(UserManager.getInstance().getUserInfo().getToken(),
                DesUtils.decrypt(App.getDataManager().get("data", ""), "PLACEHOLDER_DES_KEY_0000"));
    }

    @Test
    public void theFifthWrongPasswordInARowDisablesTheAccount() {
        LoginActivity login = loginAfterLogout("13500000012");
        AppRun.type(login, R.id.et_login_pwd, "wrong99");
        // Runs for i = 1 to 4, which is four refusals. ShadowToast.reset clears the last toast so
        // that waitFor sees this click's answer and not the previous one.
        for (int i = 1; i < 5; i++) {
            ShadowToast.reset();
            AppRun.click(login, R.id.tv_login);
            AppRun.waitFor("the server's answer", () -> "账号或密码错误".equals(DeviceToast.shownText()));
        }
        // The fifth wrong attempt is answered with the disabled-account dialog instead of a toast.
        AppRun.click(login, R.id.tv_login);
        AppRun.waitFor("the disabled-account dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "该账号已被禁用！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The negative button closes the dialog without leaving the screen: no activity is started
        // and nobody is logged in.
        AppRun.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(login.isFinishing());
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
