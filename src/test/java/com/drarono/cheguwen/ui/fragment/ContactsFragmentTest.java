/*
 * Drives the contacts list of the mine tab and the customer picker that shares its list. Contacts
 * are added through ContactsAddActivity, imported from a test phone-book provider, edited, dialed
 * and reloaded, and StandInServer is checked for what was stored. List screens are built with an
 * ActivityController, so a test can pause the list while a form is on top and resume it after
 * saving. listed and rows turn the adapter's items into one string that is compared with the
 * expected rows. PhoneBook is registered under the contacts authority so that the app's phone-book
 * queries reach it.
 */
package com.drarono.cheguwen.ui.fragment;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.contacts.ContactSelectActivty;
import com.drarono.cheguwen.ui.contacts.ContactsAddActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J37 contacts from the mine tab: added by hand, imported from the phone book, edited, called; listed after reload.
 * The same list picks an order's customer (ContactSelectActivty, as the order screens open it).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void twoAddedByHandOneEditedListedByLetterAfterReloadAndCalledFromARow() {
        NewMainActivity main = AppRun.newAdviser("15300000001");
        String user = StandInServer.store().userId("15300000001");
        // An empty string expects an empty list.
        ActivityController<PersonalCommonActivity> screen = contacts(main, "");

        // The popup's camera item opens an empty form for entering a contact by hand.
        ContactsAddActivity add = add(screen, R.id.item_popupwindows_camera);
        AppRun.type(add, R.id.et_contact_name, "张三");
        AppRun.type(add, R.id.et_contact_phone, "2530000111");
        AppRun.click(add, R.id.tv_yes);
        // A number not shaped like a mobile number is refused on the form: it stays open and
        // nothing reaches the server.
        assertEquals("手机号错误", DeviceToast.shownText());
        assertFalse(add.isFinishing());
        assertTrue(StandInServer.store().contacts(user).isEmpty());
        AppRun.type(add, R.id.et_contact_phone, "15300001111");
        save(screen, add, "张三 15300001111");
        add = add(screen, R.id.item_popupwindows_camera);
        AppRun.type(add, R.id.et_contact_name, "李四");
        AppRun.type(add, R.id.et_contact_phone, "15300002222");
        // Rows are ordered by the name's initial letter, so the second contact is listed first.
        save(screen, add, "李四 15300002222, 张三 15300001111");

        // the letter bar holds the two letters; touching the lower one shows it
        View bar = AppRun.shown(screen.get().findViewById(R.id.sidrbar));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A touch three quarters of the way down the bar lands on the lower of its two letters,
        // which the dialog TextView then shows.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.75f, 0));
        assertEquals("Z", ((TextView) screen.get().findViewById(R.id.dialog)).getText().toString());

        // a row opens the form to edit; its phone number dials
        ListView list = (ListView) screen.get().findViewById(R.id.lv_contacts);
        // Row 1 is the contact under Z. Picking it opens the form in edit mode, with the list
        // paused behind it as add() does.
        AppRun.pick(list, 1);
        ContactsAddActivity edit = AppRun.next(screen.get(), ContactsAddActivity.class);
        screen.pause();
        assertEquals("编辑联系人 张三", text(edit, R.id.tv_title) + " " + text(edit, R.id.et_contact_name));
        AppRun.type(edit, R.id.et_contact_name, "张小三");
        save(screen, edit, "李四 15300002222, 张小三 15300001111");
        // Tapping the phone of row 0 starts an ACTION_DIAL intent for that number.
        AppRun.click(list.getChildAt(0).findViewById(R.id.tv_contact_phone));
        Intent dial = AppRun.started(screen.get());
        assertEquals(Intent.ACTION_DIAL + " tel:15300002222", dial.getAction() + " " + dial.getData());

        // The first screen is destroyed and contacts is opened again, so the rows shown must come
        // from the server.
        screen.pause().stop().destroy();
        contacts(main, "李四 15300002222, 张小三 15300001111");
        assertEquals(2, StandInServer.store().contacts(user).size());
    }

    @Test
    public void twoImportedFromThePhoneBookAndOneAlreadyListedRefused() {
        // setupContentProvider registers PhoneBook under ContactsContract.AUTHORITY, so the app's
        // contact queries read this list.
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        book.people.add(new String[] {"赵六", "153 0000 6666"});
        // A landline number. It does not appear in the import list below, which offers only the
        // two mobile entries.
        book.people.add(new String[] {"前台", "010-65529988"});
        book.people.add(new String[] {"王五", "15300005555"});
        NewMainActivity main = AppRun.newAdviser("15300000002");
        ActivityController<PersonalCommonActivity> screen = contacts(main, "");

        ContactsAddActivity pick = add(screen, R.id.item_popupwindows_Photo);
        // Four rows: a letter header and a contact for each importable entry, so the contacts sit
        // at rows 1 and 3.
        ListView phoneBook = phoneBook(pick, 4);
        assertEquals("W 王五 Z 赵六", rows(phoneBook));
        AppRun.pick(phoneBook, 1);
        AppRun.pick(phoneBook, 3);
        // The number entered with spaces is saved and listed without them.
        save(screen, pick, "王五 15300005555, 赵六 15300006666");

        pick = add(screen, R.id.item_popupwindows_Photo);
        // Picking the already saved contact again is refused on save with a duplicate toast, and
        // the form stays open.
        AppRun.pick(phoneBook(pick, 4), 3);
        AppRun.click(pick, R.id.tv_yes);
        assertEquals("手机号已存在", DeviceToast.shownText());
        assertFalse(pick.isFinishing());
    }

    @Test
    public void thePickerReturnsANamedCustomerAndOpensTheFormForANamelessOne() {
        NewMainActivity main = AppRun.newAdviser("15300000003");
        String user = StandInServer.store().userId("15300000003");
        StandInServer.store().addContact(user, "孙悦", "15300007777");
        // A contact with an empty name is listed as a blank name, a space and the phone. That is
        // why the expected rows hold two spaces after the comma.
        StandInServer.store().addContact(user, "", "15300008888");
        ActivityController<ContactSelectActivty> screen = Robolectric.buildActivity(ContactSelectActivty.class,
                ContactSelectActivty.createIntent(main, "1")).setup();
        listed(screen, "孙悦 15300007777,  15300008888");
        assertEquals("选择客户", text(screen.get(), R.id.tv_title));

        ListView list = (ListView) screen.get().findViewById(R.id.lv_contacts);
        // Picking a nameless customer opens the form to name it instead of returning it. After
        // saving, the picker stays open.
        AppRun.pick(list, 1);
        ContactsAddActivity edit = AppRun.next(screen.get(), ContactsAddActivity.class);
        screen.pause();
        assertEquals("15300008888", text(edit, R.id.et_contact_phone));
        AppRun.type(edit, R.id.et_contact_name, "周杰");
        save(screen, edit, "孙悦 15300007777, 周杰 15300008888");
        assertFalse(screen.get().isFinishing());

        // Picking the row again, now that it has a name, finishes the picker with RESULT_OK and a
        // SortContact in the user extra.
        AppRun.pick(list, 1);
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        SortContact picked = (SortContact) shadowOf(screen.get()).getResultIntent().getSerializableExtra("user");
        assertEquals("周杰 15300008888", picked.getName() + " " + picked.getPhone());
    }

    /** Mine tab -> contacts, once the list shows the given rows. */
    static ActivityController<PersonalCommonActivity> contacts(NewMainActivity main, String rows) {
        // Tab 3 is the mine tab. The intent its contacts row starts is built into a controller by
        // hand, so the test owns the list's lifecycle.
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        AppRun.click(main, R.id.rl_mine_contact);
        ActivityController<PersonalCommonActivity> screen = Robolectric.buildActivity(PersonalCommonActivity.class,
                AppRun.started(main)).setup();
        listed(screen, rows);
        return screen;
    }

    /** "Add" and one of its popup's choices: the add screen, the list screen paused behind it. */
    static ContactsAddActivity add(ActivityController<? extends Activity> screen, int choice) {
        AppRun.click(screen.get(), R.id.lyt_add);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AppRun.click(popup.getContentView().findViewById(choice));
        ContactsAddActivity add = AppRun.next(screen.get(), ContactsAddActivity.class);
        // The list is paused while the form covers it, as it would be on a device; save resumes
        // it.
        screen.pause();
        return add;
    }

    /** Saves, and back on the list once it shows the given rows. */
    static void save(ActivityController<? extends Activity> screen, ContactsAddActivity add, String rows) {
        AppRun.click(add, R.id.tv_yes);
        AppRun.waitFor("the contact saved", add::isFinishing);
        // The list is resumed only after the form has finished, so what it shows next can include
        // the saved contact.
        screen.resume();
        listed(screen, rows);
    }

    static void listed(ActivityController<? extends Activity> screen, String rows) {
        ListView list = (ListView) screen.get().findViewById(R.id.lv_contacts);
        // Waits both for the expected rows and for the refresh spinner to stop, so a refresh still
        // running cannot replace the rows after the check passes.
        AppRun.waitFor("the contacts " + rows, () -> rows(list).equals(rows)
                && !((android.support.v4.widget.SwipeRefreshLayout) screen.get().findViewById(R.id.swipeLayout)).isRefreshing());
    }

    static ListView phoneBook(ContactsAddActivity pick, int rows) {
        ListView list = (ListView) pick.findViewById(R.id.lv_contacts);
        // Waits until the adapter holds exactly the expected number of rows, headers included.
        AppRun.waitFor("the phone book", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // A null adapter gives an empty string. A SortContact reads as its name plus phone, or as
        // only the name in the sticky-header phone-book list. Any other item is a header, and its
        // tv_title is read from a freshly built view.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            rows.add(row instanceof SortContact ? ((SortContact) row).getName() + (list instanceof
                    com.drarono.cheguwen.view.stickyheaderlist.StickyHeadersListView ? "" : " " + ((SortContact) row).getPhone())
                    : ((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        }
        // Sticky-header lists join their rows with a space, giving letters and names in turn.
        // Other lists join with a comma and a space.
        return String.join(list instanceof com.drarono.cheguwen.view.stickyheaderlist.StickyHeadersListView ? " " : ", ", rows);
    }

    /** The host's phone book: its contacts provider, answering ContactReader's two queries as a device's does. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry is {name, number}, and an entry's contact id is its index plus one.
         */
        final List<String[]> people = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the caller's projection. Adding a value by column name fills only
            // columns that the projection holds.
            MatrixCursor cursor = new MatrixCursor(projection);
            // One path segment is the contacts list, answered with one _id row per person. Three
            // segments are contacts/<id>/data.
            List<String> path = uri.getPathSegments(); // contacts, or contacts/<id>/data
            for (int i = 0; path.size() == 1 && i < people.size(); i++) {
                cursor.newRow().add("_id", i + 1);
            }
            if (path.size() == 3) {
                // The id segment is turned back into a list index, so an id outside 1 to size
                // throws.
                String[] person = people.get(Integer.parseInt(path.get(1)) - 1);
                // The name goes into the NUMBER column, which is the same generic data column that
                // StructuredName uses for the display name.
                cursor.newRow().add(Phone.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).add(Phone.NUMBER, person[0]);
                // Each person therefore gives two data rows, name first and then a phone marked
                // TYPE_MOBILE.
                cursor.newRow().add(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE).add(Phone.NUMBER, person[1]).add(Phone.TYPE, Phone.TYPE_MOBILE);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query returns data; the other operations return null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
