/*
 * Adds or edits contacts and posts them to the "bitauto.updatecontacts" service. With typeId "0"
 * or "2" it shows a form for one contact, filled in when a SortContact is passed. Any other typeId
 * shows the device address book as a list with checkboxes. onCreate must call initTitle before
 * initListMode, because initListMode reads the typeId that initTitle sets. In list mode, a
 * background thread reads the contacts and the main-thread Handler hands them to the adapter. On
 * save, selectedContacts become ContactUpdateBean items, and a successful response finishes with
 * RESULT_OK.
 */
package com.drarono.cheguwen.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.ValidateUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.ContactsExpandAdapter;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.ContactUpdateBean;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.engine.ContactReader;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.DataManager;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.utils.sort.SortLettersComparator;
import com.drarono.cheguwen.view.stickyheaderlist.Section;
import com.drarono.cheguwen.view.stickyheaderlist.StickyHeadersListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人编辑
 */
public class ContactsAddActivity extends SimpleBaseActivity implements View.OnClickListener {
	private Intent intent;
	private SortContact contact;
	@ViewId(id = R.id.tv_title)
	private TextView titleView;
	@ViewId(id = R.id.tv_yes)
	private TextView saveView;
	@ViewId(id = R.id.tv_name_tip)
	private TextView nameTipView;
	@ViewId(id = R.id.lyt_header)
	private RelativeLayout headerLayout;
	@ViewId(id = R.id.ll_addoredit)
	private LinearLayout addEditLayout;
	@ViewId(id = R.id.lv_contacts)
	private StickyHeadersListView contactsListView;
	@ViewId(id = R.id.et_contact_name)
	private EditText nameEdit;
	@ViewId(id = R.id.et_contact_phone)
	private EditText phoneEdit;
	private String typeId;
	private ContactsExpandAdapter adapter;
	private String name;
	private String phone;
	private List<SortContact> contacts = new ArrayList<>();
	/**
	 * The no-argument Handler binds to the Looper of the thread building the activity, which is
	 * the main thread, so adapter and view work here runs on the UI thread.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (adapter == null) {
				adapter = new ContactsExpandAdapter();
				contactsListView.setAdapter(adapter);

			}
			// The message carries no data: contacts was already reassigned by the reader thread
			// before it sent the message.
			adapter.setContacts(contacts);
			dismissLoading();

			super.handleMessage(msg);
		}

	};

	private List<ContactUpdateBean> updateContacts = new ArrayList<>();
	private List<SortContact> selectedContacts = new ArrayList<>();
	/**
	 * A snapshot from Hawk under "contacts"; it is null when nothing is stored and is used only by
	 * isPhoneUnique.
	 */
	private ArrayList<SortContact> localContacts;

	public static Intent createIntent(Context context, SortContact contact, String type) {
		Intent intent = new Intent(context, ContactsAddActivity.class);
		intent.putExtra("user", contact);
		intent.putExtra("typeId", type);
		Log.i("ID", type);
		return intent;

	}

	/**
	 * 根据首字母分类联系人
	 */
	public static List<Section<SortContact>> groupByLetter(List<SortContact> list) {
		DataManager dataManager = new DataManager();
		List<Section<SortContact>> data = new ArrayList<>();
		for (SortContact user : list) {
			// getSpelling must return at least one character, or substring throws. For example, a
			// spelling "zhang" gives "Z", while "123" gives "1", which fails [A-Z] and becomes
			// "#".
			String letter = dataManager.getSpelling(user.getName()).substring(0, 1).toUpperCase();
			if (!letter.matches("[A-Z]")) {
				letter = "#";
			}
			user.setSortLetters(letter);
		}
		// 根据a-z进行排序
		Collections.sort(list, new SortLettersComparator());
		for (SortContact user : list) {
			Section<SortContact> section = new Section<>(user.getSortLetters(), new ArrayList<SortContact>());
			// Sections are matched through contains and indexOf, which use Section.equals; each
			// contact is appended to the first section equal to its own.
			if (!data.contains(section)) {
				data.add(section);
			}
			data.get(data.indexOf(section)).getItems().add(user);
		}
		return data;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_add_contacts;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		initTitle();
		initListMode();
		bindListeners();
	}

