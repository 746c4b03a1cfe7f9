/*
 * Screen for viewing or binding the user's bank card. onCreate sets the title, wires clicks, then
 * refreshBankInfo fills the form from UserManager's cached user info. It either locks the form or
 * preloads the bank list into a popup. Picking a bank sets selectedBank and bankName, which
 * validateInput and submitBindCard read. tv_yes either opens the modify screen (when its text
 * equals the modify string) or validates the form, confirms the spaced card number in a dialog and
 * submits. Returning from the modify screen with request code 1 runs refreshBankInfo again.
 */
package com.drarono.cheguwen.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.BankAdapter;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.BankBean;
import com.drarono.cheguwen.bean.BindBankInfoBean;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.PopupWindowUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定银行卡的界面
 *
 */
public class BindBankCardActivity extends SimpleBaseActivity implements View.OnClickListener
{
	@ViewId(id = R.id.tv_title)
	private TextView tvTitle;
	@ViewId(id = R.id.lyt_header)
	private RelativeLayout lytHeader;
	@ViewId(id = R.id.tv_yes)
	private TextView tvYes;
	
	@ViewId(id = R.id.tv_bank_name)
	private TextView tvBankName;
	@ViewId(id = R.id.et_card_num)
	private EditText etCardNum;
	@ViewId(id = R.id.et_user_name)
	private EditText etUserName;

	/**
	 * Name shown in tvBankName and sent on submit; null or blank makes validateInput reject the
	 * form.
	 */
	private String bankName;
	private ListView bankListView;
	/**
	 * Null until the first non-empty load; a tap on the bank name uses null or empty to decide to
	 * fetch.
	 */
	private List<BankBean> bankList;
	private BankAdapter bankAdapter;
	private PopupWindow popupWindow;
	private BindBankInfoBean bindInfo = new BindBankInfoBean();
	private UserInfoBean userInfo;
	/**
	 * Kept so the anonymous dialog listener can build the modify intent.
	 */
	private Context context;
	/**
	 * Supplies bank_code on submit; set by a list click or by the preselection in loadBankList.
	 */
	private BankBean selectedBank;

	public static Intent newIntent(Context context)
	{
		return new Intent(context, BindBankCardActivity.class);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_bind_card;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		initTitle();
		bindListeners();
		refreshBankInfo();
	}

	/**
	 * This has two states. With a card bound, all fields are locked and tv_yes reads "modify".
	 * Without one, only the name is locked and the bank list is preloaded without showing. It runs
	 * again when the modify screen returns. The modify screen (isModifyMode) always takes the second state.
	 */
	private void refreshBankInfo()
	{
		userInfo = UserManager.getInstance().getUserInfo();
		if (userInfo != null)
		{
			etUserName.setText(userInfo.getUser_true_name());
			etCardNum.setText(isModifyMode() ? "" : StringUtils.maskString(userInfo.getBank_card_no(), 4));
			if (!isModifyMode() && !TextUtils.isEmpty(userInfo.getBank_card_no()))
			{
				etCardNum.setEnabled(false);
				etUserName.setEnabled(false);
				tvBankName.setEnabled(false);
				tvYes.setText(getString(R.string.modify));
				tvBankName.setText(userInfo.getBank_name());
			}
			else
			{
				etUserName.setEnabled(false);// 禁用用户名输入框
				// 读取银行卡列表
				initPopupList();
				loadBankList(false);
			}
		}
	}

	/**
	 * True in BindBinkModifyActivity: the form stays open for a new card over the bound one.
	 */
	protected boolean isModifyMode()
	{
		return false;
	}

