package com.drarono.cheguwen.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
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

/** J1 log in and J3 register, from the login screen the app starts on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void registerFromLoginLogsTheNewUserInAndLeadsToTheMainScreen() {
        LoginActivity login = AppRun.toLogin();
        Activity certify = AppRun.register(login, "13700000001", "abc123");
        assertTrue(certify instanceof CertifiCateActivity);
        assertEquals(1000, certify.getIntent().getIntExtra("intent_mode", 0));
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals(StandInServer.store().userId("13700000001"), UserManager.getInstance().getUserId());

        // skipping certification ends registration with RESULT_OK; the login screen then opens the main screen
        AppRun.click(certify, R.id.tv_yes);
        assertEquals(Activity.RESULT_OK, shadowOf(certify).getResultCode());
        shadowOf(login).receiveResult(new Intent(login, RegistActivity.class), Activity.RESULT_OK, null);
        AppRun.next(login, NewMainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsShowsTheServersErrorAndKeepsTheSessionForAutoLogin() throws Exception {
        AppRun.register(AppRun.toLogin(), "13700000002", "abc123");
        AccountUtils.clearUserData();

        LoginActivity login = AppRun.toLogin();
        assertEquals("13700000002", ((android.widget.TextView) login.findViewById(R.id.et_login_name)).getText().toString());
        AppRun.type(login, R.id.et_login_name, "");
        AppRun.click(login, R.id.tv_login);
        assertEquals("手机号不能为空", DeviceToast.shownText());
        AppRun.type(login, R.id.et_login_name, "13700000002");
        AppRun.click(login, R.id.tv_login);
        assertEquals("密码不能为空", DeviceToast.shownText());

        AppRun.type(login, R.id.et_login_pwd, "wrong99");
        AppRun.click(login, R.id.tv_login);
        AppRun.waitFor("the server's answer", () -> "账号或密码错误".equals(DeviceToast.shownText()));
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());

        AppRun.login(login, "13700000002", "abc123");
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals(StandInServer.store().userId("13700000002"), UserManager.getInstance().getUserId());
        // the stored token is the one SplashActivity's auto-login decrypts
        assertEquals(UserManager.getInstance().getUserInfo().getToken(),
                DesUtils.decrypt(App.getDataManager().get("data", ""), "PLACEHOLDER_DES_KEY_0000"));

        AppRun.click(login, R.id.tv_forget_pwd);
        Intent web = AppRun.started(login);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(3, web.getIntExtra("type", 0));
        assertEquals(ServerConfig.apiHost + "/Account/FindPassword", web.getStringExtra("url"));
    }
}
