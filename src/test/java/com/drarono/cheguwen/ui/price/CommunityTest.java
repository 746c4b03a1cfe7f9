/*
 * Drives the Q&A community end to end under Robolectric against StandInServer's store, and checks
 * what the screens show against what the store holds. The static helpers chain together: community
 * opens the screen from the home tab's entry, page turns the tab pager and waits for that tab's
 * list, question1 opens question 1's detail from the full list, replyBox opens the reply popup,
 * and answers reads the stored answers back. Loading is asynchronous, so every helper follows an
 * action with AppRun.idle or AppRun.waitFor before returning; asserting earlier would read an
 * adapter that is still empty or stale.
 */
package com.drarono.cheguwen.ui.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.TopicList;
import com.drarono.cheguwen.bean.TopicReply;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.orders.CitySelectActivity;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

/** The Q&A community (J27-J29), reached from the home tab's entry, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Before
    public void fresh() {
        // Runs before every test; each test then creates its own adviser with a different phone
        // number, so no two tests share an account.
        AppRun.fresh();
    }

    /** The community screen as the home tab's entry opens it. */
    static ActivityController<CommonActivity> community(NewMainActivity main) {
        AppRun.click(main, R.id.lyt_ask);
        // The Intent main just started builds the real CommonActivity, so the screen gets the same
        // extras the entry passes; setup takes it through create, start and resume.
        ActivityController<CommonActivity> c = Robolectric.buildActivity(CommonActivity.class, AppRun.started(main)).setup();
        // Lets the list request the screen posts on start finish before the caller asserts.
        AppRun.idle();
        return c;
    }

    /** Page n of the community's tabs, shown, once its list has loaded. */
    static ClueFragment page(CommonActivity ask, int n) {
        ((ViewPager) ask.findViewById(R.id.lyl_viewpager)).setCurrentItem(n);
        // Setting the current item only queues the page change; idle lets the target fragment
        // become the visible one.
        AppRun.idle();
        // The tab pages are child fragments of the fragment in fragment_container, not of the
        // activity.
        Fragment tabs = ask.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ClueFragment page = null;
        // The pager marks only the current page with a true user-visible hint, so this finds the
        // tab just selected.
        for (Fragment f : tabs.getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint()) page = (ClueFragment) f;
        // A final copy, because the lambda below can only capture an effectively final variable.
        final ClueFragment shown = page;
        // Waits until the page stops refreshing, so the adapter holds the list loaded for the
        // current tab and city.
        AppRun.waitFor("the questions", () -> !shown.refreshing);
        return shown;
    }

    /** The ask ids a page lists. */
    static String asks(ClueFragment page) {
        // Ids are joined in adapter order with one space between them; for items with ids 4, 3, 2,
        // 1 the result is "4 3 2 1", and an empty list gives "".
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < page.getAdapter().getCount(); i++)
            ids.append(((TopicList) page.getAdapter().getItem(i)).getAsk_id()).append(' ');
        return ids.toString().trim();
    }

    /** Picks a province's first city on the city screen the community opens; the community comes back to the front. */
    static void pickCity(ActivityController<CommonActivity> c, String province) {
        CommonActivity ask = c.get();
        // Tapping the city label makes the community start the city screen; that Intent is kept so
        // the result can be returned to it.
        AppRun.click(ask, R.id.lyt_activity_city);
        Intent request = AppRun.started(ask);
        CitySelectActivity select = AppRun.open(CitySelectActivity.class, request);
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.city_ex_list);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        int g = 0;
        while (!((DBLocation) groups.getGroup(g)).getName().equals(province)) g++;
        list.expandGroup(g);
        // The packed position of child 0 in group g becomes a flat list position that counts the
        // expanded group's header row, so the pick lands on the province's first city rather than
        // on a header.
        AppRun.pick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)));
        // Picking a city finishes the city screen with its result already set.
        assertTrue(select.isFinishing());
        // Pausing, delivering the result and resuming reproduces the order in which a returning
        // screen is brought back, so the community handles the chosen city as it would on a
        // device.
        c.pause();
        AppRun.back(ask, request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        c.resume();
        AppRun.idle();
    }

    @Test
    public void questionsAreListedByCategoryAndByTheCityPickedWhichIsKept() {
        // A newly registered adviser, who has picked no city yet.
        NewMainActivity main = AppRun.newAdviser("15100000001");
        ActivityController<CommonActivity> c = community(main);
        CommonActivity ask = c.get();
        TextView city = (TextView) ask.findViewById(R.id.tv_activity_city_name);
        // Before any pick the label shows the nationwide default.
        assertEquals("全国", city.getText().toString());
        // Tab 0 lists every question with the highest id first; tabs 1 and 2 each hold a disjoint
        // half of them.
        assertEquals("4 3 2 1", asks(page(ask, 0)));
        assertEquals("2 1", asks(page(ask, 1)));
        assertEquals("4 3", asks(page(ask, 2)));

        // Picking a city filters every tab: tab 2 keeps only 3 from "4 3", and tab 0 narrows to "3
        // 1".
        pickCity(c, "北京");
        assertEquals("北京", city.getText().toString());
        assertEquals("3", asks(page(ask, 2)));
        assertEquals("3 1", asks(page(ask, 0)));
        // Another city replaces the filter rather than adding to it.
        pickCity(c, "上海");
        assertEquals("4 2", asks(page(ask, 0)));

        // the city is kept: the community opened again lists that city's questions
        CommonActivity again = community(main).get();
        assertEquals("上海", ((TextView) again.findViewById(R.id.tv_activity_city_name)).getText().toString());
        // The reopened screen applies the kept city to tab 1 as well: "2 1" narrowed to that
        // city's "4 2" leaves only 2.
        assertEquals("2", asks(page(again, 1)));
    }

    /** Question 1's detail, opened from the community's list. */
    static ClueDetailFragment question1(NewMainActivity main) {
        CommonActivity ask = community(main).get();
        ClueFragment all = page(ask, 0);
        AppRun.pick(all.listView, 3); // "4 3 2 1"
        // The row tap starts ClueDetailActivity, and AppRun.next opens it from the Intent the
        // community started.
        ClueDetailActivity detail = AppRun.next(ask, ClueDetailActivity.class);
        ClueDetailFragment q = (ClueDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waits for the first load; a count above zero means the question and its answers are in
        // the adapter.
        AppRun.waitFor("the question", () -> !q.refreshing && q.getAdapter().getCount() > 0);
        return q;
    }

    /**
     * Tapping the reply bar shows a popup; the application shadow's latest popup is returned, so
     * this must be called right after each open.
     */
    static PopupWindow replyBox(Activity screen) {
        AppRun.click(screen, R.id.lyt_reply);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> answers(int askId) {
        return (List<Map<String, Object>>) StandInServer.store().question(askId).get("answer_list");
    }

    @Test
    public void aQuestionIsFollowedAndAnsweredInWordsThenWithAnEmojiAndAPicture() throws Exception {
        NewMainActivity main = AppRun.newAdviser("15100000002");
        ClueDetailFragment q = question1(main);
        Activity detail = q.getActivity();
        TextView follow = (TextView) detail.findViewById(R.id.tv_attentain);
        // A question the adviser has not followed yet shows the follow label.
        assertEquals("关注", follow.getText().toString());
        assertEquals("奥迪A4L和宝马3系怎么选？", ((TextView) detail.findViewById(R.id.tv_topic_title)).getText().toString());
        // Question 1 starts with two answers; the header row does not count in the adapter.
        assertEquals(2, q.getAdapter().getCount());
        AppRun.click(detail, R.id.lyt_attentain);
        // The label flips only after the server has answered the follow request.
        AppRun.waitFor("followed", () -> follow.getText().toString().equals("取消关注"));

        PopupWindow box = replyBox(detail);
        View v = box.getContentView();
        EditText text = (EditText) v.findViewById(R.id.emoji_EditText);
        // too short: the screen sends nothing
        AppRun.type(text, "好的");
        AppRun.click(v.findViewById(R.id.reply_send));
        // The popup stays open because nothing was sent.
        assertTrue(box.isShowing());
        // an answer in words alone
        AppRun.type(text, "经常跑高速推荐3系");
        AppRun.click(v.findViewById(R.id.reply_send));
        // A third adapter row means the new answer was stored and the list reloaded.
        AppRun.waitFor("the answer shown", () -> !q.refreshing && q.getAdapter().getCount() == 3);
        // An answer sent without a picture is stored with an empty answer_img.
        assertEquals("", answers(1).get(2).get("answer_img"));

        // one with an emoji and a picture from the gallery
        v = replyBox(detail).getContentView();
        text = (EditText) v.findViewById(R.id.emoji_EditText);
        AppRun.type(text, "两款都值得试驾看看");
        text.setSelection(text.length()); // the cursor where typing left it
        // Opens the emoji panel; its pager's first child is the first page of emoji as a grid.
        AppRun.click(v.findViewById(R.id.tv_emoji));
        ViewGroup pager = (ViewGroup) v.findViewById(R.id.emoji_panel_vp);
        GridView grid = (GridView) pager.getChildAt(0);
        // The emoji's text is read before picking, so the assertions can compare it with what is
        // inserted.
        String emoji = ((Emojicon) grid.getItemAtPosition(0)).getEmoji();
        AppRun.pick(grid, 0);
        // Because the cursor sits at the end, the emoji lands after the typed words.
        assertTrue(text.getText().toString().endsWith(emoji));

        // The camera button opens a chooser dialog rather than the camera directly.
        AppRun.click(v.findViewById(R.id.reply_camera));
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals("拍照 从相册选择 取消", ((TextView) chooser.findViewById(R.id.btn_camera)).getText() + " "
                + ((TextView) chooser.findViewById(R.id.btn_photo)).getText() + " " + ((TextView) chooser.findViewById(R.id.btn_cancel)).getText());
        // Choosing the gallery starts a GET_CONTENT request, checked below.
        AppRun.click(chooser.findViewById(R.id.btn_photo));
        Intent pick = AppRun.started(detail);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 64 by 48 PNG is written to the cache, so the screen has a readable image behind
        // the returned Uri.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Returns the file's Uri as a successful pick, which fills the reply's preview image.
        AppRun.back(detail, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_reply_img).getVisibility());
        AppRun.click(v.findViewById(R.id.reply_send));
        // A fourth row means the answer with its picture was saved.
        AppRun.waitFor("the answer shown", () -> !q.refreshing && q.getAdapter().getCount() == 4);

        Map<String, Object> mine = answers(1).get(3);
        assertEquals("两款都值得试驾看看" + emoji, mine.get("full_content"));
        String img = (String) mine.get("answer_img");
        // The stored answer_img is a URL whose last path segment names the uploaded file in the
        // store; non-empty bytes show the upload arrived.
        assertTrue(img, StandInServer.store().file(img.substring(img.lastIndexOf('/') + 1)).length > 0);
        // the question again: followed, and the answer listed with its picture
        ClueDetailFragment again = question1(main);
        assertEquals("取消关注", ((TextView) again.getActivity().findViewById(R.id.tv_attentain)).getText().toString());
        ListView list = again.listView;
        // A row built with no view to recycle shows how position 3, the answer just sent, is
        // rendered.
        View row = again.getAdapter().getView(3, null, list);
        assertEquals("两款都值得试驾看看" + emoji, ((TextView) row.findViewById(R.id.tv_topic_content)).getText().toString());
        // The picture area holds exactly one child for the single uploaded image.
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.reply_mul_pic)).getChildCount());
        // followed once more it is unfollowed
        TextView followAgain = (TextView) again.getActivity().findViewById(R.id.tv_attentain);
        AppRun.click(again.getActivity(), R.id.lyt_attentain);
        // Tapping the button on a followed question unfollows it, and the label returns to the
        // follow text.
        AppRun.waitFor("unfollowed", () -> followAgain.getText().toString().equals("关注"));
    }

    @Test
    public void aReplyIsAddedToAnAnswer() {
        NewMainActivity main = AppRun.newAdviser("15100000003");
        ClueDetailFragment q = question1(main);
        AppRun.pick(q.listView, 1); // the first answer, under the question's header
        AnswerDetailActivity answer = AppRun.next(q.getActivity(), AnswerDetailActivity.class);
        // The first answer starts with one reply.
        AppRun.waitFor("the replies", () -> answer.getAdapter().getCount() == 1);
        assertEquals("A4L空间更大更舒适，3系操控更好，看你更看重哪方面。",
                ((TextView) answer.findViewById(R.id.tv_topic_content)).getText().toString());

        // tapping a reply answers its writer
        ListView list = (ListView) answer.findViewById(R.id.loadmore_lv);
        // Position 1 is the first reply under the answer's header; tapping it opens the reply
        // popup aimed at that reply's writer.
        AppRun.pick(list, 1);
        View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        EditText text = (EditText) box.findViewById(R.id.emoji_EditText);
        // The box is prefilled with an @ mention of the writer and a trailing space.
        assertEquals("@车友小李 ", text.getText().toString());
        // Appending keeps the mention in front, so the stored reply starts with it.
        text.append("试驾后记得说说感受");
        AppRun.click(box.findViewById(R.id.reply_send));
        AppRun.waitFor("the reply shown", () -> answer.getAdapter().getCount() == 2);
        TopicReply mine = (TopicReply) answer.getAdapter().getItem(1);
        assertEquals("@车友小李 试驾后记得说说感受", mine.getReply_full_content());
        // The server's first answer now holds two replies.
        assertEquals(2, ((List<?>) answers(1).get(0).get("reply_list")).size());
    }

    @Test
    public void answersThatFailedToLoadComeOnTheNextFlingAndATurnedScreenShowsTheQuestionOnce() {
        NewMainActivity main = AppRun.newAdviser("15100000004");
        StandInServer.store().copyAnswer(1, 20); // 22 answers: two pages
        ClueDetailFragment q = question1(main);
        // The first page brings 20 of the 22 answers.
        assertEquals(20, q.getAdapter().getCount());
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = net.getActiveNetworkInfo();
        // Removing the active network makes the load-more triggered by the next fling fail.
        shadowOf(net).setActiveNetworkInfo(null);
        AppRun.flingToEnd(q.listView);
        // With the network restored, a second fling has to load the page the failed one missed.
        shadowOf(net).setActiveNetworkInfo(connected);
        AppRun.flingToEnd(q.listView);
        AppRun.settle();
        // Both pages are in the adapter, with the missing two added once and not twice.
        assertEquals(22, q.getAdapter().getCount());

        // A second detail screen built from the same Intent, then recreated as a turned screen
        // would be.
        ActivityController<ClueDetailActivity> turned = Robolectric.buildActivity(ClueDetailActivity.class, q.getActivity().getIntent()).setup();
        turned.recreate();
        AppRun.settle();
        // A single child in the container means the question fragment was not added again after
        // recreation.
        assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.container)).getChildCount());
    }
}
