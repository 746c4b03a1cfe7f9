/*
 * Checks the used-car page of the clue tab for two advisers. A certified adviser gets a list whose
 * rows show the customer, a masked phone and the status. Tapping a row starts the reserve detail
 * screen for a result, carrying the row's clue bean. An adviser without used-car certification
 * gets the permission hint in place of the list, and the list container is hidden.
 */
package com.drarono.cheguwen.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.usedcar.UsedCarReserveDetailActivity;
import com.drarono.cheguwen.ui.usedcar.UsedCarRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J22: the used-car page of the clue tab. */
@RunWith(RobolectricTestRunner.class)
public class TaoCheClueFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void certifiedAdviserGetsTheUsedCarCluesAndARowOpensItsDetailForRequest4() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000001");
        ListView clues = UsedCarRun.usedCarClues(main);
        // Waits for more than two rows before reading row 1, so the load has finished and the row
        // exists.
        AppRun.waitFor("the used-car clues", () -> clues.getAdapter().getCount() > 2);
        // getView with a null convertView builds a new row from the adapter, so the row is checked
        // without needing it on screen.
        View row = clues.getAdapter().getView(1, null, clues);
        assertEquals("张先生", ((TextView) row.findViewById(R.id.clue_customer)).getText().toString());
        assertEquals("138****1201", ((TextView) row.findViewById(R.id.clue_phone)).getText().toString());
        assertEquals("未接单", ((TextView) row.findViewById(R.id.tv_clue_status)).getText().toString());

        AppRun.pick(clues, 1);
        // The detail screen is started for a result with request code 4, and the bean in
        // client_bean is the one for row 1, clue 201.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, opened.requestCode);
        assertEquals(UsedCarReserveDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(201, ((UsedCarClientBean) opened.intent.getSerializableExtra("client_bean")).getClues_id());
    }

    @Test
    public void anAdviserWithoutUsedCarCertificationSeesTheHintInsteadOfAList() {
        NewMainActivity main = AppRun.newAdviser("13900000002");
        ListView clues = UsedCarRun.usedCarClues(main);
        // The hint is found two parents above the list, outside the container that gets hidden.
        TextView hint = (TextView) ((View) clues.getParent().getParent()).findViewById(R.id.tv_list_empty);
        assertEquals(main.getString(R.string.no_used_car_permission), hint.getText().toString());
        assertEquals(View.GONE, ((View) clues.getParent()).getVisibility());
        // Runs pending main-looper work before checking the stored clue, as the assertion message
        // says: no list was asked for, and clue 201's owner is still empty.
        AppRun.idle();
        assertEquals("no list asked for", "", StandInServer.store().clue(201).get("owner"));
    }
}
