/*
 * Opens WebViewActivity once for each type index and checks its title, which of header, share and
 * close show, and whether loads carry a bearer token. It then checks closing, sharing before
 * certification, and a token request the server refuses. The web view is taken as the first child
 * of the content view. Robolectric's ShadowWebView keeps the last URL, headers and JavaScript
 * interface, so each check reads them right after the load it concerns.
 */
package com.drarono.cheguwen.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.UserManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J41: what the web screen shows and sends for each type its callers open it with. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** Per type: title, then which of header / share / close show, then whether the page is asked for with the token. */
    private static final String[] TYPES = {"车顾问平台服务协议 100 -", "详情 001 -", "购车预览 110 -", "找回密码 100 -", "我的积分 100 token",
            "我的等级 100 token", "我的微店 110 token", "二手车详情 100 -", " 100 -", "活动详情 110 -"};

    private static String shown(Activity screen, int id) {
        // Visible gives "1" and gone or invisible gives "0", so three calls make the three-digit
        // part of each TYPES entry.
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
    }

    @Test
    public void eachTypeShowsItsTitleAndButtonsAndSendsTheTokenWhereItShould() {
        NewMainActivity main = AppRun.newAdviser("15500000021");
        // Waits for login to store a token, since the token check compares the request headers
        // with it.
        AppRun.waitFor("the session's token", () -> !AppConfig.accessToken.isEmpty());
        // Both addresses are on the app's API host. link differs from url, so a load of link can
        // be told apart from the first load.
        String url = ServerConfig.apiHost + "/Event/Detail?id=5", link = ServerConfig.apiHost + "/Event/Detail?id=4";
        for (int type = 0; type < TYPES.length; type++) {
            // Type i is checked against TYPES[i]. Type 8 has an empty title, so its entry starts
            // with a space.
            WebViewActivity web = AppRun.open(WebViewActivity.class, WebViewActivity.createIntent(main, type, url));
            WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.content)).getChildAt(0);
            ShadowWebView shadow = shadowOf(view);
            assertEquals(url, shadow.getLastLoadedUrl());
            assertTrue(view.getSettings().getJavaScriptEnabled());
            // a link on the page opens in the same view, with the token where the page had it
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, link));
            assertEquals(link, shadow.getLastLoadedUrl());
            Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
            // "token" is recorded only when the headers map Authorization to "Bearer " plus the
            // current token. A missing header map counts as "-".
            String token = headers != null && ("Bearer " + AppConfig.accessToken).equals(headers.get("Authorization")) ? "token" : "-";
            String seen = ((TextView) web.findViewById(R.id.tv_title)).getText() + " " + shown(web, R.id.lyt_header)
                    + shown(web, R.id.lyt_share) + shown(web, R.id.tv_close) + " " + token;
            assertEquals("type " + type, TYPES[type], seen);
            // a link to another site opens too, without the token or the bridge; the page's own site gets the bridge back
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/"));
            assertEquals("https://www.example.com/", shadow.getLastLoadedUrl());
            assertNull("type " + type, shadow.getLastAdditionalHttpHeaders());
            assertNull("type " + type, shadow.getJavascriptInterface("local_obj"));
            shadow.getWebViewClient().shouldOverrideUrlLoading(view, link);
            assertNotNull("type " + type, shadow.getJavascriptInterface("local_obj"));
        }

        // Type 1 shows the close button, per TYPES. Closing finishes the screen with RESULT_OK.
        WebViewActivity ad = AppRun.open(WebViewActivity.class, WebViewActivity.createIntent(main, 1, url));
        AppRun.click(ad, R.id.tv_close);
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        // sharing an event before the adviser is certified leads to the personal info screen
        WebViewActivity event = AppRun.open(WebViewActivity.class, WebViewActivity.createIntent(main, 9, url));
        AppRun.click(event, R.id.lyt_share);
        AppRun.next(event, PersonalInfoActivity.class);

        // the page asks for a token the server refuses: it is not answered, and the app does not ask again and again
        WebViewActivity points = AppRun.open(WebViewActivity.class, WebViewActivity.createIntent(main, 4, url));
        ShadowWebView page = shadowOf((WebView) ((ViewGroup) points.findViewById(R.id.content)).getChildAt(0));
        // Setting an unknown user id makes the server store refuse the token request.
        UserManager.getInstance().setUserId("no-such-user");
        ((WebViewActivity.LocalJsObject) page.getJavascriptInterface("local_obj")).freshToken("onLater");
        // freshToken is given the callback name onLater. After settling, no javascript:onLater URL
        // has been loaded, so the page got no answer.
        AppRun.settle();
        assertFalse(page.getLastLoadedUrl().startsWith("javascript:onLater"));
    }
}
