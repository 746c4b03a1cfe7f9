/*
 * Shows the signed-in user's contacts as a letter-grouped list with a side letter bar,
 * pull-to-refresh and a bottom popup for adding contacts, and also acts as a picker when hosted by
 * ContactSelectActivty. createContentView binds the views, picks the title, back icon and empty
 * text by host activity, and through initPopupWindow creates the comparators and wires the list
 * and side bar. Each onResume while logged in calls loadContacts, which merges server updates into
 * the contacts cached under the Hawk key "contacts", copies them with sort letters, sorts them and
 * hands them to the adapter built by initData. refreshHandler turns the swipe spinner on and off
 * around each request.
 */
package com.drarono.cheguwen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.StringUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.SortContactAdapter;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.bean.ContactListBean;
import com.drarono.cheguwen.bean.ContactUpdateBean;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.PersonalCommonActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.ContactSelectActivty;
import com.drarono.cheguwen.ui.contacts.ContactsAddActivity;
import com.drarono.cheguwen.utils.DataManager;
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

/**
 * Contact List
 */
public class ContactsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Message codes handled by refreshHandler: START turns the swipe spinner on, STOP turns it
     * off, and any other code is ignored.
     */
    private static final int MSG_REFRESH_START = 10000;
    private static final int MSG_REFRESH_STOP = 10001;
    private SortContactAdapter contactAdapter;
    private PopupWindow popupWindow = null;
    /**
     * Displayed contacts, sorted by sort letter; loadContacts replaces this reference with a
     * freshly built list and passes it to the adapter, and initData sorts whatever list the field
     * holds at that moment.
     */
    private List<SortContact> contacts = new ArrayList<>();
    /**
     * Distinct sort letters of the displayed contacts, cleared and refilled by buildSortList in
     * first-seen order, then sorted for the side bar.
     */
    private List<String> letters = new ArrayList<>();
    private LinearLayout popupLayout;
    @ViewId(R.id.tv_title)
    private TextView titleText;
    @ViewId(R.id.ly_contacts)
    RelativeLayout contactsLayout;
    @ViewId(R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(R.id.lyt_add)
    private RelativeLayout addLayout;
    @ViewId(R.id.iv_header)
    private ImageView headerImage;
    @ViewId(R.id.lv_contacts)
    private ListView contactsList;
    @ViewId(R.id.sidrbar)
    private SideBar sideBar;
    @ViewId(R.id.dialog)
    private TextView dialogText;
    @ViewId(R.id.swipeLayout)
    private SwipeRefreshLayout swipeLayout;
    //unread red dot
    @ViewId(R.id.dot_hint_red)
    View redDotHint;
    /**
     * dataManager and the three comparators are assigned in initPopupWindow, not at construction,
     * so they stay null until createContentView has run.
     */
    private DataManager dataManager;
    //sort
    private SortLettersComparator sortLetterComparator;
    private StringComparator letterOrderComparator;
    private PhoneComparator phoneComparator;
    //loading state view
    private LoadingHelper stateView;
    /**
     * Creates a new instance.
     */
    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    protected View createContentView() {
        rootView = View.inflate(context, R.layout.fragment_contacts, null);
        ViewInjector.inject(this, rootView);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The loading helper wraps the list container and switches it between content, empty and
        // not-logged-in states; the empty text chosen below depends on the host.
        stateView = new LoadingHelper(getActivity(), rootView.findViewById(R.id.ly_contacts));
        if(getActivity()instanceof ContactSelectActivty){
            //Choose from existing customer
            titleText.setText(getString(R.string.select_client));
            headerImage.setImageResource(R.mipmap.icon_c_back);
            stateView.setEmptyText(getString(R.string.no_data_customer));
        }else if(getActivity()instanceof PersonalCommonActivity){
            stateView.setEmptyText(getString(R.string.no_data_contacts));
            headerImage.setImageResource(R.mipmap.icon_c_back);
        }else{
            titleText.setText(getString(R.string.contacts));
            headerImage.setImageResource(R.mipmap.nav_left);
            stateView.setEmptyText(getResources().getString(R.string.no_data_contacts));
        }
        // The header works as a back button: onClick finishes the host activity for lyt_header.
        headerLayout.setOnClickListener(this);
        initPopupWindow();
        return rootView;
    }

    /**
     * initial Popup Window
     */
    private void initPopupWindow() {
        popupWindow = new PopupWindow(context);
        View view = View.inflate(context, R.layout.item_popupwindows, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        popupLayout = (LinearLayout) view.findViewById(R.id.ll_popup);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup with a background drawable and outside touch enabled closes when the
        // user taps outside it or presses back.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);
        Button addButton = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button chooseButton = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button cancelButton = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        addButton.setText(getResources().getString(R.string.add_immediate));
        chooseButton.setText(getResources().getString(R.string.add_from_contacts));
        addButton.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dataManager = DataManager.getInstance();
        sortLetterComparator = new SortLettersComparator();
        letterOrderComparator = new StringComparator();
        phoneComparator = new PhoneComparator();
        sideBar.setTextView(dialogText);
        //set scroll bar changes listener
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Maps the touched letter's first character to the adapter position of the first
                // contact in that group; -1 means no contact starts with that letter, so the list
                // stays where it is. This needs the adapter from initData to exist before the bar
                // is touched.
                int position = contactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactsList.setSelection(position);
                }
                MobclickAgent.onEvent(context, "contact_navbtn"); //right scrollbar

            }
        });
        //listview item click listener
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In picker mode a contact with an empty name opens the add screen with that
                // contact so it can be completed, while a named one is handed back as the "user"
                // extra with RESULT_OK and the picker finishes; outside picker mode every click
                // opens the add screen with the contact.
                if(getActivity() instanceof ContactSelectActivty){
                                                             // (create new customer)
                    if (StringUtil.isEmpty(((SortContact) contactAdapter.getItem(position)).getName())) {
                        startActivity(ContactsAddActivity.createIntent(context,(SortContact) contactAdapter.getItem(position),"0"));
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("user",(SortContact) contactAdapter.getItem(position));
                        getActivity().setResult(Activity.RESULT_OK,intent);
                        getActivity().finish();
                        MobclickAgent.onEvent(getActivity(), "order_client_list");//Order-right contact info
                    }
                }else{
                    startActivity(ContactsAddActivity.createIntent(context,(SortContact) contactAdapter.getItem(position),"0"));
                }
            }
        });
    }

    /**
     * Runs on every return to the page: logged-in users get a fresh load plus the content view
     * with the add and header buttons, others get the not-logged-in state. The add button's click
     * listener is attached only in the logged-in branch, and INVISIBLE keeps the button's space in
     * the layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        redDotHint.setVisibility(View.GONE);
        if (UserManager.getInstance().isLoggedIn()) {
            loadContacts();
            stateView.showContent();
            addLayout.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
            addLayout.setOnClickListener(this);
        } else {
            stateView.showNotLogin();
            addLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sorts the current contacts by sort letter; the first call creates the adapter and attaches
     * it to the list, later calls only notify it. The adapter's click listener picks one of three
     * actions: an empty name opens the add screen, picker mode returns the contact, and otherwise
     * the dialer opens with the phone number.
     */
    @Override
    public void initData() {
        Collections.sort(contacts, sortLetterComparator);
        if (contactAdapter == null) {
            contactAdapter = new SortContactAdapter(context, contacts, new SortContactAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (StringUtil.isEmpty(((SortContact) contactAdapter.getItem(position)).getName())) {
                        startActivity(ContactsAddActivity.createIntent(context,(SortContact) contactAdapter.getItem(position),"0"));
                        MobclickAgent.onEvent(context, "nav_contactlist_alter");//Navigation - right Contacts - list
                    }else if(getActivity() instanceof ContactSelectActivty){
                        // 点击进入订单时，选择客户
                        Intent intent = new Intent();
                        intent.putExtra("user",(SortContact) contactAdapter.getItem(position));
                        getActivity().setResult(Activity.RESULT_OK,intent);
                        getActivity().finish();
                        MobclickAgent.onEvent(context, "order_client_list");
                    } else {
                        // ACTION_DIAL only puts the number into the dialer and the user still
                        // presses call; a phone value p becomes the URI tel:p.
                        Uri uri = Uri.parse("tel:"+((SortContact) contactAdapter.getItem(position)).getPhone());
                        Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                        startActivity(intent);
                        MobclickAgent.onEvent(context, "nav_contactlist_call");//Navigation - right Contacts - list
                    }
                }
            });
            contactsList.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Loads contact updates from the server and merges them into the cached contacts
     */
    private void loadContacts() {
        refreshHandler.sendEmptyMessage(MSG_REFRESH_START);
        Map<String, String> params = new HashMap<>();
        params.put("service","bitauto.contactslist");
        params.put("user_id", UserManager.getInstance().getUserId());
        params.put("server_time", UserManager.getInstance().getStringWithDefault("server_time"));
        NetworkRequester requester = new NetworkRequester(getActivity());
        requester.requestXml(ContactListBean.class, params, "1", new HttpErrorCallback<ContactListBean>() {
            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                refreshHandler.sendEmptyMessage(MSG_REFRESH_STOP);
            }

            @Override
            public void onResponse(ContactListBean response, String message) {
                refreshHandler.sendEmptyMessage(MSG_REFRESH_STOP);
                List<SortContact> contactList = new ArrayList<>();
                Map<String, SortContact> oldContactMap = new HashMap<>();
                LogUtil.print(Hawk.get("contacts") == null ? "null" : Hawk.get("contacts").toString());
                // Cached contacts are indexed by contact id so that server entries can be matched:
                // a cached id is updated in place, an unknown id is added, and this method never
                // removes a cached contact.
                ArrayList<SortContact> sortContacts = Hawk.get("contacts");
                if(sortContacts != null && !sortContacts.isEmpty()){
                    for (SortContact sortContact : sortContacts) {
                        oldContactMap.put(sortContact.getContactId(), sortContact);
                    }
                }
                // This response's server_time is saved and becomes the server_time parameter of
                // the next loadContacts call.
                UserManager.getInstance().saveString("server_time", response.getServer_time());

                // If the response lists one id twice, the later entry overwrites the fields from
                // the earlier one, because both resolve to the same map entry.
                for(ContactUpdateBean contactUpdateBean : response.getContacts()){
                    SortContact contact = oldContactMap.get(contactUpdateBean.getContactId());
                    if(contact != null){
                        contact.setName(contactUpdateBean.getName());
                        contact.setPhone(contactUpdateBean.getPhone());
                        contact.setContacts_spell(contactUpdateBean.getContacts_spell());
                        contact.setClue_id(contactUpdateBean.getClue_id());
                        contact.setContacts_source_id(contactUpdateBean.getContacts_source_id());
                    }else{
                        oldContactMap.put(contactUpdateBean.getContactId(), new SortContact(contactUpdateBean.getContactId(),
                                contactUpdateBean.getName(),contactUpdateBean.getPhone(),contactUpdateBean.getContacts_spell(),
                                contactUpdateBean.getContacts_source_id(), contactUpdateBean.getClue_id()));
                    }
                }
                contactList.clear();
                // Values come out of the HashMap in no useful order, which is why the list is
                // sorted after it is copied.
                contactList.addAll(oldContactMap.values());
                // An empty merge shows the empty state and skips both the cache write and the
                // adapter update, so the list keeps whatever it showed before.
                if (contactList.size() <= 0) {
                    stateView.showEmpty();
                } else {
                    // The merged list is cached before buildSortList runs, and buildSortList sets
                    // sort letters only on its copies, so the cached objects are not given sort
                    // letters here.
                    Hawk.put("contacts",contactList);

                    contacts = buildSortList(contactList);
                    // Collections.sort is stable. Sorting by phoneComparator first and then by sort
                    // letter keeps the phone order inside each letter group. Swapping these two
                    // lines would lose that order.
                    Collections.sort(contacts, phoneComparator);
                    Collections.sort(contacts, sortLetterComparator);
                    // letters is sorted on its own with its own comparator, which gives the order
                    // the side bar shows.
                    Collections.sort(letters, letterOrderComparator);

                    int letterCount = letters.size();
                    String[] letterArray = new String[letterCount];
                    for (int i = 0; i < letterCount; i++) {
                        letterArray[i] = letters.get(i);
                    }
                    //dynamic the height of scroll bar
                    ViewGroup.LayoutParams layoutParams = sideBar.getLayoutParams();
                    // Before the first layout pass the measured height is 0 and the side bar keeps
                    // its current height. Otherwise each letter gets height / 27 pixels by integer
                    // division: a 1080-pixel container with 5 letters gives 1080 / 27 = 40, so the
                    // bar becomes 200 pixels tall.
                    int height = contactsLayout.getMeasuredHeight();
                    if (height > 0) {
                        layoutParams.height = height / 27 * letterCount;
                        sideBar.setLayoutParams(layoutParams);
                    }
                    // setContacts relies on the adapter created in initData; the side bar is given
                    // the new letters, redrawn and shown only after a non-empty load.
                    contactAdapter.setContacts(contacts);
                    sideBar.setLetters(letterArray);
                    sideBar.invalidate();
                    sideBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Routes every click registered by this fragment: the header finishes the host activity, the
     * add layout slides the popup in at the bottom of rootView with an analytics event chosen by
     * host, and the popup buttons open the add screen in mode "0" (add now) or "1" (choose from
     * contacts), or just close. Each popup button dismisses the popup and clears the slide-in
     * animation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.lyt_header://back
                getActivity().finish();
                break;
            case R.id.lyt_add:
                popupLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_translate_in));
                // On one device brand, detected through Build.BRAND, an extra view in the popup is
                // made visible; nothing hides it again, so it stays visible for later opens.
                if(Build.BRAND.equals("Meizu")){
                    popupLayout.findViewById(R.id.meizu).setVisibility(View.VISIBLE);
                }
                popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                if(getActivity()instanceof ContactSelectActivty){
                    //Add order page button - add customers (order new)
                    MobclickAgent.onEvent(context, "order_client_create");
                }else{
                    MobclickAgent.onEvent(context, "nav_contactlist_add");//Navigation - right Contacts - immediately add
                }
                break;
            case R.id.item_popupwindows_camera://Added immediately
                // The contact argument is null here, unlike list clicks, which pass the tapped
                // contact.
                context.startActivity(ContactsAddActivity.createIntent(context,null,"0"));
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                MobclickAgent.onEvent(context, "nav_contactpop_add");
                break;
            case R.id.item_popupwindows_Photo://Select from Contacts
                context.startActivity(ContactsAddActivity.createIntent(context,null,"1"));
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                MobclickAgent.onEvent(context, "nav_contactpop_choose");
                break;
            case R.id.item_popupwindows_cancel://cancel
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                MobclickAgent.onEvent(context, "nav_contactpop_cancel");
                break;

        }

    }

    /**
     * Copies the contacts and fills in their sort letters for the ListView
     */
    private List<SortContact> buildSortList(List<SortContact> sortContactList) {
        List<SortContact> sortContacts = new ArrayList<>();
        letters.clear();
        for (int i = 0; i < sortContactList.size(); i++) {
            SortContact sortContact = new SortContact();
            sortContact.setName(sortContactList.get(i).getName());
            sortContact.setPhone(sortContactList.get(i).getPhone());
            sortContact.setContactId(sortContactList.get(i).getContactId());
            sortContact.setContacts_spell(sortContactList.get(i).getContacts_spell());
            sortContact.setContacts_source_id(sortContactList.get(i).getContacts_source_id());
            sortContact.setClue_id(sortContactList.get(i).getClue_id());

            String spell = sortContact.getContacts_spell();
            String firstLetter = "";
            if(spell.length() >= 1) {
                firstLetter = spell.substring(0, 1).toUpperCase();
            }
            if (firstLetter.matches("[A-Z]")) {
                sortContact.setSortLetters(firstLetter.toUpperCase());
                if (!letters.contains(firstLetter.toUpperCase())) {
                    letters.add(firstLetter.toUpperCase());
                }
            } else {
                sortContact.setSortLetters("#");
                if (!letters.contains("#")) {
                    letters.add("#");
                }
            }
            sortContacts.add(sortContact);
        }
        return sortContacts;
    }

    //Scrollview refresh
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_START:
                    swipeLayout.setRefreshing(true);
                    break;
                case MSG_REFRESH_STOP:
                    swipeLayout.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * A swipe starts a reload and clears the spinner at once; the START message posted by
     * loadContacts is handled only after this returns, so the spinner comes back on and stays
     * until the response posts STOP.
     */
    @Override
    public void onRefresh() {
        loadContacts();
        swipeLayout.setRefreshing(false);
    }
}
