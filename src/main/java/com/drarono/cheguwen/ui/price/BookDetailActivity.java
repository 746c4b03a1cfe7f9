/*
 * Shows one sales lead (a Book) fetched from the server, lets the user accept or refuse it, and
 * then lets them manage its schedule records. The launch intent carries either a serialized Book
 * or only its numeric id, and initData chooses between them by the "from" extra. loadBook always
 * re-fetches by clue id, stores the reply in the book field and passes it to bindBookData, which
 * picks the layout by clue status. Accepting either posts the contact to the server or, when the
 * name or phone fails validation, opens a contact editor whose result returns through
 * onActivityResult. The orderChanged flag records any change, so leaving by the header or the back
 * key reports RESULT_OK to the caller.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.feedss.lib.util.ValidateUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.ScheduleAdapter;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.Book;
import com.drarono.cheguwen.bean.ContactUpdateBean;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.Schedules;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.ContactsAddActivity;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookDetailActivity extends SimpleBaseActivity implements View.OnClickListener {


    /**
     * Holds the activity itself, set in onCreate, and is used as the Context for intents built in
     * onClick.
     */
    private Context context;
    @ViewId(id = R.id.tv_title)
    private TextView titleText;
    @ViewId(id = R.id.schedule_record)
    private TextView scheduleRecordText;
    @ViewId(id = R.id.buy_car_time)
    private TextView buyCarTimeText;
    @ViewId(id = R.id.car_info_budget)
    private TextView budgetText;
    @ViewId(id = R.id.car_info_other)
    private TextView otherText;
    @ViewId(id = R.id.save_book_customer_layout)
    private RelativeLayout customerLayout;
    @ViewId(id = R.id.lyt_sure_order_bottom)
    private RelativeLayout bottomLayout;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.create_schedule_ryt)
    private RelativeLayout scheduleLayout;
    @ViewId(id = R.id.book_detail_all_layout)
    private RelativeLayout contentLayout;
    @ViewId(id = R.id.refuse_order_btn)
    private TextView refuseButton;
    @ViewId(id = R.id.sure_order_btn)
    private TextView sureOrderButton;
    @ViewId(id = R.id.create_schedule_tv)
    private TextView createScheduleText;
    @ViewId(id = R.id.customer_name)
    private TextView customerNameText;
    @ViewId(id = R.id.customer_tel)
    private TextView customerTelText;
    @ViewId(id = R.id.car_info_brand)
    private TextView carBrandText;
    @ViewId(id = R.id.car_info_series)
    private TextView carSeriesText;
    @ViewId(id = R.id.car_info_city)
    private TextView carCityText;
    @ViewId(id = R.id.save_schedule_img)
    private ImageView saveScheduleImage;
    /**
     * Replaced by each successful detail response. Every click listener that reads it, except the
     * header's, is registered only from bindBookData or later, so those handlers never run before
     * a load has stored a Book here.
     */
    private Book book;
    /**
     * Backing list handed to each ScheduleAdapter built in refreshScheduleView; bindBookData
     * clears and refills it only when the response has schedules, and otherwise leaves the old
     * entries in place.
     */
    private List<Schedules> scheduleList = new ArrayList<>();
    @ViewId(id = R.id.schedule_record_list)
    private ListView scheduleListView;
    @ViewId(id = R.id.show_empty)
    private TextView emptyText;
    @ViewId(id = R.id.tv_yes)
    private TextView confirmText;
    @ViewId(id = R.id.scrollview)
    private ScrollView scrollView;
    /**
     * Message codes for mHandler: REFRESH_START turns the pull-to-refresh spinner on and
     * REFRESH_END turns it off.
     */
    private static final int REFRESH_START = 10000;
    private static final int REFRESH_END = 10001;
    @ViewId(id = R.id.swipeLayout)
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request body for the contact update; it is cleared before each accept, so it always carries
     * exactly one entry for the current lead.
     */
    private List<ContactUpdateBean> contactUpdates = new ArrayList<>();
    /**
     * Set when the server answers with rcode -305 or when the lead is accepted; the header click
     * then returns RESULT_OK instead of the default result.
     */
    private boolean orderChanged = false;
    @ViewId(id = R.id.exception_progressbar)
    private ProgressBar exceptionProgressBar;
    @ViewId(id = R.id.title)
    private LinearLayout titleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Only the progress bar shows until loadBook's success callback reveals the title and
        // content; on an error they stay hidden.
        exceptionProgressBar.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        initData();
    }

    /**
     * Spinner changes are sent as messages rather than set directly, so they run later on the
     * thread this handler was created on, which is the thread that created the activity.
     */
    private Handler mHandler
            = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case REFRESH_START:
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case REFRESH_END:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * Pair this with from = 1, because initData reads "book" as an int id only in that case; any
     * from other than 0 or 1 requests nothing and leaves the progress bar showing.
     */
    public static Intent createIntentWithId(Context context, int id, int from) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("book", id);
        return intent;
    }

    /**
     * Pair this with from = 0, which makes initData read "book" as a serialized Book.
     */
    public static Intent createIntentWithBook(Context context, Book book, int from) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("book", book);
        return intent;
    }

    /**
     * Only the clue id of the argument is sent, and the fetched Book replaces the field, so a stub
     * holding just an id, as built for from = 1, is enough.
     */
    private void loadBook(final Book book) {
        mHandler.sendEmptyMessage(REFRESH_START);

        Map<String, Object> bookMap = new HashMap<>();
        bookMap.put("service", "bitauto.autoprice.appointmentdetail");
        bookMap.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        bookMap.put("clue_id", book.getClues_id());

        new NetworkRequester(this).requestXml(Book.class, bookMap, "1", new HttpErrorCallback<Book>() {
            @Override
            public void onResponse(Book book, String message) {
                exceptionProgressBar.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(REFRESH_END);
                // From here on, every action works on this server copy, not on the Book passed in
                // by the intent.
                BookDetailActivity.this.book = book;
                bindBookData(BookDetailActivity.this.book);
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                exceptionProgressBar.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(REFRESH_END);
                // rcode -305 only sets orderChanged: the screen stays as it is, and leaving it
                // later reports RESULT_OK.
                if (httpErrorBean.getRcode() == -305) {
                    orderChanged = true;
                }
            }
        });
    }

    private void initData() {
        // Defaults to -1 when absent, which matches neither case below.
        int from = getIntent().getIntExtra("from", -1);
        // Views are set up before the request, so the header can already close the screen while
        // the load is running.
        initViews();
        switch (from) {
            case 0:
                Book book = (Book) getIntent().getSerializableExtra("book");
                loadBook(book);
                break;
            case 1:
                book = new Book();
                // The clue id becomes -1 when the extra is missing.
                book.setClues_id(getIntent().getIntExtra("book", -1));
                loadBook(book);
                break;
        }
    }

    private void initViews() {
        titleText.setText(getString(R.string.title_activity_book_detail));
        // INVISIBLE rather than GONE, so the hidden view still keeps its space in the title bar.
        confirmText.setVisibility(View.INVISIBLE);
        headerLayout.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_book_detail;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Refuse: posts the clue id with requester code 5, and a successful answer closes the
            // screen with RESULT_OK.
            case R.id.refuse_order_btn:
                Map<String, Object> refuseMap = new HashMap<>();
                refuseMap.put("service", "bitauto.refuseclue");
                refuseMap.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
                refuseMap.put("clue_id", book.getClues_id());
                new NetworkRequester(this, 5).requestXml(String.class, refuseMap,
                        "1", new HttpErrorCallback<String>() {
                            @Override
                            public void onResponse(String o, String message) {
                                customerLayout.setVisibility(View.GONE);
                                ToastUtils.showToast("已拒绝");
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void showHttpError(HttpErrorBean httpErrorBean) {
                                super.showHttpError(httpErrorBean);
                                // -305 also closes the screen with RESULT_OK; any other error
                                // leaves it open once the base handler has run.
                                if (httpErrorBean.getRcode() == -305) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });
                break;

            case R.id.lyt_header:
                // Every exit goes through here, because onKeyUp forwards the back key to this view
                // with performClick.
                if (orderChanged) setResult(RESULT_OK);
                finish();
                break;

            case R.id.sure_order_btn:
                // The schedule area replaces the accept and refuse buttons before the server
                // answers; the error path and a cancelled editor both restore them.
                bottomLayout.setVisibility(View.GONE);
                scheduleLayout.setVisibility(View.VISIBLE);
                createScheduleText.setOnClickListener(this);
                // The phone is rewritten unmasked, because bindBookData masked it while the status
                // was 2; for example 138****5678 becomes 13812345678 again.
                customerTelText.setText(getString(R.string.clues_user_tel) + StringUtils.orNotAvailable(book.getClues_phone()));
                customerTelText.setOnClickListener(this);
                MobclickAgent.onEvent(this, "newcar_clue_orderreceiving");
                // A valid contact goes straight to the server, and an invalid one opens the editor
                // under request code 2.
                if (validateContact(book)) {
                    // 如果姓名和电话号码合法
                    Map<String, Object> saveMap = new HashMap<>();
                    saveMap.put("service", "bitauto.updatecontacts");
                    saveMap.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
                    saveMap.put("source", "3");

                    SortContact bean = new SortContact();
                    bean.setName(book.getClues_userName());
                    bean.setPhone(book.getClues_phone());
                    bean.setClue_id(book.getClues_id());

                    if (!contactUpdates.isEmpty()) {
                        contactUpdates.clear();
                    }
                    contactUpdates.add(new ContactUpdateBean(bean));
                    saveMap.put("contacts", contactUpdates);
                    // Requester code 6 is used for the contact update.
                    new NetworkRequester(this, 6).requestXml(String.class, saveMap,
                            "1", new HttpErrorCallback<String>() {
                                @Override
                                public void onResponse(String o, String message) {
                                    // After the server accepts, the accepted layout is shown with
                                    // an empty record list without reloading the lead.
                                    resetScheduleView();
                                    orderChanged = true;
                                }

                                @Override
                                public void showHttpError(HttpErrorBean httpErrorBean) {
                                    super.showHttpError(httpErrorBean);
                                    // Not accepted: accept and refuse are offered again.
                                    bottomLayout.setVisibility(View.VISIBLE);
                                    scheduleLayout.setVisibility(View.GONE);
                                }
                            });
                    // Ends the click handling here, the same as a break would.
                    return;

                } else {
                    // The editor opens prefilled with the current name, phone and clue id, and is
                    // passed "2"; its result arrives in onActivityResult under request code 2.
                    SortContact contact = new SortContact();
                    contact.setName(book.getClues_userName());
                    contact.setPhone(book.getClues_phone());
                    contact.setClue_id(book.getClues_id());
                    intent = ContactsAddActivity.createIntent(context, contact, "2");
                    startActivityForResult(intent, 2);
                }

                break;

            case R.id.customer_tel:
                // Skips dialing when the phone is empty; ACTION_DIAL only opens the dialer with
                // the number filled in and does not place the call.
                if (!TextUtils.isEmpty(book.getClues_phone())) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + book.getClues_phone()));
                    startActivity(callIntent);
                }
                break;

            case R.id.create_schedule_tv:
                // Schedule creation returns under request code 3, which reloads the lead.
                intent = CreateScheduleActivity.createIntent(context, book.getClues_id(), 1);
                startActivityForResult(intent, 3);
                MobclickAgent.onEvent(this, "newcar_clue_createschedule");
                break;
        }
    }

    /**
     * resultCode is ignored. For code 2 a non-null data shows the saved contact; without it the
     * accept and refuse buttons come back.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String correctName;
        String correctTel;
        switch (requestCode) {
            case 2:
                if (data != null) {
                    correctName = data.getStringExtra("name");
                    correctTel = data.getStringExtra("phone");
                    customerNameText.setText(getString(R.string.clues_user_name) + correctName);
                    customerTelText.setText(getString(R.string.clues_user_tel) + correctTel);
                    // Only the phone is copied into book, so the dial action afterwards uses the
                    // corrected number.
                    book.setClues_phone(correctTel);
                    resetScheduleView();
                    orderChanged = true;
                } else {
                    // The editor was left without saving: the clue is not accepted.
                    bottomLayout.setVisibility(View.VISIBLE);
                    scheduleLayout.setVisibility(View.GONE);
                }
                break;

            case 3:
                // 从创建日程页返回
                loadBook(book);
                // This runs at once on the current scheduleList, before the reload answers;
                // bindBookData rebuilds the list when the response arrives.
                refreshScheduleView(false);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is routed through the header click so the RESULT_OK rule applies, and returning
        // true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            headerLayout.performClick();
            return true;

        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * needEmpty picks between the list and the empty text. Each call also enables pull-to-refresh,
     * scrolls to the top, builds a new adapter over scheduleList and re-registers a listener that
     * reloads the lead. For example, bindBookData with two schedules calls it with false, so the
     * list shows both entries.
     */
    private void refreshScheduleView(boolean needEmpty) {
        swipeRefreshLayout.setEnabled(true);

        if (needEmpty) {
            scheduleListView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);

        } else {
            scheduleListView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        scrollView.smoothScrollTo(0, 0);
        scheduleListView.setFocusable(false);
        ScheduleAdapter adapter = new ScheduleAdapter(this, scheduleList);
        scheduleListView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBook(book);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.app_bg);
    }

    // 根据线索状态显示数据
    private void bindBookData(Book book) {
        // Masks a pending lead's number: 13812345678 with status 2 shows as 138****5678. Numbers
        // that are not exactly 11 characters long, and every other status, show the number in
        // full.
        String phone = book.getClues_phone();
        // 待接单时隐藏手机号中间四位
        if (phone != null && phone.length() == 11 && book.getClues_status() == 2) {
            phone = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
        }

        customerNameText.setText(getString(R.string.clues_user_name) + StringUtils.orNotAvailable(book.getClues_userName()));
        customerTelText.setText(getString(R.string.clues_user_tel) + StringUtils.orNotAvailable(phone));
        buyCarTimeText.setText("预计购车时间：" + StringUtils.orNotAvailable(book.getIntention_level_name()));
        carBrandText.setText(getString(R.string.clues_car_brand) + StringUtils.orNotAvailable(book.getClues_make_name()));
        carSeriesText.setText(getString(R.string.clues_car_series) + StringUtils.orNotAvailable(book.getClues_model_name()));
        carCityText.setText(getString(R.string.clues_car_city) + StringUtils.orNotAvailable(book.getClues_city_name()));
        // An empty budget, "0.00" or "0" shows the placeholder text; any other value is shown with
        // the 万 suffix, so "15.5" becomes "15.5万".
        if (TextUtils.isEmpty(book.getClues_budget()) || "0.00".equals(book.getClues_budget()) || "0".equals(book.getClues_budget())) {
            budgetText.setText(getString(R.string.clues_budget) + "暂无");
        } else {
            budgetText.setText(getString(R.string.clues_budget) + StringUtils.orNotAvailable(book.getClues_budget()) + "万");

        }
        otherText.setText(getString(R.string.clues_ohter) + StringUtils.orNotAvailable(book.getClues_content()));

        // Statuses not listed below only get the text fields filled in, and the layout visibility
        // stays as it was.
        switch (book.getClues_status()) {
            // Pending lead: the accept and refuse buttons are active and pull-to-refresh is off
            // until the lead is accepted.
            case 2:
                customerLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                scheduleLayout.setVisibility(View.GONE);
                sureOrderButton.setEnabled(true);
                sureOrderButton.setText(getString(R.string.used_car_receiver_order));
                sureOrderButton.setTextColor(getResources().getColor(R.color.white));
                sureOrderButton.setBackgroundResource(R.drawable.login_selector);
                swipeRefreshLayout.setEnabled(false);
                sureOrderButton.setOnClickListener(this);
                refuseButton.setOnClickListener(this);
                break;

            // Accepted lead: the customer block and the create-schedule action show, with records
            // if any.
            case 3:
                titleText.setText(getString(R.string.title_activity_customer_detail));
                scheduleRecordText.setText("日程记录");
                customerLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                scheduleLayout.setVisibility(View.VISIBLE);
                saveScheduleImage.setBackgroundResource(R.drawable.create_schedule_record_img);
                createScheduleText.setEnabled(true);
                createScheduleText.setText(getString(R.string.create_schedule_record));
                createScheduleText.setTextColor(getResources().getColor(R.color.yellow));
                createScheduleText.setOnClickListener(this);
                customerTelText.setOnClickListener(this);
                if (book.getClues_schedules() != null && !book.getClues_schedules().isEmpty()) {
                    scheduleList.clear();
                    scheduleList.addAll(book.getClues_schedules());
                    refreshScheduleView(false);

                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    scheduleListView.setVisibility(View.GONE);
                    emptyText.setText("暂无日程");
                    refreshScheduleView(true);
                }
                break;

            // The customer block is hidden here, but the schedule records are still listed.
            case 4:
                titleText.setText(getString(R.string.title_activity_customer_detail));
                scheduleRecordText.setText("日程记录");
                customerLayout.setVisibility(View.GONE);
                customerTelText.setOnClickListener(this);
                if (book.getClues_schedules() != null && !book.getClues_schedules().isEmpty()) {
                    scheduleList.clear();
                    scheduleList.addAll(book.getClues_schedules());
                    refreshScheduleView(false);

                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    scheduleListView.setVisibility(View.GONE);
                    emptyText.setText("暂无日程");
                    refreshScheduleView(true);
                }
                break;

            // Statuses 8 and 9 only hide the customer block and show a toast saying the lead is no
            // longer valid.
            case 8:
                customerLayout.setVisibility(View.GONE);
                ToastUtils.showToast("该线索已失效");
                break;

            case 9:
                customerLayout.setVisibility(View.GONE);
                ToastUtils.showToast("该线索已失效");
                break;
        }
    }

    /**
     * Checks in this order and stops at the first failure, which shows a toast and returns false:
     * empty phone, illegal characters in the name, phone format, then empty name.
     */
    private boolean validateContact(Book order) {
        boolean isValidate = true;
        String name = order.getClues_userName();
        String tel = order.getClues_phone();

        if (TextUtils.isEmpty(tel)) {
            isValidate = false;
            ToastUtils.showToast("手机号必填");

        } else if (ValidateUtils.hasIllegalChars(name)) {
            isValidate = false;
            ToastUtils.showToast("姓名不可用数字或特殊字符");
        } else if (!ValidateUtils.isMobile(tel)) {
            isValidate = false;
            ToastUtils.showToast("手机号错误");
        } else {
            if (TextUtils.isEmpty(name)) {
                isValidate = false;
                ToastUtils.showToast("姓名必填");

            } else {
                isValidate = true;
            }
        }
        return isValidate;
    }

    /**
     * Switches to the accepted layout with no records shown; it is used after an accept succeeds,
     * either through the server call or through the contact editor.
     */
    private void resetScheduleView() {
        titleText.setText(getString(R.string.title_activity_customer_detail));
        scheduleRecordText.setText("日程记录");
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText("暂无日程");
        customerLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        scheduleLayout.setVisibility(View.VISIBLE);
        saveScheduleImage.setBackgroundResource(R.drawable.create_schedule_record_img);
        createScheduleText.setEnabled(true);
        // A transparent background, so the button look set for other states does not show.
        createScheduleText.setBackgroundResource(R.color.transparent);
        createScheduleText.setText(getString(R.string.create_schedule_record));
        createScheduleText.setTextColor(getResources().getColor(R.color.yellow));
        refreshScheduleView(true);
    }
}
