package com.drarono.cheguwen.ui.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Book;
import com.drarono.cheguwen.stubserver.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The clue tab of the main screen and J20, its new-car clue list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The main screen's clue tab, opened; its new-car page once it has loaded. */
    static AppointmentFragment clueTab(NewMainActivity main) {
        // Tab 2 is switched through NewMainActivity's static tab host; idle() lets the switch run
        // before the fragment is looked up by tag.
        NewMainActivity.getTabHost().setCurrentTab(2);
        AppRun.idle();
        final Fragment tab = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_clue));
        assertTrue(tab instanceof ClueTabFragment);
        // The clue tab holds two child pages; the wait lasts until both are attached, and the
        // first is taken as the new-car page.
        AppRun.waitFor("the new-car clue page", () -> tab.getChildFragmentManager().getFragments().size() == 2);
        final AppointmentFragment page = (AppointmentFragment) tab.getChildFragmentManager().getFragments().get(0);
        // refreshing is read straight from the page and is false once the clue list has loaded.
        AppRun.waitFor("the clue list", () -> !page.refreshing);
        return page;
    }

    /** The customer names the list shows. */
    static String rows(AppointmentFragment page) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            names.append(((Book) page.getAdapter().getItem(i)).getClues_userName()).append(' ');
        }
        // Names are joined by spaces, so an empty list gives "".
        return names.toString().trim();
    }

    @Test
    public void clueTabListsNewCarCluesAndReloadsWhenARefusedClueComesBack() {
        NewMainActivity main = AppRun.newAdviser("15000000001");
        String userId = StandInServer.store().userId("15000000001");
        // With receiving off, the first load assigns no clues, so the list starts empty.
        StandInServer.store().receiveClues(userId, false);
        AppointmentFragment page = clueTab(main);
        assertEquals("", rows(page));
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        assertEquals("暂无预约", page.emptyView.getText().toString());

        // receiving on: pulling the list down hands the adviser the waiting clues
        StandInServer.store().receiveClues(userId, true);
        // Clue 103 loses its phone so its row shows the 暂无 text checked below.
        StandInServer.store().dropCluePhone(103);
        // Called directly, as the pull-down would call it, to fetch clues now that receiving is
        // on.
        page.onRefresh();
        AppRun.waitFor("the clues", () -> page.getAdapter().getCount() > 0);
        assertEquals("刘女士 陈先生 赵女士 王先生", rows(page));
        assertEquals(View.GONE, page.emptyView.getVisibility());
        // Loading the list assigned the clue to this adviser on the server.
        assertEquals(userId, StandInServer.store().clue(101).get("owner"));
        View noPhone = page.getAdapter().getView(1, null, page.listView);
        assertEquals("暂无", ((TextView) noPhone.findViewById(R.id.clue_phone)).getText().toString());

        ListView list = page.listView;
        AppRun.pick(list, 2);
        // Peeked rather than taken, so AppRun.next can still open the detail; request code 1 is
        // the request the refusal's result must answer.
        ShadowActivity.IntentForResult opened = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        BookDetailActivity detail = AppRun.next(main, BookDetailActivity.class);
        AppRun.waitFor("the clue", () -> detail.findViewById(R.id.title).getVisibility() == View.VISIBLE);
        assertEquals("联系电话：139****1102", ((TextView) detail.findViewById(R.id.customer_tel)).getText().toString());

        AppRun.click(detail, R.id.refuse_order_btn);
        AppRun.waitFor("the refusal", detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Hands the result back with the intent of request 1, which makes the page reload its
        // list.
        AppRun.back(main, opened.intent, Activity.RESULT_OK, null);
        AppRun.waitFor("the list again", () -> !page.refreshing);
        // The refused clue, the third row before, leaves the list, and on the server it has no
        // owner.
        assertEquals("刘女士 陈先生 王先生", rows(page));
        assertEquals("", StandInServer.store().clue(102).get("owner"));
    }
}