	private void initPopupList()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.pop_list_layout, null);
		// The popup is created once per refresh and reused for every later showing.
		popupWindow = PopupWindowUtils.createPopupWindow(this, view, 200, 300);
		// 进行adapter的设置
		bankListView = (ListView) view.findViewById(R.id.lv_pop);
		bankAdapter = new BankAdapter(this);
		bankListView.setAdapter(bankAdapter);// ListView的适配器初始化
		bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes bankList, the same list handed to the adapter, so rows and
				// entries line up.
				selectedBank = bankList.get(position);
				bankName = selectedBank.getBank_name();
				tvBankName.setText(bankName);
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * isShow is true only for loads started by a tap, so the popup opens once data arrives.
	 */
	private void loadBankList(final boolean isShow)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("service", "bitauto.getbanklist");

		new NetworkRequester(this).requestJson(new TypeToken<List<BankBean>>()
		{
		}, params, "1", new HttpErrorCallback<List<BankBean>>()
		{

			@Override
			public void onResponse(List<BankBean> response, String message)
			{
				// Undoes the disable set in onClick, on every reply including an empty one.
				tvBankName.setEnabled(true);

				// An empty or null reply leaves bankList unchanged, so if it was never set, the
				// next tap fetches again.
				if (response == null || response.isEmpty())
				{
					return;
				}
				bankList = response;
				bankAdapter.setData(bankList);

				// The bank named by R.string.bank_cmb is preselected. If no entry matches, the
				// list scrolls to position 0 and no bank is chosen, so the prompt shows again.
				bankName = getString(R.string.bank_cmb);
				tvBankName.setText(bankName);
				tvBankName.setTextColor(getResources().getColor(R.color.black));

				int selectedPosition = 0;
				for (int i = 0, count = bankList.size(); i < count; i++)
				{
					if (bankName.equals(bankList.get(i).getBank_name()))
					{
						selectedBank = bankList.get(i);
						selectedPosition = i;
						break;
					}
				}
				if (selectedBank == null)
				{
					bankName = null;
					tvBankName.setText(R.string.bank_select);
					tvBankName.setTextColor(Color.parseColor("#808080"));
				}
				bankListView.setSelection(selectedPosition);

				// Shown only for tap-triggered loads, and not if the popup is already open.
				if (!popupWindow.isShowing() && isShow)
				{
					popupWindow.showAsDropDown(tvBankName, AppConfig.screenWidth, 0);
				}
			}

			@Override
			public void showHttpError(HttpErrorBean httpError)
			{
				// On failure the field is re-enabled and shows the grey select prompt.
				tvBankName.setEnabled(true);
				tvBankName.setText(R.string.bank_select);
				tvBankName.setTextColor(Color.parseColor("#808080"));
			}
		});
	}

	private void bindListeners()
	{
		lytHeader.setOnClickListener(this);
		tvYes.setOnClickListener(this);
		tvBankName.setOnClickListener(this);
	}

	private void initTitle()
	{
		userInfo = UserManager.getInstance().getUserInfo();
		// The title depends only on whether a card number is already stored for the user.
		if (!TextUtils.isEmpty(userInfo.getBank_card_no()))
		{
			tvTitle.setText(getString(R.string.bind_card));
		}
		else
		{
			tvTitle.setText(getString(R.string.bank_card_bind));
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_bank_name:
			// Disabled while loading to block repeated taps; the load callbacks enable it again.
			tvBankName.setEnabled(false);
			if (bankList == null || bankList.isEmpty())
			{
				// 加载银行列表
				loadBankList(true);
			}
			else
			{
				tvBankName.setEnabled(true);
				bankAdapter.notifyDataSetChanged();
				popupWindow.showAsDropDown(tvBankName, AppConfig.screenWidth, 0);
			}
			break;
		case R.id.lyt_header:
			finish();
			// tvYes reads modify only in the locked bound state, so this picks the analytics event
			// for that state.
			if (getString(R.string.modify).equals(tvYes.getText().toString()))
			{
				MobclickAgent.onEvent(this, "nav_alterbcard_back");// 修改银行卡信息首页返回
			}
			else
			{
				MobclickAgent.onEvent(this, "nav_bankcard_back");// 银行卡信息首页返回
			}

			break;

		case R.id.tv_yes:
			// The button text doubles as the mode flag set by refreshBankInfo.
			if (getString(R.string.modify).equals(tvYes.getText().toString()))
			{
				com.feedss.lib.util.DialogUtils.showDialog(this, null, getString(R.string.bank_modify_msg_prompt), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							Intent intent = BindBinkModifyActivity.createIntent(context);
							// Request code 1 is matched in onActivityResult to reload the form
							// after the modify screen closes.
							startActivityForResult(intent, 1);
							break;
						}
					}
				});

			}
			else
			{
				if (validateInput())
				{
					View layout = View.inflate(this, R.layout.view_bind_card_tip, null);
					TextView tvBankNameTip = (TextView) layout.findViewById(R.id.tv_bank_name_tip);
					TextView tvBankCodeTip = (TextView) layout.findViewById(R.id.tv_bank_code_tip);
					tvBankNameTip.setText(getString(R.string.bank_confirm_message) + bankName);
					StringBuilder bankCardBuilder = new StringBuilder(getString(R.string.bank_account));
					String cardNum = etCardNum.getText().toString().trim();
					// 银行卡号加上空格
					for (int i = 0; i < cardNum.length(); i++)
					{
						// Puts a space before each group of four digits, e.g. "1234567890" becomes
						// " 1234 5678 90" after the account label.
						if (i % 4 == 0)
						{
							bankCardBuilder.append(" ");
						}
						bankCardBuilder.append(cardNum.charAt(i));
					}
					tvBankCodeTip.setText(bankCardBuilder.toString());
					
					AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(layout)
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									submitBindCard();
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}
			}
			break;
		}
	}

	private boolean validateInput()
	{
		// The length rule of 10 to 20 characters is checked on untrimmed text, before the
		// emptiness checks.
		if (etCardNum.getText().toString().length() < 10 || etCardNum.getText().toString().length() > 20)
		{
			ToastUtils.showToast(getString(R.string.bank_number_error));
			return false;
		}
		if (TextUtils.isEmpty(etUserName.getText().toString().trim())
				|| TextUtils.isEmpty(etCardNum.getText().toString()) || TextUtils.isEmpty(bankName)
				|| TextUtils.isEmpty(bankName.trim()))
		{
			ToastUtils.showToast(getString(R.string.bank_msg_miss));
			return false;
		}
		return true;
	}

	/**
	 * 网络提交绑定信息
	 */
	private void submitBindCard()
	{
		// Reads selectedBank's code, so a bank must have been picked or preselected before the
		// user confirms.
		UserInfoBean userInfoBean = UserManager.getInstance().getUserInfo();
		Map<String, String> params = new HashMap<String, String>();
		params.put("service", "bitauto.bindbankcard");
		params.put("user_id", userInfoBean.getUser_id());
		params.put("bank_name", bankName.trim());
		params.put("bank_code", selectedBank.getBank_code());
		params.put("bank_card_no", etCardNum.getText().toString().trim());

		bindInfo.setBank_code(selectedBank.getBank_code());
		bindInfo.setBank_name(bankName.trim());
		bindInfo.setBankcard_num(etCardNum.getText().toString().trim());

		new NetworkRequester(this, 6).requestXml(String.class, params, "1",
				new HttpErrorCallback<String>()
				{
					@Override
					public void onResponse(String response, String message)
					{
						// On success the cached user info gets the new card and bank, so later
						// screens reading UserManager see the binding, then the screen closes.
						ToastUtils.showToast(getString(R.string.bank_submit_success));
						UserManager.getInstance().setBindStatusTip(getString(R.string.bank_binded));
						UserInfoBean infobean = UserManager.getInstance().getUserInfo();
						infobean.setBank_card_no(etCardNum.getText().toString().trim());
						infobean.setBank_name(bankName.trim());
						finish();
					}
				});

		// The analytics event is sent as soon as the request is issued, not after it succeeds.
		if (!isModifyMode())
		{
			MobclickAgent.onEvent(this, "nav_bankcard_enter");// 提交绑定银行卡信息
		}
		else
		{
			MobclickAgent.onEvent(this, "nav_alterbcard_enter");// 银行卡编辑页面完成绑定
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 1:
			// Rebuilds the form from the user info, which may have been updated by the modify
			// screen.
			refreshBankInfo();
			break;
		}
	}
}
