/*
 * Checks recommending the app and sharing pages by WeChat and by SMS to contacts. WeChat is
 * observed through the static WXAPIFactory.lastReq, which shared() reads and then clears; SMS is
 * observed through StandInServer's sms list, which smsTo counts before a send so that it returns
 * only that send's texts. Screens are reached as a user reaches them: through settings on tab 3,
 * or through car selection to a preview page. Share texts are built from templates the app loads
 * from the server, so the tests wait until UserManager holds them before sharing.
 */
package com.drarono.cheguwen.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.SelectCarActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.RecommendContactActivity;
import com.drarono.cheguwen.ui.orders.OrderCreateTest;
import com.drarono.cheguwen.ui.orders.SelectBrandActivity;
import com.drarono.cheguwen.ui.orders.SelectStyleActivity;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: recommending the app (ShareActivity) and sharing a page (ShareDialogActivity), by WeChat and by SMS to contacts. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void fresh() {
        AppRun.fresh();
        // lastReq is static and outlives a test, so it is cleared here; otherwise a request from
        // an earlier test could satisfy a later assertion.
        WXAPIFactory.lastReq = null;
    }

    /** The request the WeChat stand-in was handed last, cleared for the next one. */
    private static SendMessageToWX.Req shared() {
        // Fails unless the last request was a SendMessageToWX.Req; clearing it afterwards makes
        // each call see only requests made since the previous one.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertNotNull("a request to WeChat", req);
        WXAPIFactory.lastReq = null;
        return req;
    }

    /** Ticks the contacts shown with these names and confirms; the SMS texts the server sent. */
    private static List<String> smsTo(RecommendContactActivity pick, String... names) {
        ListView list = (ListView) pick.findViewById(R.id.lv_contacts);
        // adviserWithContacts adds three contacts, so a count of 3 means the whole list has
        // loaded.
        AppRun.waitFor("the contacts", () -> list.getAdapter().getCount() == 3);
        // The current size marks where this send's messages will begin in the store.
        int before = StandInServer.store().sms().size();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are read from the list's child views, which relies on all three contacts being
            // laid out on screen at once.
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.tv_contact_name)).getText().toString();
            for (String n : names) if (n.equals(name)) AppRun.click(row.findViewById(R.id.checkbox));
        }
        AppRun.click(pick, R.id.tv_yes);
        // The contact screen finishes only after the send succeeds.
        AppRun.waitFor("the SMS sent", pick::isFinishing);
        assertEquals("发送成功", DeviceToast.shownText());
        List<String> texts = new ArrayList<>();
        // Only messages after the marked index are read, each formatted as the phone, a space,
        // then the text.
        for (Map<String, Object> m : StandInServer.store().sms().subList(before, StandInServer.store().sms().size()))
            texts.add(m.get("phone") + " " + m.get("text"));
        return texts;
    }

    private static String adviserWithContacts(String phone) {
        // Looks up the id of an adviser already registered, then gives that adviser three contacts
        // on the server.
        String uid = StandInServer.store().userId(phone);
        StandInServer.store().addContact(uid, "张伟", "15500001001");
        StandInServer.store().addContact(uid, "李娜", "15500001002");
        StandInServer.store().addContact(uid, "王芳", "15500001003");
        return uid;
    }

    @Test
    public void recommendTheAppByWeChatAndBySmsToTwoContacts() {
        NewMainActivity main = AppRun.newAdviser("15500000001");
        String uid = adviserWithContacts("15500000001");
        // Waits until the promotion templates have loaded, since the share text is built from
        // them.
        AppRun.waitFor("the templates", () -> !UserManager.getInstance().getRecommendTem().getPromotion_template().isEmpty());
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        AppRun.click(main, R.id.rl_mine_settings);
        PersonalCommonActivity settings = AppRun.next(main, PersonalCommonActivity.class);
        AppRun.click(settings, R.id.rl_recommend);
        ShareActivity share = AppRun.next(settings, ShareActivity.class);
        assertEquals("推荐", ((TextView) share.findViewById(R.id.tv_title)).getText().toString());
        // The recommend text embeds the user's referral code, read from the store, so the expected
        // text matches this account.
        Object code = StandInServer.store().user(uid).get("referral_code");
        String text = "我在用车顾问卖车赚佣金，注册时填写我的推荐码" + code + "，一起来吧！";

        AppRun.click(share, R.id.share_friend);
        SendMessageToWX.Req req = shared();
        // The friend button sends to a single chat, with the text both as the message object and
        // as its description.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(text, ((WXTextObject) req.message.mediaObject).text);
        assertEquals(text, req.message.description);
        assertFalse(share.findViewById(R.id.share_friend).isEnabled()); // until the tap is let through again
        AppRun.click(share, R.id.share_friendQueue);
        // The timeline button sends to the timeline scene instead.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, shared().scene);

        AppRun.click(share, R.id.share_sms);
        RecommendContactActivity pick = AppRun.next(share, RecommendContactActivity.class);
        ListView list = (ListView) pick.findViewById(R.id.lv_contacts);
        AppRun.waitFor("the contacts", () -> list.getAdapter().getCount() == 3);
        int sent = StandInServer.store().sms().size();
        AppRun.click(pick, R.id.tv_yes); // nobody ticked yet: nothing is sent, the screen stays
        assertFalse(pick.isFinishing());
        assertEquals(sent, StandInServer.store().sms().size());
        // Ticks two of the three contacts; exactly two texts must come back.
        List<String> sms = smsTo(pick, "张伟", "王芳");
        assertEquals(2, sms.size());
        for (String to : new String[] {"15500001001 【车顾问】张伟您好", "15500001003 【车顾问】王芳您好"})
            assertTrue(sms.toString(), sms.stream().anyMatch(t -> t.startsWith(to) && t.endsWith("/Account/Register?ref=" + code)));
    }

    @Test
    public void withNoTemplatesOnTheServerTheRecommendScreenAsksOnceAndSharesNothing() {
        // Templates are removed before the adviser logs in, so they are never loaded.
        StandInServer.store().dropTemplates();
        NewMainActivity main = AppRun.newAdviser("15500000003");
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        AppRun.click(main, R.id.rl_mine_settings);
        PersonalCommonActivity settings = AppRun.next(main, PersonalCommonActivity.class);
        AppRun.click(settings, R.id.rl_recommend);
        ShareActivity share = AppRun.next(settings, ShareActivity.class); // settles: the reply is not asked for again and again
        AppRun.click(share, R.id.share_friend);
        // With no template nothing is handed to WeChat.
        assertNull(WXAPIFactory.lastReq);
    }

    @Test
    public void aCarPreviewAndTheMicroShopAreSharedByWeChatAndSms() {
        // Registers through the login screen; the contacts are added once the account exists.
        AppRun.register(AppRun.toLogin(), "15500000002", "abc123");
        String uid = adviserWithContacts("15500000002");
        StandInServer.store().certify(uid, false);
        NewMainActivity main = (NewMainActivity) AppRun.launch();
        AppRun.waitFor("the templates", () -> !UserManager.getInstance().getRecommendTem().getPromotion_template().isEmpty());
        AppRun.click(main, R.id.lyt_select_car);
        SelectCarActivity car = AppRun.next(main, SelectCarActivity.class);
        AppRun.click(car, R.id.lyt_hui);
        SelectStyleActivity style = OrderCreateTest.series(AppRun.next(car, SelectBrandActivity.class), "奥迪", 0, 1);
        AppRun.click(style, R.id.iv_next);
        WebViewActivity preview = AppRun.next(style, WebViewActivity.class);
        // The preview URL carries the series id and the adviser's user id.
        String url = ServerConfig.apiHost + "/Serial/Preview?serial_id=102&userId=" + uid;
        assertEquals(url, preview.getIntent().getStringExtra("url"));

        AppRun.click(preview, R.id.lyt_share);
        ShareDialogActivity sheet = AppRun.next(preview, ShareDialogActivity.class);
        AppRun.click(sheet, R.id.share_friend);
        SendMessageToWX.Req req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // A car preview is shared as a web page: the link, a description from the template, no
        // title and a non-empty thumbnail.
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("奥迪-奥迪Q5L限时优惠中，点击链接预约看车，到店更有好礼！", req.message.description);
        assertNull(req.message.title);
        assertTrue(req.message.thumbData.length > 0);
        // The share sheet closes after one share, so it is opened again for SMS.
        assertTrue(sheet.isFinishing());
        AppRun.click(preview, R.id.lyt_share);
        sheet = AppRun.next(preview, ShareDialogActivity.class);
        AppRun.click(sheet, R.id.share_sms);
        // One contact ticked gives one text, combining the greeting, the car and the preview link.
        assertEquals("[15500001002 【车顾问】李娜您好，奥迪Q5L限时优惠，预约看车：" + url + "]",
                smsTo(AppRun.next(sheet, RecommendContactActivity.class), "李娜").toString());

        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        AppRun.click(main, R.id.rl_mine_micro_shop);
        WebViewActivity shop = AppRun.next(main, WebViewActivity.class);
        AppRun.click(shop, R.id.lyt_share);
        sheet = AppRun.next(shop, ShareDialogActivity.class);
        // The micro shop's sheet hides SMS while keeping its space, so only WeChat remains.
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.share_sms).getVisibility());
        AppRun.click(sheet, R.id.share_friendQueue);
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(ServerConfig.apiHost + "/Shop/Share?userId=" + uid, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Unlike the car preview, the shop is shared with a title and no description.
        assertEquals("欢迎光临张伟的微店，好车好价等你来选。", req.message.title);
        assertNull(req.message.description);
    }
}
