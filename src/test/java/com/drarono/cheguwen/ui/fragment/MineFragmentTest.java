package com.drarono.cheguwen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.CustomServiceActivity;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.orders.ShopOrderDetailActivity;
import com.drarono.cheguwen.ui.share.ShareActivity;
import com.drarono.cheguwen.ui.share.ShareDialogActivity;
import com.drarono.cheguwen.ui.web.WebViewActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The "mine" tab (J5, J30-J32, J38), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The main screen of a new adviser with the mine tab open. */
    private static NewMainActivity mineTab(String phone) {
        NewMainActivity main = AppRun.newAdviser(phone);
        // Tab index 3 is the mine tab. Idling lets queued work run before callers read its views.
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int id) {
        // The activity overload searches the whole window's decor view, so views outside the
        // content area are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** What the host's browser shows for the page the web screen loads, with the headers it was given; the page's script hands it back. */
    private static String browse(WebViewActivity screen) throws Exception {
        // The web screen's web view is reached as the first child of the content container rather
        // than by an id of its own.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The loop requires the last load to carry extra headers; with none, entrySet would be
        // called on null. Browse is used only on pages that are loaded with the token.
        for (Map.Entry<String, String> h : shadow.getLastAdditionalHttpHeaders().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadow.getWebViewClient().onPageFinished(web, url);
        Object js = shadow.getJavascriptInterface("local_obj");
        // The bridge's type is not imported here, so showSource is found by reflection.
        // setAccessible lets the call through even if that class is not public.
        Method show = js.getClass().getMethod("showSource", String.class);
        show.setAccessible(true);
        show.invoke(js, "<head>" + html + "</head>");
        // The HTML returned is what was served before the bridge reacted. A 401 page is still
        // returned even when the bridge goes on to reload.
        return html;
    }

    @Test
    public void mineTabShowsTheStateTheServerHoldsWhenResumed() {
        // newAdviser is used instead of mineTab because the store must change after login and
        // before the tab opens.
        NewMainActivity main = AppRun.newAdviser("15200000001");
        String uid = UserManager.getInstance().getUserId();
        assertFalse(UserManager.getInstance().getUserInfo().isCertificated());
        StandInServer.store().certify(uid, false); // reviewed since the login
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        // The tab shows the new state only once its request is answered, so the wait is on the
        // certificate label. The cached UserManager info is updated too, as the next line checks.
        AppRun.waitFor("the refreshed state", () -> "已认证".equals(text(main, R.id.tv_certificate)));
        assertTrue(UserManager.getInstance().getUserInfo().isCertificated());
        assertEquals("UID:" + uid, text(main, R.id.tv_user_id));
        assertEquals("20", text(main, R.id.tv_score_value));
    }

    @Test
    public void aStateReplyThatComesAfterTheScreenTurnedReachesOnlyTheNewPage() {
        NewMainActivity main = AppRun.newAdviser("15200000006");
        StandInServer.store().bindCard(UserManager.getInstance().getUserId());
        NewMainActivity.getTabHost().setCurrentTab(3); // the page asks for the state, and the screen turns before the reply
        // The screen is recreated before the reply comes back.
        main.recreate();
        AppRun.settle();
        // The label is read from the tab host's current root view, because the views of the
        // recreated screen belong to the old page. The test passes only if the late reply lands on
        // the new page.
        AppRun.waitFor("the state on the turned screen", () -> "已绑定".equals(text(NewMainActivity.getTabHost().getRootView(), R.id.tv_card_bind)));
    }

    @Test
    public void commissionListsTheInvoicedMallOrderAndOpensItReadOnly() {
        NewMainActivity main = mineTab("15200000002");
        // The order is created after the tab opens; the commission page fetches when it opens, so
        // it still sees the order.
        String order = StandInServer.store().invoicedMallOrder(UserManager.getInstance().getUserId());
        AppRun.click(main, R.id.rl_mine_commission);
        PersonalCommonActivity page = AppRun.next(main, PersonalCommonActivity.class);
        // The first child of sliding_tab is the strip of tab titles. Its child 0 is the settled
        // tab and child 1 the unsettled one.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tab)).getChildAt(0);
        assertEquals("已结佣金", ((TextView) tabs.getChildAt(0)).getText());
        AppRun.click(tabs.getChildAt(1)); // 待结佣金
        View unsettled = null, settled = null;
        Fragment commission = page.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        for (Fragment f : commission.getChildFragmentManager().getFragments()) // the pages are the commission page's own
            if (f instanceof CommissionListFragment) {
                // The lists are told apart by their "type" argument: 1 means the unsettled list,
                // and any other value means the settled one.
                if (f.getArguments().getInt("type") == 1) unsettled = f.getView(); else settled = f.getView();
            }
        final ListView list = (ListView) unsettled.findViewById(R.id.list);
        final View settledEmpty = settled.findViewById(R.id.tv_commission_empty);
        // The adapter count and the child count must both be 1, so the row view exists before its
        // text is read.
        AppRun.waitFor("the unsettled commission", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        AppRun.waitFor("no settled commission", () -> settledEmpty.getVisibility() == View.VISIBLE);
        // The row shows the order_code the store holds for that order.
        assertEquals("订单号：" + StandInServer.store().order(order).get("order_code"), text(list.getChildAt(0), R.id.tv_commission_id));
        AppRun.pick(list, 0);
        ShopOrderDetailActivity detail = AppRun.next(page, ShopOrderDetailActivity.class);
        AppRun.waitFor("the order", () -> "佣金（未结）".equals(text(detail, R.id.tv_order_select_commission_status)));
        // The operate bar is GONE, which is the read-only way the detail opens from a commission
        // row.
        assertEquals(View.GONE, detail.findViewById(R.id.ly_order_operate).getVisibility());
    }

    @Test
    public void pointsAndRankOpenTheAdvisersPagesWithTheSessionToken() throws Exception {
        NewMainActivity main = mineTab("15200000003");
        // The test waits for the session's token first, so the pages opened below load with a real
        // token.
        AppRun.waitFor("the session's token", () -> !AppConfig.accessToken.isEmpty());
        String uid = UserManager.getInstance().getUserId();
        AppRun.click(main, R.id.rl_mine_score);
        Intent intent = AppRun.started(main);
        assertEquals(4, intent.getIntExtra("type", 0));
        assertEquals(ServerConfig.apiHost + "/Integral/MyIntegralList?userId=" + uid, intent.getStringExtra("url"));
        assertTrue(browse(AppRun.open(WebViewActivity.class, intent)).contains("注册奖励"));
        AppRun.click(main, R.id.rl_mine_rank);
        WebViewActivity rank = AppRun.next(main, WebViewActivity.class);
        // The rank page opens as type 5 with its own title.
        assertEquals(5, rank.getIntent().getIntExtra("type", 0));
        assertEquals("我的等级", text(rank, R.id.tv_title));
        assertTrue(browse(rank).contains("1级1星"));
    }

    @Test
    public void microShopGetsANewTokenWhenThePageSaysItExpiredAndSharesTheShop() throws Exception {
        AppRun.register(AppRun.toLogin(), "15200000004", "abc123");
        StandInServer.store().certify(StandInServer.store().userId("15200000004"), false);
        // The adviser is registered and certified in the store before this main screen launches,
        // so the app starts with the certified state.
        NewMainActivity main = (NewMainActivity) AppRun.launch();
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.waitFor("the session's token", () -> !AppConfig.accessToken.isEmpty());
        // The token is replaced only after it has arrived, so the shop page's first load carries
        // the expired one.
        AppConfig.accessToken = "expired";
        AppRun.click(main, R.id.rl_mine_micro_shop);
        WebViewActivity shop = AppRun.next(main, WebViewActivity.class);
        assertEquals(6, shop.getIntent().getIntExtra("type", 0));
        // Browsing returns the 401 marker page and hands it to the bridge. That makes the app
        // fetch a new token and reload, and the wait checks for this through the header.
        assertTrue(browse(shop).contains("value=\"401\""));
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) shop.findViewById(R.id.content)).getChildAt(0));
        AppRun.waitFor("a new token and the page again", () -> !"expired".equals(AppConfig.accessToken)
                && ("Bearer " + AppConfig.accessToken).equals(web.getLastAdditionalHttpHeaders().get("Authorization")));
        // The second browse fetches with the renewed header and gets the real shop page.
        assertTrue(browse(shop).contains("我的微店"));

        AppRun.click(shop, R.id.lyt_share);
        Intent share = AppRun.started(shop);
        assertEquals(ShareDialogActivity.class.getName(), share.getComponent().getClassName());
        // The share dialog gets "from" 6, the same number as the shop screen's type.
        assertEquals(6, share.getIntExtra("from", 0));
    }

    @Test
    public void settingsSwitchTheStyleAndTheCluesAndOpenServiceAndRecommend() {
        NewMainActivity main = mineTab("15200000005");
        String uid = UserManager.getInstance().getUserId();
        AppRun.click(main, R.id.rl_mine_settings);
        PersonalCommonActivity settings = AppRun.next(main, PersonalCommonActivity.class);
        assertEquals(3, settings.getIntent().getIntExtra("type", 0));

        // The style switch's starting value is not fixed here, so it is read first. A tap flips it
        // in both AppConfig and UserManager. The hint is visible exactly when the style is now on;
        // for example, starting from true gives false and the hint GONE.
        boolean style = AppConfig.showStyle;
        AppRun.click(settings, R.id.iv_on_off);
        assertEquals(!style, AppConfig.showStyle);
        assertEquals(!style, UserManager.getInstance().isShowStyle());
        assertEquals(style ? View.GONE : View.VISIBLE, settings.findViewById(R.id.tv_style_hint).getVisibility());

        // Receiving clues starts switched on, so its hint is visible.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_clue_hint).getVisibility());
        AppRun.click(settings, R.id.iv_clue_on_off);
        AppRun.waitFor("receiving switched off", () -> settings.findViewById(R.id.tv_clue_hint).getVisibility() == View.GONE);
        // The switch is written to the store's is_receive_clue first. The app's cached info
        // catches up only after a refresh, hence the second wait.
        assertEquals(0, StandInServer.store().user(uid).get("is_receive_clue"));
        AppRun.waitFor("the state refreshed", () -> UserManager.getInstance().getUserInfo().getIs_receive_clue() == 0);

        // Both entries open from the same settings screen, one after the other.
        AppRun.click(settings, R.id.rl_custom_service);
        AppRun.next(settings, CustomServiceActivity.class);
        AppRun.click(settings, R.id.rl_recommend);
        AppRun.next(settings, ShareActivity.class);
    }
}
