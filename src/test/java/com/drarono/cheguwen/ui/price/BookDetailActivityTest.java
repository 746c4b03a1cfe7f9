package com.drarono.cheguwen.ui.price;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Book;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.contacts.ContactsAddActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J21: a new-car clue's detail, accepted (saved as a contact) or refused, its schedules created and listed. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The intent the clue list's row of this customer opens. */
    private static Intent row(NewMainActivity main, String customer) {
        // Loads the clue tab through AppointmentFragmentTest.clueTab, then finds the row by
        // customer name.
        AppointmentFragment page = AppointmentFragmentTest.clueTab(main);
        ListView list = page.listView;
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            if (customer.equals(((Book) page.getAdapter().getItem(i)).getClues_userName())) {
                AppRun.pick(list, i);
                // The intent the tap started is returned, not followed; callers open it with
                // open().
                return AppRun.started(main);
            }
        }
        throw new AssertionError(customer + " not listed");
    }

    private static BookDetailActivity open(Intent row) {
        BookDetailActivity detail = AppRun.open(BookDetailActivity.class, row);
        // The progress bar is hidden once the fetch ends, including for a clue that can no longer
        // be shown, as the last open in the second test relies on.
        AppRun.waitFor("the clue", () -> detail.findViewById(R.id.exception_progressbar).getVisibility() == View.GONE);
        return detail;
    }

    private static Object clueStatus(int id) {
        // The status sits inside the nested "clue" map of the stored record.
        return ((Map<?, ?>) StandInServer.store().clue(id).get("clue")).get("clues_status");
    }

    private static void confirmLatestDialog() {
        // Presses the positive button of whatever dialog was shown last.
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void acceptedClueBecomesAContactAndListsTheScheduleCreatedForIt() {
        NewMainActivity main = AppRun.newAdviser("15000000002");
        String userId = StandInServer.store().userId("15000000002");
        BookDetailActivity detail = open(row(main, "王先生"));
        // The phone stays masked on the detail until the clue is accepted.
        assertEquals("联系电话：139****1101", text(detail, R.id.customer_tel));
        assertEquals("购车预算：30-35万", text(detail, R.id.car_info_budget));

        AppRun.click(detail, R.id.sure_order_btn);
        // After acceptance the same screen turns into the customer view, seen by its title.
        AppRun.waitFor("the acceptance shown", () -> "客户详情".equals(text(detail, R.id.tv_title)));
        assertEquals(3, clueStatus(101));
        List<Map<String, Object>> contacts = StandInServer.store().contacts(userId);
        assertEquals(1, contacts.size());
        assertEquals("王先生", contacts.get(0).get("contacts_name"));
        // The contact stores the full number and the id of the clue it came from.
        assertEquals("13900001101", contacts.get(0).get("contacts_phone"));
        assertEquals(101, contacts.get(0).get("clue_id"));
        assertEquals("暂无日程", text(detail, R.id.show_empty));

        // After acceptance, tapping the phone dials the full number.
        AppRun.click(detail, R.id.customer_tel);
        Intent dial = AppRun.started(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900001101", dial.getDataString());

        AppRun.click(detail, R.id.create_schedule_tv);
        CreateScheduleActivity create = AppRun.next(detail, CreateScheduleActivity.class);
        AppRun.type(create, R.id.et_schedule_title, "周六到店试驾A4L");
        AppRun.click(create, R.id.tv_schedule_time);
        // Tapping the time field opens two dialogs in turn, and each is confirmed with its
        // positive button.
        confirmLatestDialog();
        confirmLatestDialog();
        AppRun.click(create, R.id.btn_schedule_save);
        AppRun.waitFor("the schedule saved", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // Hands the result back so the detail reloads its schedule list.
        AppRun.back(detail, create.getIntent(), Activity.RESULT_OK, null);
        ListView schedules = (ListView) detail.findViewById(R.id.schedule_record_list);
        AppRun.waitFor("the schedule listed", () -> schedules.getAdapter() != null && schedules.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, schedules.getVisibility());
        View first = schedules.getAdapter().getView(0, null, schedules);
        assertEquals("周六到店试驾A4L", ((TextView) first.findViewById(R.id.schedule_record_title)).getText().toString());

        AppRun.click(detail, R.id.lyt_header);
        // Leaving through the header also sets RESULT_OK, so the list that opened the detail gets
        // a result to act on.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void landlineClueIsAcceptedThroughTheContactFormAndAClueThatChangedHandsSendsTheListBack() {
        NewMainActivity main = AppRun.newAdviser("15000000003");
        BookDetailActivity landline = open(row(main, "刘女士"));
        AppRun.click(landline, R.id.sure_order_btn);
        // A landline number is not saved as a contact directly; the toast is shown and the contact
        // form opens instead.
        assertEquals("手机号错误", DeviceToast.shownText());
        ContactsAddActivity form = AppRun.next(landline, ContactsAddActivity.class);
        assertEquals("刘女士", text(form, R.id.et_contact_name));
        AppRun.type(form, R.id.et_contact_phone, "15000000013");
        AppRun.click(form, R.id.tv_yes);
        AppRun.waitFor("the contact saved", form::isFinishing);
        // The clue is marked accepted (3) once the form saves, before the form's result reaches
        // the detail.
        assertEquals(Integer.valueOf(3), clueStatus(104));
        // The form's result intent carries the new number, which the detail then shows.
        AppRun.back(landline, form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("联系电话：15000000013", text(landline, R.id.customer_tel));
        assertEquals(View.VISIBLE, landline.findViewById(R.id.create_schedule_ryt).getVisibility());

        // the same clue open twice: refused on one screen, the other is told it changed hands and sends the list back
        Intent wang = row(main, "王先生");
        // Two screens of the same clue, both loaded before either acts.
        BookDetailActivity first = open(wang), second = open(wang);
        AppRun.click(second, R.id.refuse_order_btn);
        AppRun.waitFor("the refusal", second::isFinishing);
        // The first screen still shows the clue; its refusal is answered with the clue having
        // changed, and it closes with RESULT_OK so the list reloads.
        AppRun.click(first, R.id.refuse_order_btn);
        AppRun.waitFor("the refusal answered", first::isFinishing);
        assertEquals("该线索已变更", DeviceToast.shownText());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        BookDetailActivity gone = open(wang);
        // Opened again, the refused clue no longer shows its title.
        assertEquals(View.GONE, gone.findViewById(R.id.title).getVisibility());
        // The back key also finishes with RESULT_OK, so the list reloads even when the clue can't
        // be shown.
        gone.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(gone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gone).getResultCode());
    }

    @Test
    public void aClueWithoutAPhoneIsShownAndAnAcceptanceTheServerRefusesOffersAcceptAgain() {
        NewMainActivity main = AppRun.newAdviser("15000000004");
        Intent chen = row(main, "陈先生");
        // Changed after the row's intent was taken, so the detail must read the clue from the
        // server when it opens, not from the intent.
        StandInServer.store().setClue(103, "clues_phone", null);
        assertEquals("联系电话：暂无", text(open(chen), R.id.customer_tel));

        // the clue handed to another adviser while it is open: accepting fails
        BookDetailActivity zhao = open(row(main, "赵女士"));
        // The clue goes to another adviser id while this screen is open.
        StandInServer.store().handClue(102, "100999");
        AppRun.click(zhao, R.id.sure_order_btn);
        // Lets the acceptance request be answered before the toast and layout are checked.
        AppRun.settle();
        assertEquals("该线索已变更", DeviceToast.shownText());
        // The accept and refuse buttons stay shown so the adviser can try again; the schedule row
        // appears only after an accepted clue.
        assertEquals(View.VISIBLE, zhao.findViewById(R.id.lyt_sure_order_bottom).getVisibility());
        assertEquals(View.GONE, zhao.findViewById(R.id.create_schedule_ryt).getVisibility());
    }
}