	private void initListMode() {
		// typeId must be non-null here; with no "typeId" extra, equals throws.
		if (typeId.equals("0") || typeId.equals("2")) {
			addEditLayout.setVisibility(View.VISIBLE);
			nameTipView.setVisibility(View.VISIBLE);
			contactsListView.setVisibility(View.GONE);

		} else {
			nameTipView.setVisibility(View.GONE);
			addEditLayout.setVisibility(View.GONE);
			contactsListView.setVisibility(View.VISIBLE);


			contactsListView.setOnItemClickListener(new StickyHeadersListView.SectionItemClickListener() {

				@Override
				public void onSectionItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.cb_select);
					// The model flag, the row's CheckBox and selectedContacts are switched
					// together, so a second tap on the same row undoes the first.
					if (adapter.getChild(section, position).isChecked()) {
						adapter.getChild(section, position).setIsChecked(false);
						cb.setChecked(false);
						selectedContacts.remove(adapter.getChild(section, position));
					} else {
						adapter.getChild(section, position).setIsChecked(true);
						cb.setChecked(true);
						selectedContacts.add(adapter.getChild(section, position));
					}

				}

				@Override
				public void onSectionHeaderClick(AdapterView<?> parent, View view, int section, long id) {

				}
			});

			loadContacts();
		}

	}

	private void loadContacts() {
		// Hawk.get gives null for an absent key; isPhoneUnique treats that as nothing to compare
		// against.
		localContacts = Hawk.get("contacts");
		titleView.setText("通讯录添加");
		showLoading("加载通讯录中~");
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread; the UI only sees the result after the Handler message
				// arrives.
				contacts = ContactReader.readContacts(ContactsAddActivity.this);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void bindListeners() {
		saveView.setOnClickListener(this);
		headerLayout.setOnClickListener(this);

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Typing or pasting past 30 characters cuts the text to its first 30 and moves the
				// cursor to the end. A 35-character paste becomes 30, and the re-entrant call sees
				// length 30, so it stops.
				if (s.length() > 30) {
					nameEdit.setText(s.subSequence(0, 30));
					nameEdit.setSelection(30);//设置光标在最后  
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The 11-character limit counts spaces too, although collectContact strips spaces
				// afterwards.
				if (s.length() > 11) {
					phoneEdit.setText(s.subSequence(0, 11));
					phoneEdit.setSelection(11);//设置光标在最后  
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initTitle() {
		if (intent != null) {
			// A SortContact in the "user" extra switches the screen to editing, with the form
			// prefilled.
			contact = (SortContact) intent.getSerializableExtra("user");
			typeId = intent.getStringExtra("typeId");
			if (contact != null) {
				nameEdit.setText(contact.getName());
				phoneEdit.setText(contact.getPhone());
				titleView.setText("编辑联系人");
			} else {
				titleView.setText("添加联系人");
			}
		} else {
			titleView.setText("添加联系人");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.lyt_header:
			finish();
			MobclickAgent.onEvent(this, "nav_addcontact_back");
			break;
		case R.id.tv_yes:
			Map<String, Object> map = new HashMap<>();
			map.put("service", "bitauto.updatecontacts");
			map.put("user_id", UserManager.getInstance().getUserId());
			// typeId maps to the source sent to the server: "0" sends "2", "1" sends "1", and any
			// other value sends "3".
			if (typeId.equals("0")) {
				map.put("source", "2");
				collectContact(map);
			} else if (typeId.equals("1")) {
				// Only the list mode with typeId "1" checks for duplicates before submitting.
				if (isPhoneUnique()) {
					map.put("source", "1");
					submitContacts(map);
				} else {
					ToastUtils.showToast("手机号已存在");
				}
			} else {
				map.put("source", "3");
				collectContact(map);
			}

			MobclickAgent.onEvent(this, "nav_addcontact_enter");
			break;

		default:
			break;
		}
	}

	private void collectContact(Map<String, Object> map) {
		name = nameEdit.getText().toString().trim();
		// The name is only trimmed, while every space is removed from the phone. The checks run in
		// order: phone empty, name characters, mobile format, then name empty.
		phone = phoneEdit.getText().toString().replaceAll(" ", "");
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showToast("手机号必填");
		} else {

			if (ValidateUtils.hasIllegalChars(name)) {
				ToastUtils.showToast("姓名不可用数字或特殊字符");

			} else if (!ValidateUtils.isMobile(phone)) {
				ToastUtils.showToast("手机号错误");
			} else if (TextUtils.isEmpty(name)) {
				ToastUtils.showToast("姓名必填");
			} else {
				// Form mode always submits exactly one contact. A new contact uses the id "0".
				selectedContacts.clear();
				if (contact != null) {
					// typeId "0" builds the three-argument contact; other types also carry the
					// source id and clue id, which are 0 and 0 for a new contact.
					if (typeId.equals("0")) {
						selectedContacts.add(new SortContact(contact.getContactId(), name, phone));
					} else {
						selectedContacts
								.add(new SortContact(contact.getContactId(), name, phone, "", contact
										.getContacts_source_id(), contact.getClue_id()));
					}
				} else {
					if (typeId.equals("0")) {
						selectedContacts.add(new SortContact("0", name, phone));
					} else {
						selectedContacts.add(new SortContact("0", name, phone, "", 0, 0));
					}
				}
				submitContacts(map);
			}
		}

	}

	// 添加联系人
	private void submitContacts(Map<String, Object> map) {
		// selectedContacts is never null, so in practice this is the size check, which shows a
		// toast when no row is ticked.
		if (selectedContacts != null && selectedContacts.size() > 0) {
			updateContacts.clear();
			for (int i = 0; i < selectedContacts.size(); i++) {
				updateContacts.add(new ContactUpdateBean(selectedContacts.get(i)));
			}
			map.put("contacts", updateContacts);
			// Save stays disabled until the success or the error callback re-enables it, so a
			// second tap cannot post the same contacts twice.
			saveView.setEnabled(false);
			new NetworkRequester(this, 6).requestXml(String.class, map, "1",
					new HttpErrorCallback<String>() {
						@Override
						public void onResponse(String response, String message) {
							// The screen closes only for a logged-in user; otherwise it stays open
							// with save enabled again.
							if (UserManager.getInstance().isLoggedIn()) {
								if (typeId.equals("2")) {
									Intent intent = new Intent();
									// For typeId "2" the caller gets back the name and phone that
									// were sent.
									intent.putExtra("name", name);
									intent.putExtra("phone", phone);
									setResult(RESULT_OK, intent);
								} else {
									setResult(RESULT_OK);
								}
								finish();
							}
							if (response != null) {
								LogUtil.log(response);
							}
							saveView.setEnabled(true);
						}

						@Override
						public void showHttpError(HttpErrorBean bean) {
							super.showHttpError(bean);
							saveView.setEnabled(true);
						}
					});
		} else {
			ToastUtils.showToast("未选择联系人");
		}

	}

	private boolean isPhoneUnique() {
		// With no stored contacts or no selection there is nothing to clash with, so the selection
		// counts as unique.
		if(localContacts == null || localContacts.isEmpty() || selectedContacts.isEmpty()){
			return true;
		}
		for(SortContact localContact : localContacts){
			for(SortContact selectedContact : selectedContacts){
				// A clash needs both name and phone to match one stored contact. A selected
				// contact with a stored phone but a different name still passes.
				if(selectedContact.getName().equals(localContact.getName())&&selectedContact.getPhone().equals(localContact.getPhone())){
					return false;
				}
			}
		}
		return true;
	}

}
