/*
 * Sends real business requests through NetworkRequester to StandInServer and checks what reaches
 * the callback. send only starts a request and returns an Answer that is filled in later. call
 * waits with AppRun.waitFor until the bean or the error is set. register creates an account with
 * the same two calls the app makes, and returns the id the server store assigned. Each test starts
 * from AppRun.fresh with a bare Activity as the requester's context. Server-side state is read and
 * changed through StandInServer.store().
 */
package com.drarono.cheguwen.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.bean.UserInfoRefreshBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The app's business calls through NetworkRequester/HttpRequest/XmlMessage against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequesterTest {

    /**
     * A bare, fully set-up Activity that each NetworkRequester gets as its screen.
     */
    private Activity screen;

    /** What the callback got: the bean and message, or the error. */
    static class Answer<T> extends HttpErrorCallback<T> {
        /**
         * Set by onResponse on success. It stays null while the reply is pending or when the
         * request failed.
         */
        T bean;
        String message;
        /**
         * Set only by showHttpError, so a non-null error means the request failed.
         */
        HttpErrorBean error;

        @Override
        public void onResponse(T bean, String message) {
            this.bean = bean;
            this.message = message;
        }

        @Override
        public void showHttpError(HttpErrorBean error) {
            this.error = error;
        }
    }

    @Before
    public void fresh() {
        AppRun.fresh();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <T> Answer<T> send(Class<T> cls, String... kv) {
        Answer<T> answer = new Answer<>();
        new NetworkRequester(screen).requestXml(cls, params(kv), "1", answer);
        return answer;
    }

    private static Map<String, Object> params(String... kv) {
        Map<String, Object> params = new HashMap<>();
        // Reads arguments as key, value pairs. kv must have even length, since an odd one throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        return params;
    }

    private <T> Answer<T> call(Class<T> cls, String... kv) {
        Answer<T> answer = send(cls, kv);
        // kv[1] is the service name, because every caller puts "service" first, and it labels the
        // wait. The wait ends on either outcome.
        AppRun.waitFor(kv[1], () -> answer.bean != null || answer.error != null);
        return answer;
    }

    private String register(String phone) {
        call(String.class, "service", "app.sendverifycode", "phone_num", phone, "type", "2");
        // Reuses the verify code the server stored for this phone, so it must run after the
        // send-code call has finished.
        call(String.class, "service", "app.apiregister", "login_name", phone, "login_pwd", "abc123",
                "verify_code", StandInServer.store().verifyCode(phone), "recommended_uid", "");
        return StandInServer.store().userId(phone);
    }

    @Test
    public void aReplyIsParsedIntoTheBeanAndHandedOnWithTheServersMessage() {
        register("13300000011");
        Answer<UserInfoBean> login = call(UserInfoBean.class, "service", "app.apilogin", "login_name", "13300000011",
                "login_pwd", "abc123");
        assertEquals("登录成功", login.message);
        assertEquals(StandInServer.store().userId("13300000011"), login.bean.getUser_id());
        assertEquals("13300000011", login.bean.getUser_name());
    }

    @Test
    public void anErrorStatecodeReachesShowHttpErrorWithTheServersMessage() {
        String userId = register("13300000012");
        HttpErrorBean wrong = call(UserInfoBean.class, "service", "app.apilogin", "login_name", "13300000012",
                "login_pwd", "wrong1").error;
        // The server's statecode arrives as rcode: -400 for a wrong password, and -300 below once
        // the account is disabled.
        assertEquals(-400, wrong.getRcode());
        assertEquals("账号或密码错误", wrong.getMessage());

        StandInServer.store().disable(userId);
        HttpErrorBean banned = call(UserInfoRefreshBean.class, "service", "app.refreshstate", "user_id", userId).error;
        assertEquals(-300, banned.getRcode());
        assertEquals("该账号已被禁用", banned.getMessage());
    }

    @Test
    public void callsRefusedWith401LogInAgainAndAreAllReplayedWithTheNewToken() {
        String userId = register("13300000013");
        // The server refuses the expired token. All three calls are sent before any wait, so each
        // must still get its reply after the app logs in again.
        AppConfig.accessToken = "expired";
        Answer<UserInfoRefreshBean> refresh = send(UserInfoRefreshBean.class, "service", "app.refreshstate", "user_id", userId);
        Answer<UserInfoBean> login = send(UserInfoBean.class, "service", "app.apilogin", "login_name", "13300000013",
                "login_pwd", "abc123");
        Answer<String> cities = send(String.class, "service", "app.citylist");
        AppRun.waitFor("the replayed replies", () -> refresh.bean != null && login.bean != null && cities.bean != null);
        assertEquals(userId, refresh.bean.getUser_id());
        assertEquals("登录成功", login.message);
        assertTrue(cities.bean.contains("北京"));
        // The token was replaced during the replay, not merely reused.
        assertNotEquals("expired", AppConfig.accessToken);
        AppRun.settle(); // a call refused after the new token came is replayed once more
        // No cached item may remain once all replays have finished.
        assertTrue(App.getInstance().getCachedItems().isEmpty());
    }

    @Test
    public void aRefusedTokenOrDownloadReachesShowHttpError() {
        // An id the server does not know makes the token request fail.
        UserManager.getInstance().setUserId("no-such-user");
        Answer<Object> token = new Answer<>();
        HttpRequest.fetchAccessToken(token);
        AppRun.waitFor("the refused token", () -> token.error != null);

        boolean[] saved = {false};
        // Flags onResponse through a one-element array, because the anonymous class can only
        // capture effectively final locals.
        Answer<Object> download = new Answer<Object>() {
            @Override
            public void onResponse(Object bean, String message) {
                saved[0] = true;
            }
        };
        // Points at a file the server does not serve, so the download must end in showHttpError
        // and never in onResponse.
        new NetworkRequester(screen).downloadApk(screen, ServerConfig.apiHost + "/files/none.apk", download);
        AppRun.waitFor("the download's end", () -> saved[0] || download.error != null);
        assertFalse(saved[0]);
    }
}
