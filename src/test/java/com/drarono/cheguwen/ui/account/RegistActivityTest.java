/*
 * Walks one registration through RegistActivity. An adviser is registered and logged out first to
 * act as the referrer. Then the new phone asks for a code, the referrer field is checked against
 * the server, a wrong code is refused, and the right code logs the new adviser in and opens
 * certification. The agreement link is checked by opening its page straight from the app's assets.
 */
package com.drarono.cheguwen.ui.account;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 register, reached from the login screen the app starts on. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void registerWithAReferrerCountsDownLooksTheReferrerUpAndLogsTheNewAdviserIn() throws Exception {
        AppRun.register(AppRun.toLogin(), "13500000021", "abc123");
        // The first adviser's server id is the value the referral field accepts.
        String referrer = StandInServer.store().userId("13500000021");
        AccountUtils.clearUserData();
        LoginActivity login = AppRun.toLogin();
        AppRun.click(login, R.id.tv_regist);
        RegistActivity regist = AppRun.next(login, RegistActivity.class);

        AppRun.click(regist, R.id.tv_protocol);
        WebViewActivity agreement = AppRun.next(regist, WebViewActivity.class);
        assertEquals("车顾问平台服务协议", text(agreement, R.id.tv_title));
        String url = agreement.getIntent().getStringExtra("url");
        assertTrue(url.startsWith("file:///android_asset/"));
        try (InputStream page = regist.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("服务协议"));
        }

        AppRun.type(regist, R.id.et_phone, "13500000022");
        AppRun.click(regist, R.id.tv_send_code);
        AppRun.waitFor("the verify code", () -> StandInServer.store().verifyCode("13500000022") != null);
        // The countdown text is polled rather than asserted at once, because the countdown thread
        // posts it. The send button stays disabled while it runs.
        AppRun.waitFor("the countdown", () -> text(regist, R.id.tv_send_code).matches("\\d+秒")); // posted by the countdown's own thread
        assertFalse(regist.findViewById(R.id.tv_send_code).isEnabled());

        AppRun.type(regist, R.id.et_commend, "999999");
        // An unknown referrer is refused by the server, and the field is emptied.
        AppRun.waitFor("the unknown referrer refused", () -> "推荐人不存在".equals(DeviceToast.shownText()));
        assertEquals("", text(regist, R.id.et_commend));
        AppRun.type(regist, R.id.et_commend, referrer);
        // A known id shows the referrer's phone with its middle four digits masked.
        AppRun.waitFor("the referrer's name", () -> "135****0021".equals(text(regist, R.id.tv_recommend_id)));

        AppRun.type(regist, R.id.et_password, "abc123");
        AppRun.click(regist, R.id.cb_select);
        // Chooses a code certain to differ from the one issued: 111111 if the issued code is
        // 000000, otherwise 000000.
        AppRun.type(regist, R.id.et_verify_code, "000000".equals(StandInServer.store().verifyCode("13500000022")) ? "111111" : "000000");
        AppRun.click(regist, R.id.tv_regist);
        AppRun.waitFor("the wrong code refused", () -> "验证码错误或已过期".equals(DeviceToast.shownText()));
        assertFalse(UserManager.getInstance().isLoggedIn());

        AppRun.type(regist, R.id.et_verify_code, StandInServer.store().verifyCode("13500000022"));
        AppRun.click(regist, R.id.tv_regist);
        CertifiCateActivity certify = AppRun.next(regist, CertifiCateActivity.class);
        // After a successful registration the certification form opens with intent_mode 1000, and
        // the new adviser is logged in under the id the server gave.
        assertEquals(1000, certify.getIntent().getIntExtra("intent_mode", 0));
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals(StandInServer.store().userId("13500000022"), UserManager.getInstance().getUserId());
    }
}
