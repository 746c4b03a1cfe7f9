/*
 * Tests that the main screen, reached by auto-login, starts ScheduleActivity when the adviser has
 * a schedule today. OK switches the tab host to the clue tab. A second launch the same day starts
 * nothing. Once the stored time_schedule value is pushed more than a day back, the reminder opens
 * again.
 */
package com.drarono.cheguwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.fragment.ScheduleActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the main screen, started with auto-login, reminds the adviser of today's schedules once a day. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleReminderTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void mainScreenShowsTodaysSchedulesOnceADayAndOkOpensTheClueTab() throws Exception {
        AppRun.newAdviser("15000000004");
        // The schedule is dated with the current local date, so it always falls on the day the
        // test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        StandInServer.store().addSchedule(StandInServer.store().userId("15000000004"), today + " 10:00", "回访王先生");

        NewMainActivity main = (NewMainActivity) AppRun.launch();
        ScheduleActivity reminder = AppRun.next(main, ScheduleActivity.class);
        assertEquals("您今天有1条日程待处理", ((TextView) reminder.findViewById(R.id.tv_schedule_content)).getText().toString());
        AppRun.click(reminder, R.id.btn_schedule_ok);
        assertEquals(main.getString(R.string.tab_clue), NewMainActivity.getTabHost().getCurrentTabTag());

        // started again the same day: no reminder
        main = (NewMainActivity) AppRun.launch();
        // Ten passes of 100 ms of looper time plus a 30 ms sleep give the screen time to start a
        // reminder if it were going to.
        for (int i = 0; i < 10; i++) {
            AppRun.idle();
            Thread.sleep(30);
        }
        assertNull(shadowOf(main).peekNextStartedActivity());

        // a day later it shows again
        App.getDataManager().put("time_schedule", "" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
        AppRun.next(AppRun.launch(), ScheduleActivity.class);
    }
}
