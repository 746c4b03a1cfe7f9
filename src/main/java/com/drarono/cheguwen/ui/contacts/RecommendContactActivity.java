/*
 * Shows the user's contacts in a letter-indexed list so some can be checked and sent a
 * recommendation SMS. On start it reads the series id and source type from the intent, then wires
 * the list, side bar and pull-to-refresh. It then loads contacts: the server's contact entries,
 * requested with the server time saved by the previous load, are merged into the list cached under
 * the Hawk key "contacts". The result is cached again, copied with section letters, sorted and
 * handed to the adapter and side bar. Confirming joins the ids of the checked contacts and posts
 * them with an SMS type chosen by the source type, then closes the screen.
 */
package com.drarono.cheguwen.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.SortContactAdapter;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.ContactListBean;
import com.drarono.cheguwen.bean.ContactUpdateBean;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.utils.sort.PhoneComparator;
import com.drarono.cheguwen.utils.sort.SortLettersComparator;
import com.drarono.cheguwen.utils.sort.StringComparator;
import com.drarono.cheguwen.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendContactActivity extends SimpleBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    @ViewId(id = R.id.tv_title)
    private TextView titleView;

    @ViewId(id = R.id.tv_yes)
    private TextView confirmView;

    @ViewId(id = R.id.iv_header)
    private ImageView headerImage;

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;

    @ViewId(id = R.id.lv_contacts)
    private ListView contactsListView;

    @ViewId(id = R.id.sidrbar)
    private SideBar sideBar;

    @ViewId(id = R.id.dialog)
    private TextView dialogView;

    @ViewId(id = R.id.swipeLayout)
    private SwipeRefreshLayout swipeRefreshLayout;

    @ViewId(id = R.id.ly_contacts)
    RelativeLayout contactsLayout;

    private LoadingHelper stateHelper;

    private SortContactAdapter contactAdapter;

    private SortLettersComparator pinyinComparator;

    private StringComparator letterComparator;

    private PhoneComparator contactComparator;


    private List<SortContact> contacts = new ArrayList<>();

    private List<String> sortLetters = new ArrayList<>();

    /**
     * Message 10000 turns the refresh spinner on and 10001 turns it off. Because the change goes
     * through this handler, it runs on the thread that created the activity, whichever thread
     * posts the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10000:
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case 10001:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * Extras from newIntent: serialId goes into the SMS template and fromType picks the SMS type
     * in sendRecommendMessage.
     */
    private String serialId;
    private int fromType;

    /**
     * The extra keys "serial_id" and "from" must match those read in initView. A missing "from"
     * reads as 0, which sets no SMS type at all.
     */
    public static Intent newIntent(Context context, String serial_id, int from) {
        Intent intent = new Intent(context, RecommendContactActivity.class);
        intent.putExtra("serial_id", serial_id);
        intent.putExtra("from", from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_recommendcontact;
    }

    /**
     * Reads the extras first because sendRecommendMessage depends on them. setupAdapter must run
     * before initListeners, because the side-bar listener and the first load both use
     * contactAdapter.
     */
    private void initView() {
        serialId = getIntent().getStringExtra("serial_id");
        fromType = getIntent().getIntExtra("from", 0);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The helper covers the ly_contacts layout and shows the empty text when a load yields no
        // contacts.
        stateHelper = new LoadingHelper(this, findViewById(R.id.ly_contacts));

        titleView.setText("选择联系人");
        headerImage.setImageResource(R.mipmap.icon_c_back);
        stateHelper.setEmptyText(getString(R.string.no_data_contacts));
        headerLayout.setOnClickListener(this);

        setupAdapter();
        initListeners();
    }

    /**
     * Creates the adapter over the contacts list on the first call and binds it to the list view;
     * any later call only tells it the data changed. On the first call the list is still empty, so
     * the sort leaves it unchanged.
     */
    private void setupAdapter() {

        Collections.sort(contacts, pinyinComparator);
        if (contactAdapter == null) {
            contactAdapter = new SortContactAdapter(this, contacts, new SortContactAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {

                }
            });
            contactsListView.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
        }
    }

    private void initListeners() {
        // The comparators are built here, after setupAdapter and before loadContacts, whose
        // response sorts with all three.
        pinyinComparator = new SortLettersComparator();
        letterComparator = new StringComparator();
        contactComparator = new PhoneComparator();

        sideBar.setTextView(dialogView);

        //设置字母列表监听
        confirmView.setOnClickListener(this);
        // Jumps the list to the first contact under the touched letter. getPositionForSection
        // returns -1 when no contact has that letter, and then the list stays where it is.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = contactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactsListView.setSelection(position);
                }
                MobclickAgent.onEvent(RecommendContactActivity.this, "contact_navbtn");
            }
        });

        //设置列表选中监听
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the contact editor for the tapped contact with request code 1.
                // onActivityResult answers that code by reloading the list when the editor returns
                // RESULT_OK.
                startActivityForResult(ContactsAddActivity.createIntent(RecommendContactActivity.this,
                        (SortContact) contactAdapter.getItem(position), "0"), 1);
                MobclickAgent.onEvent(RecommendContactActivity.this, "nav_contactlist_alter");
            }
        });

        loadContacts();
    }

    /**
     * Each call shows the spinner and then asks for the contact list, sending along the
     * server_time value saved by the previous response.
     */
    private void loadContacts() {
        handler.sendEmptyMessage(10000);
        Map<String, String> param = new HashMap<>();
        param.put("service", "bitauto.contactslist");
        param.put("user_id", UserManager.getInstance().getUserId());
        param.put("server_time", UserManager.getInstance().getStringWithDefault("server_time"));

        new NetworkRequester(this).requestXml(ContactListBean.class, param, "1", new HttpErrorCallback<ContactListBean>() {
            @Override
            public void onResponse(ContactListBean response, String message) {
                handler.sendEmptyMessage(10001);
                List<SortContact> clist = new ArrayList<>();
                Map<String, SortContact> map = new HashMap<>();
                LogUtil.log(Hawk.get("contacts") == null ? "null" : Hawk.get("contacts").toString());
                // Cached contacts are indexed by contact id, so a server entry with a known id
                // overwrites that contact's fields in place instead of adding a duplicate. For
                // example, cache {A, B} plus server {B', C} gives A, B updated to B', and C.
                ArrayList<SortContact> local = Hawk.get("contacts");
                if (local != null && !local.isEmpty()) {
                    for (SortContact sc : local) {
                        map.put(sc.getContactId(), sc);
                    }
                }
                // The new server time is stored before the merge, so the next load sends it even
                // if this one ends with an empty list.
                String serverTime = response.getServer_time();
                UserManager.getInstance().saveString("server_time", serverTime);
                for (ContactUpdateBean contactUpdateBean : response.getContacts()) {
                    SortContact sc = map.get(contactUpdateBean.getContactId());
                    if (sc != null) {
                        sc.setName(contactUpdateBean.getName());
                        sc.setPhone(contactUpdateBean.getPhone());
                        sc.setContacts_spell(contactUpdateBean.getContacts_spell());
                        sc.setClue_id(contactUpdateBean.getClue_id());
                        sc.setContacts_source_id(contactUpdateBean.getContacts_source_id());
                        continue;
                    } else {
                        sc = new SortContact(contactUpdateBean.getContactId(), contactUpdateBean.getName(), contactUpdateBean.getPhone(), contactUpdateBean.getContacts_spell(), contactUpdateBean.getContacts_source_id(), contactUpdateBean.getClue_id());
                        map.put(contactUpdateBean.getContactId(), sc);
                    }
                }
                // The map's values come in no fixed order; the sorts below set the display order.
                clist.clear();
                clist.addAll(map.values());

                // With no cached and no returned contacts, the empty state is shown and the cache,
                // adapter and side bar keep their old contents.
                if (clist.size() <= 0) {
                    stateHelper.showEmpty();
                } else {
                    // The merged list is saved as the cache for the next load, not the copies made
                    // next.
                    Hawk.put("contacts", clist);
                    contacts = buildSortContacts(clist);
                    // Collections.sort is stable. Sorting by PhoneComparator first and then by
                    // SortLettersComparator leaves contacts in letter order, with equal ones kept
                    // in phone order.
                    Collections.sort(contacts, contactComparator);
                    Collections.sort(contacts, pinyinComparator);
                    // sortLetters was refilled by buildSortContacts and now becomes the ordered
                    // index shown on the side bar.
                    Collections.sort(sortLetters, letterComparator);
                    int letterCount = sortLetters.size();
                    String[] letters = new String[letterCount];
                    for (int i = 0; i < letterCount; i++) {
                        letters[i] = sortLetters.get(i);
                    }

                    //重新设置SideBar的高度
                    ViewGroup.LayoutParams params = sideBar.getLayoutParams();
                    // The side bar is sized for only the letters present: the layout height is cut
                    // into 27 rows, one per possible section (A to Z plus "#"). For example, a
                    // 1350 px layout gives 50 px rows, so 4 letters make a 200 px side bar. Before
                    // the layout is measured its height is 0, and the side bar keeps its current
                    // height.
                    int layoutHeight = contactsLayout.getMeasuredHeight();
                    if (layoutHeight > 0) {
                        int ruler = layoutHeight / 27;
                        int height = ruler * letterCount;
                        params.height = height;
                        sideBar.setLayoutParams(params);
                    }

                    // The adapter must be given the new list, since contacts now refers to a
                    // different list object than the one the adapter was built with.
                    contactAdapter.setContacts(contacts);

                    sideBar.setLetters(letters);
                    sideBar.invalidate();
                    sideBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                handler.sendEmptyMessage(10001);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.tv_yes:
                // Joins the ids of every checked contact with commas and drops the trailing comma;
                // for example, 12 and 34 give "12,34". With nothing checked, no request is sent.
                String ids = "";
                for (SortContact c : contacts) {
                    if (c.isChecked()) {
                        ids += c.getContactId() + ",";
                    }
                }
                if (!TextUtils.isEmpty(ids)) {
                    sendRecommendMessage(ids.substring(0, ids.length() - 1));
                }
                break;
        }
    }

    /**
     * Posts the chosen ids as a recommendation SMS; on success it shows a toast and closes the
     * screen.
     */
    private void sendRecommendMessage(String ids) {
        Map<String, String> param = new HashMap<>();
        param.put("service", "bitauto.sendrecommendmsg");
        param.put("user_id", UserManager.getInstance().getUserId());
        param.put("contacts_ids", ids);
        // fromType 2 sends type 2 with the series id in the template, 6 sends type 3 with an empty
        // template, and 119 sends type 1 with no template. Any other value sends neither field.
        switch (fromType) {
            case 2:
                param.put("sms_type", "2");
                // serialId is placed in the JSON without quotes, so it must already be a valid
                // JSON value such as a number.
                param.put("template_param", "{\"serial_id\":" + serialId + "}");
                break;
            case 6:
                param.put("sms_type", "3");
                param.put("template_param", "{}");
                break;
            case 119:
                param.put("sms_type", "1");
                break;
        }

        new NetworkRequester(RecommendContactActivity.this, 6).requestXml(String.class, param, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String response, String message) {
                ToastUtils.showToast("发送成功");
                finish();
            }
        });

    }

    /**
     * Copies each contact into a new SortContact and tags it with a section letter. The letter is
     * the upper-cased first character of contacts_spell when that is A to Z, otherwise "#"; for
     * example, "zhang" gives Z, while "1abc" or an empty spelling gives "#". It also refills
     * sortLetters with each distinct letter in first-seen order.
     */
    private List<SortContact> buildSortContacts(List<SortContact> beans) {

        List<SortContact> contacts = new ArrayList<>();
        sortLetters.clear();
        for (int i = 0; i < beans.size(); i++) {
            SortContact contact = new SortContact();
            contact.setName(beans.get(i).getName());
            contact.setPhone(beans.get(i).getPhone());
            contact.setContactId(beans.get(i).getContactId());
            contact.setContacts_spell(beans.get(i).getContacts_spell());
            contact.setContacts_source_id(beans.get(i).getContacts_source_id());
            contact.setClue_id(beans.get(i).getClue_id());
            String pinyin = contact.getContacts_spell();

            String sortString = "";
            if (pinyin.length() >= 1) {
                sortString = pinyin.substring(0, 1).toUpperCase();
            }

            if (sortString.matches("[A-Z]")) {
                contact.setSortLetters(sortString.toUpperCase());
                if (!sortLetters.contains(sortString.toUpperCase())) {
                    sortLetters.add(sortString.toUpperCase());
                }
            } else {
                contact.setSortLetters("#");
                if (!sortLetters.contains("#")) {
                    sortLetters.add("#");
                }
            }
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * The spinner message from loadContacts is only queued. The handler therefore turns the
     * spinner on after this setRefreshing(false) runs, and it stays on until the response or error
     * posts 10001.
     */
    @Override
    public void onRefresh() {
        loadContacts();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Only a RESULT_OK from the contact editor, started with request code 1, triggers a reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                loadContacts();
            }
        }
    }
}
