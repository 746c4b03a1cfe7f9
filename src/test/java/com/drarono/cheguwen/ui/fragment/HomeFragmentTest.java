package com.drarono.cheguwen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.SelectCarActivity;
import com.drarono.cheguwen.ui.account.UserEventActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.orders.SelectBrandActivity;
import com.drarono.cheguwen.ui.price.CommonActivity;
import com.drarono.cheguwen.ui.price.CommunityFragment;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.view.BannerPager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The home tab of the main screen (J6-J12), each from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void bannerShowsTheAdsOfTheUsersCityAndATapOpensTheAdsLink() {
        NewMainActivity main = AppRun.newAdviser("13600000001");
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.dots_ll);
        // The banner fills in asynchronously, so the dots are counted only after at least one
        // exists. Otherwise the check for two would race against an empty strip.
        AppRun.waitFor("the banner", () -> dots.getChildCount() > 0);
        assertEquals(2, dots.getChildCount()); // the two nationwide ads (the user has no city)
        // The pager has no id lookup here; it is taken as the first child of the ll_viewpager
        // container.
        BannerPager banner = (BannerPager) ((LinearLayout) main.findViewById(R.id.ll_viewpager)).getChildAt(0);
        View page = AppRun.shown(banner.getChildAt(0)); // the current page, the first ad
        // The tap is sent as a raw ACTION_DOWN at (10,10) and then an ACTION_UP at (12,10). The
        // two-pixel move is small enough that the page takes it as a tap, which the started intent
        // below proves.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 10, 0));
        Intent web = AppRun.started(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // WebViewActivity is reached from several places in these tests: type 1 from the banner, 8
        // from the bridge and 9 from the events list. The type extra is therefore what tells the
        // callers apart.
        assertEquals(1, web.getIntExtra("type", 0));
        assertEquals(ServerConfig.apiHost + "/Event/Detail?id=1", web.getStringExtra("url"));
    }

    @Test
    public void aTapOnTheBannerWithoutAdsOpensNothing() {
        // With the store's ads removed, the wait is on the pager's children rather than on dots. A
        // page still exists to tap, and tapping it must start nothing.
        StandInServer.store().dropAds();
        NewMainActivity main = AppRun.newAdviser("13600000005");
        LinearLayout pager = (LinearLayout) main.findViewById(R.id.ll_viewpager);
        AppRun.waitFor("the banner", () -> pager.getChildCount() > 0);
        View page = AppRun.shown(((BannerPager) pager.getChildAt(0)).getChildAt(0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 10, 0));
        // Queued work is run first, so an activity started late would still be caught by the null
        // check.
        AppRun.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void homePageLoadsWithTheTokenAndItsBridgeRenewsTheTokenAndOpensPages() throws Exception {
        NewMainActivity main = AppRun.newAdviser("13600000002");
        WebView webView = (WebView) main.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        String home = ServerConfig.apiHost + "/Include/Home/Index";
        // The home URL is checked at once, before any wait, so the first load is expected before
        // the token arrives.
        assertEquals(home, shadow.getLastLoadedUrl());
        AppRun.waitFor("a token", () -> !AppConfig.accessToken.isEmpty());

        // the token ran out: a link on the page loads with it, the page answers with the 401 marker
        AppConfig.accessToken = "expired";
        // Calling shouldOverrideUrlLoading directly stands for the user following a link. The
        // client loads the URL itself, adding an Authorization header built from the current
        // token.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, home);
        assertEquals("Bearer expired", shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        String page = page(shadow);
        assertTrue(page.contains("value=\"401\""));
        // loaded: the page hands its source to the bridge (as the script onPageFinished runs does)
        shadow.getWebViewClient().onPageFinished(webView, home);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.local_obj.showSource("));
        // Robolectric runs no page script, so the bridge registered under "local_obj" is fetched
        // from the shadow and called by hand.
        HomeFragment.JsBridge bridge = (HomeFragment.JsBridge) shadow.getJavascriptInterface("local_obj");
        // Given a source that holds the 401 marker, the bridge gets a new token and reloads home.
        // The next three checks prove each step: the URL is home again, the token changed, and the
        // new token is in the header.
        bridge.showSource("<head>" + page + "</head>");
        AppRun.waitFor("the page loaded again", () -> home.equals(shadow.getLastLoadedUrl()));
        assertNotEquals("expired", AppConfig.accessToken);
        assertEquals("Bearer " + AppConfig.accessToken, shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        // Fetched with the renewed header, the reloaded page is the real home page instead of the
        // 401 marker.
        assertTrue(page(shadow).contains("车顾问首页"));

        // freshToken takes the name of a page function. The answer comes back as a javascript: URL
        // that calls that function with the token in single quotes, for example onToken('abc').
        bridge.freshToken("onToken");
        AppRun.waitFor("the callback", () -> shadow.getLastLoadedUrl().startsWith("javascript:onToken"));
        assertEquals("javascript:onToken('" + AppConfig.accessToken + "')", shadow.getLastLoadedUrl());

        // app_OpenFullWeb passes the URL through unchanged and marks the web screen with type 8.
        bridge.app_OpenFullWeb(ServerConfig.apiHost + "/Integral/mygrade");
        Intent web = AppRun.started(main);
        assertEquals(8, web.getIntExtra("type", 0));
        assertEquals(ServerConfig.apiHost + "/Integral/mygrade", web.getStringExtra("url"));

        // a link to another site opens in the view too, without the token or the bridge; the home site gets both back
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/");
        assertEquals("https://www.example.com/", shadow.getLastLoadedUrl());
        // For the outside site the extra headers are null as a whole, not just missing the
        // Authorization entry.
        assertNull(shadow.getLastAdditionalHttpHeaders());
        assertNull(shadow.getJavascriptInterface("local_obj"));
        // Following a home-site link again restores both the header and the bridge, so the bridge
        // is rebuilt per load.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, home);
        assertEquals("Bearer " + AppConfig.accessToken, shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        assertNotNull(shadow.getJavascriptInterface("local_obj"));

        // the server refuses a new token: the page's call is not answered, and the app does not ask again and again
        UserManager.getInstance().setUserId("no-such-user");
        ((HomeFragment.JsBridge) shadow.getJavascriptInterface("local_obj")).freshToken("onLater");
        // There is no condition to wait for when the point is that a callback never comes. The app
        // is settled instead, and then the last URL is checked.
        AppRun.settle();
        assertFalse(shadow.getLastLoadedUrl().startsWith("javascript:onLater"));
    }

    /** The page the stand-in serves for the web view's last load, fetched with the headers the app gave. */
    private static String page(ShadowWebView shadow) throws Exception {
        // The page is fetched directly from the last loaded URL, since the shadow web view loads
        // nothing itself.
        HttpURLConnection c = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        // Every extra header the app set is copied, so a stale token gets the same answer the view
        // would get. The loop requires the last load to have carried headers, which holds only for
        // home-site loads.
        for (Map.Entry<String, String> h : shadow.getLastAdditionalHttpHeaders().entrySet())
            c.setRequestProperty(h.getKey(), h.getValue());
        // The body is decoded as UTF-8 so that the checks on the page's Chinese text match.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signInSendsTheUncertifiedToTheirInfoThenSignsOnceADay() {
        // A new adviser is not certified, so the sign tap opens PersonalInfoActivity instead of
        // signing in.
        NewMainActivity first = AppRun.newAdviser("13600000003");
        AppRun.click(first, R.id.lyt_sign);
        assertEquals(PersonalInfoActivity.class.getName(), AppRun.started(first).getComponent().getClassName());

        String userId = StandInServer.store().userId("13600000003");
        // Certifying in the store and then relaunching gives a second main screen built from the
        // certified state. The first screen stays alive with its old state.
        StandInServer.store().certify(userId, false);
        NewMainActivity main = (NewMainActivity) AppRun.launch();
        View sign = main.findViewById(R.id.lyt_sign);
        assertTrue(sign.isEnabled());
        AppRun.click(main, R.id.lyt_sign);
        // The sign button disables itself when the server answers, which gives the wait its
        // condition.
        AppRun.waitFor("signed in", () -> !sign.isEnabled());
        assertEquals("签到成功，积分+5", DeviceToast.shownText());
        assertEquals(1, UserManager.getInstance().getUserType());

        // the screen opened before still offers it: the server refuses a second one today
        View stale = first.findViewById(R.id.lyt_sign);
        // The first screen was built before the sign-in, so its button is still enabled. Tapping
        // it reaches the server, which refuses a second sign-in for the day, and the refusal also
        // disables that button.
        assertTrue(stale.isEnabled());
        AppRun.click(first, R.id.lyt_sign);
        AppRun.waitFor("the refusal", () -> !stale.isEnabled());
        assertEquals("今天已经签到过了", DeviceToast.shownText());
        assertFalse(sign.isEnabled());
    }

    @Test
    public void notificationsCarPickingAndQuestionsOpenTheirScreens() {
        NewMainActivity main = AppRun.newAdviser("13600000004");
        AppRun.click(main, R.id.lyt_notification);
        PersonalCommonActivity notes = AppRun.next(main, PersonalCommonActivity.class);
        // Type 4 selects the notification page inside PersonalCommonActivity, whose fl_container
        // holds a NotificationFragment.
        assertEquals(4, notes.getIntent().getIntExtra("type", 0));
        assertTrue(notes.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof NotificationFragment);

        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity pick = AppRun.next(main, SelectCarActivity.class);
        // Both entries open SelectBrandActivity and differ only in the AppConfig.orderSource they
        // set. The pick screen stays open, so the second entry is tapped after the first brand
        // screen.
        AppRun.click(pick, R.id.lyt_hui);
        AppRun.next(pick, SelectBrandActivity.class);
        assertEquals(1, AppConfig.orderSource); // new-car mode
        AppRun.click(pick, R.id.lyt_shop);
        AppRun.next(pick, SelectBrandActivity.class);
        assertEquals(2, AppConfig.orderSource); // mall mode

        AppRun.click(main, R.id.lyt_ask);
        CommonActivity ask = AppRun.next(main, CommonActivity.class);
        assertEquals("车顾问社区", ((TextView) ask.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(ask.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CommunityFragment);
    }

    @Test
    public void eventsListTheEventsOfTheUsersCityAndOpenOne() {
        NewMainActivity main = AppRun.newAdviser("13600000005");
        AppRun.click(main, R.id.lyt_activity);
        UserEventActivity events = AppRun.next(main, UserEventActivity.class);
        ListView list = (ListView) events.findViewById(R.id.event_list);
        // The event list loads asynchronously. The wait is for any rows, and the count is checked
        // after that.
        AppRun.waitFor("the events", () -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        // Once the list has rows, the empty hint is GONE.
        assertEquals(View.GONE, events.findViewById(R.id.tv_event_empty).getVisibility());
        // The second row is the one whose event id 5 appears in the detail URL, opened with type
        // 9.
        View row = list.getChildAt(1);
        assertEquals("春季保养特惠活动", ((TextView) row.findViewById(R.id.event_title)).getText().toString());
        AppRun.click(row);
        Intent web = AppRun.started(events);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(9, web.getIntExtra("type", 0));
        assertEquals(ServerConfig.apiHost + "/Event/Detail?id=5", web.getStringExtra("url"));
    }
}
