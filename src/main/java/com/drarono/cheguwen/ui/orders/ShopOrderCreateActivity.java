/*
 * Builds a new shop-sourced order. Brand, series, style and city arrive as intent extras and are
 * copied into an OrderDetail. A carstyledetail request then fills the colors, dealers and
 * promotion text and preselects the first of each. The user can change the color, dealer and
 * customer through picker activities, whose results update orderDetail and the views. The two
 * submit buttons are enabled only while color id, dealer name and customer name are all non-empty;
 * either one posts a createorder request that differs only in is_send_msg, and success returns to
 * the main activity.
 */
package com.drarono.cheguwen.ui.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.CarColor;
import com.drarono.cheguwen.bean.CarDealer;
import com.drarono.cheguwen.bean.CarSeries;
import com.drarono.cheguwen.bean.CarStyle;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.OrderDetail;
import com.drarono.cheguwen.bean.ShopCarStyleDetail;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.ContactSelectActivty;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShopOrderCreateActivity extends SimpleBaseActivity implements View.OnClickListener {

	@ViewId(R.id.tv_order_select_shop)
	TextView shopNameText;

	@ViewId(R.id.ly_order_select_custom)
	RelativeLayout customLayout;

	@ViewId(R.id.tv_order_select_custom)
	TextView customNameText;

	@ViewId(R.id.et_order_select_phone)
	TextView customPhoneText;

	@ViewId(R.id.tv_pay_type)
	TextView payTypeText;

	@ViewId(R.id.tv_pay_amount)
	TextView payAmountText;

	@ViewId(R.id.btn_order_cancel)
	TextView cancelButton;

	@ViewId(R.id.btn_order_send)
	TextView sendButton;

	@ViewId(R.id.lyt_detail)
	LinearLayout detailLayout;

	@ViewId(R.id.ly_need_loading)
	View loadingView;

	@ViewId(R.id.tv_title)
	private TextView titleText;
	@ViewId(R.id.lyt_header)
	private RelativeLayout headerLayout;
	@ViewId(R.id.tv_yes)
	private TextView yesText;
	/**
	 * Set only when the style detail request succeeds. submitOrder reads its activity_content, so
	 * a submit needs that response to have arrived.
	 */
	private ShopCarStyleDetail carStyleDetail;

	@Override
	public int getLayoutId() {
		return R.layout.shop_activity_create_new_order;
	}

	@ViewId(R.id.scrollView_parent)
	ScrollView parentScroll;
	@ViewId(R.id.scrollView_child)
	ScrollView childScroll;
	@ViewId(R.id.iv_order_car)
	CornerMarkImageview carImage;
	@ViewId(R.id.tv_order_car_series)
	TextView carSeriesText;
	@ViewId(R.id.tv_order_car_type)
	TextView carTypeText;
	@ViewId(R.id.tv_order_car_price)
	TextView carPriceText;
	@ViewId(R.id.tv_activity_news)
	TextView activityNewsText;
	@ViewId(R.id.ly_order_select_outer_color)
	RelativeLayout outerColorLayout;
	@ViewId(R.id.tv_order_select_outer_color)
	TextView outerColorText;
	@ViewId(R.id.v_order_select_outer_color_rgb)
	View outerColorRgbView;
	@ViewId(R.id.ly_order_select_shop)
	RelativeLayout shopLayout;

	/**
	 * The single order being built. Each picker receives it as the order extra, and each accepted
	 * result is written back into it.
	 */
	OrderDetail orderDetail = new OrderDetail();
	/**
	 * Both start empty and are replaced by the lists from the style detail response or from a
	 * picker result. Pickers receive whatever is current.
	 */
	private ArrayList<CarColor> colorList = new ArrayList<>();
	private ArrayList<CarDealer> dealerList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CarStyle carStyle = (CarStyle) getIntent().getSerializableExtra("style");
		CarSeries serial = (CarSeries) getIntent().getSerializableExtra("serial");
		City city = (City) getIntent().getSerializableExtra("city");
		CarBrand brand = (CarBrand) getIntent().getSerializableExtra("brand");
		orderDetail.setBrand(brand);
		orderDetail.setSerial(serial);
		orderDetail.setStyle(carStyle);
		orderDetail.setCity(city);

		// The layout nests one ScrollView inside another. A touch on the inner view asks its
		// parent not to intercept, so the inner view scrolls; a touch on the outer view lifts that
		// request again. Both listeners return false so normal scrolling still runs.
		parentScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				childScroll.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		childScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// initCarViews starts the network load. updateSubmitButtons then sets the buttons to match
		// the current orderDetail before any picker returns.
		initCarViews();
		bindClickListeners();
		updateSubmitButtons();
	}

	private void initCarViews() {
		titleText.setText(R.string.title_activity_create_new_order);
		yesText.setVisibility(View.INVISIBLE);
		detailLayout.setVisibility(View.GONE);
		carTypeText.setVisibility(View.VISIBLE);
		carSeriesText.setVisibility(View.VISIBLE);
		carPriceText.setVisibility(View.VISIBLE);
		ImageUtils.display(orderDetail.getCar_style_img(), carImage.getIv_car(), ImageUtils.carStyleOptions);
		// Source 2 is fixed here for the corner mark, the same code OrderHelper routes to
		// ShopOrderDetailActivity.
		carImage.setSource(2);
		// Year, brand and series are joined with no separator.
		carSeriesText.setText(orderDetail.getCar_year_name() + orderDetail.getMbrand_name() + orderDetail.getSerial_name());
		carTypeText.setText(orderDetail.getCar_style_name());
		loadCarStyleDetail();
	}

	private void bindClickListeners() {
		outerColorLayout.setOnClickListener(this);
		shopLayout.setOnClickListener(this);
		customLayout.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		headerLayout.setOnClickListener(this);
	}

	private void fillDealerInfo(OrderDetail orderDetail) {
		// Only a chosen color is drawn. Its rgb string must be in a form Color.parseColor accepts,
		// or that call throws IllegalArgumentException.
		if (!TextUtils.isEmpty(orderDetail.getExterior_color_id())) {
			outerColorText.setText(orderDetail.getExterior_color());
			outerColorRgbView.setBackgroundColor(Color.parseColor(orderDetail.getExterior_color_rgb()));
		}
		// Uses the first dealer in dealerList, not the one stored in orderDetail, along with that
		// dealer's first pay type. A price of 0 or 0.00 is replaced by the no-quote text:
		// refer_price 0.00 shows 暂无报价 instead of 0.00万元.
		if (dealerList.size() != 0) {
			shopNameText.setText(dealerList.get(0).getDealer_full_name());
			String carPrice = dealerList.get(0).getRefer_price();
			carPriceText.setText("商场价：" + carPrice + "万元");
			if (carPrice.equals("0") || carPrice.equals("0.00"))
				carPriceText.setText("暂无报价");
			payTypeText.setText(dealerList.get(0).getPay_type_list().get(0).getName());
			payAmountText.setText(dealerList.get(0).getPay_type_list().get(0).getAmount());
		}
	}

	/**
	 * Reads dealer, price and payment straight from orderDetail, so it shows whatever the last
	 * setDealer call put there. The same 0 / 0.00 check applies.
	 */
	private void fillDealerInfoFromDetail(OrderDetail orderDetail) {
		shopNameText.setText(orderDetail.getDealer_name());
		String carPrice = orderDetail.getRefer_price();
		carPriceText.setText("商城价：" + carPrice + "万元");
		if (carPrice.equals("0") || carPrice.equals("0.00"))
			carPriceText.setText("暂无报价");
		payTypeText.setText(orderDetail.getPay_name());
		payAmountText.setText(orderDetail.getPay_amount());
	}

	private void fillCustomerInfo(OrderDetail orderDetail) {
		customNameText.setText(orderDetail.getCustomer_name());
		customPhoneText.setText(orderDetail.getCustomer_phone());
		// The listener reads the activity's orderDetail at click time and dials only when a phone
		// is present. ACTION_DIAL opens the dialer without placing the call.
		customPhoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(ShopOrderCreateActivity.this.orderDetail.getCustomer_phone())) {
					Uri uri = Uri.parse("tel:" + ShopOrderCreateActivity.this.orderDetail.getCustomer_phone());
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Tapping the header closes the screen without saving anything.
			case R.id.lyt_header:
				finish();
				MobclickAgent.onEvent(this, "order_create_cancel_shop");
				break;
			case R.id.ly_order_select_outer_color:
				// The color picker gets the current order, the color list and color index 0. Its
				// result also brings back a fresh dealer list.
				Intent intent = new Intent(this, SelectColorActivity.class);
				intent.putExtra("order", orderDetail);
				intent.putExtra("color", 0);
				intent.putExtra("color_list", colorList);
				startActivityForResult(intent, REQUEST_CODE_SELECT_OUTER_COLOR);
				MobclickAgent.onEvent(this, "order_create_carcolor_shop");
				break;
			case R.id.ly_order_select_shop:
				Intent dealerIntent = new Intent(this, SelectDealerActivity.class);
				dealerIntent.putExtra("order", orderDetail);
				dealerIntent.putExtra("dealer_list", dealerList);
				startActivityForResult(dealerIntent, REQUEST_CODE_SELECT_DEALER);
				MobclickAgent.onEvent(this, "order_create_4s");
				break;
			case R.id.ly_order_select_custom:
			// 客户选择
			{
				Intent contactIntent = ContactSelectActivty.createIntent(this, "1");
				startActivityForResult(contactIntent, REQUEST_CODE_SELECT_CUSTOM);
				MobclickAgent.onEvent(this, "order_create_client_shop");
			}
			break;
			// btn_order_cancel submits with is_send_msg 0 and btn_order_send with 1; both go
			// through the same request.
			case R.id.btn_order_cancel:
				submitOrder(0);
				MobclickAgent.onEvent(this, "order_create_save_shop");
				break;
			case R.id.btn_order_send:
				submitOrder(1);
				MobclickAgent.onEvent(this, "order_create_sent_shop");
				break;
		}
	}

	/**
	 * These request codes only need to be distinct, because onActivityResult switches on them.
	 */
	static final int REQUEST_CODE_SELECT_OUTER_COLOR = 10001; // 选择车色
	static final int REQUEST_CODE_SELECT_DEALER = 10004; // 选择商城
	static final int REQUEST_CODE_SELECT_CUSTOM = 10003; // 选择客户

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so backing out of a picker leaves orderDetail
		// and the buttons unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_SELECT_OUTER_COLOR:// 选择车色
					// The empty flag stores a blank CarColor, clearing the chosen color. The
					// returned dealer list replaces dealerList and its first entry becomes the
					// order's dealer, so the picker must return a non-empty list.
					if (data.getBooleanExtra("empty", false)) {
						orderDetail.setExColor(new CarColor());
					} else {
						orderDetail.setExColor((CarColor) data.getSerializableExtra("color"));
					}
					dealerList = (ArrayList<CarDealer>) data.getSerializableExtra("dealer_list");
					orderDetail.setDealer(dealerList.get(0));
					fillDealerInfo(orderDetail);
					break;
				case REQUEST_CODE_SELECT_DEALER:// 选择商场
					// "dealer" is an index into the list the picker returns (it fetches its own
					// when handed an empty one), defaulting to 0.
					dealerList = (ArrayList<CarDealer>) data.getSerializableExtra("dealer_list");
					int dealerIndex = data.getIntExtra("dealer", 0);
					CarDealer dealer = dealerList.get(dealerIndex);
					orderDetail.setDealer(dealer);
					fillDealerInfoFromDetail(orderDetail);
					break;
				// Without data nothing is stored, but fillCustomerInfo still redraws from the
				// current orderDetail.
				case REQUEST_CODE_SELECT_CUSTOM:
					// 客户选择
					if (data != null) {
						SortContact sortContact = (SortContact) data.getSerializableExtra("user");
						LogUtil.log(sortContact.toString());

						orderDetail.setCustomer_name(sortContact.getName());
						orderDetail.setCustomer_phone(sortContact.getPhone());
					}
					fillCustomerInfo(orderDetail);
					break;
			}
			// Rechecked after every accepted result, because any picker can fill or clear one of
			// the three required fields.
			updateSubmitButtons();
		}
	}

	private void updateSubmitButtons() {
		// Both buttons change together: a single empty field among color id, dealer name and
		// customer name disables both.
		if (TextUtils.isEmpty(orderDetail.getExterior_color_id())/* empty outer color */
				|| TextUtils.isEmpty(orderDetail.getDealer_name()) /* empty shop */
				|| TextUtils.isEmpty(orderDetail.getCustomer_name()) /* empty customer */) {
			cancelButton.setEnabled(false);
			sendButton.setEnabled(false);
		} else {
			cancelButton.setEnabled(true);
			sendButton.setEnabled(true);
		}
	}

	/**
	 * Both buttons are disabled first so a second tap cannot start another request. Only the error
	 * path turns them back on; success leaves the screen.
	 */
	private void submitOrder(int sendMsg) {
		sendButton.setEnabled(false);
		cancelButton.setEnabled(false);
		Map<String, String> args = new HashMap<>();
		args.put("service", "bitauto.createorder");
		args.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
		args.put("customer_name", orderDetail.getCustomer_name());// 客户姓名
		args.put("customer_phone", orderDetail.getCustomer_phone());// 客户电话
		args.put("car_style_id", orderDetail.getCar_style_id());// 车款ID
		args.put("exterior_color_id", StringUtils.orZero(orderDetail.getExterior_color_id()));// 外观颜色ID
		args.put("dealer_id", StringUtils.orZero(orderDetail.getDealer_id()));// 4S\商场ID
		args.put("dealer_name", StringUtils.orZero(orderDetail.getDealer_name()));// 4S\商场名称
		args.put("city_id", orderDetail.getCity_id());// 城市ID
		args.put("is_send_msg", sendMsg + "");// 是否发送短信 0、不发送 1、发送
		args.put("car_style_photo", orderDetail.getCar_style_img());// 车型图片
		args.put("car_style_msrp", orderDetail.getCar_style_msrp());// 车型官方指导价
		args.put("transaction_price", orderDetail.getRefer_price());// 车型交易价格
		args.put("project_id", orderDetail.getProject_id() + "");// 项目ID
		args.put("product_id", orderDetail.getProduct_id() + "");// 产品ID
		args.put("product_name", orderDetail.getProduct_name());// 产品名称
		args.put("pay_code", orderDetail.getPay_code());// 付款方式识别码
		args.put("pay_amount", orderDetail.getPay_amount());
		// Reads the loaded style detail, so this request depends on loadCarStyleDetail having
		// succeeded first.
		args.put("activity_content", carStyleDetail.getActivity_content());
		// Sends whatever AppConfig.orderSource currently holds. OrderHelper overwrites it whenever
		// an order or commission detail is opened.
		args.put("source", AppConfig.orderSource + "");// 平台来源
		new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
		}, args, "3", new HttpErrorCallback<String>() {

			@Override
			public void showHttpError(HttpErrorBean responseException) {
				// Code -301 shows a dialog that can open PersonalInfoActivity, and
				// setCancelable(false) forces a choice between its two buttons. Any other code
				// falls back to the callback's default error display.
				if (responseException.getRcode() == -301) {
					new AlertDialog.Builder(ShopOrderCreateActivity.this).setTitle("提示")
							.setMessage("您还尚未通过实名认证")
							.setPositiveButton("前去认证", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(PersonalInfoActivity.newIntent(ShopOrderCreateActivity.this));
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setCancelable(false)
							.create()
							.show();

				} else {
					super.showHttpError(responseException);
				}
				// Re-enables both buttons so the user can retry, then passes the code to
				// AccountUtils.handleAccountBanned.
				sendButton.setEnabled(true);
				cancelButton.setEnabled(true);
				AccountUtils.handleAccountBanned(ShopOrderCreateActivity.this, responseException.getRcode());
			}

			@Override
			public void onResponse(String orderId, String msg) {
				// The returned order id is not used here; only the message is shown.
				ToastUtils.showToast(msg);
				// creatingOrder is set before the main activity starts.
				AppConfig.creatingOrder = true;
				AccountUtils.startMainActivity(ShopOrderCreateActivity.this);
			}
		});
	}

	void loadCarStyleDetail() {
		// The LoadingHelper wraps loadingView and is handed to the request as its progress
		// presenter.
		presenter = new LoadingHelper(this, loadingView);
		Map<String, String> args = new HashMap<>();
		args.put("service", "bitauto.carstyledetail");
		args.put("city_id", orderDetail.getCity_id());
		args.put("style_id", orderDetail.getCar_style_id());
		new NetworkRequester(this).requestXmlWithProgress(ShopCarStyleDetail.class, args, presenter, "3",
				new HttpErrorCallback<ShopCarStyleDetail>() {

					@Override
					public void onResponse(ShopCarStyleDetail response, String msg) {
						carStyleDetail = response;
						if (!TextUtils.isEmpty(carStyleDetail.getActivity_content())) {
							activityNewsText.setText(StringUtils.addLineBreaks(carStyleDetail.getActivity_content()));
						}
						// The response lists replace dealerList and colorList, and the first color
						// and first dealer are preselected when present.
						dealerList = (ArrayList<CarDealer>) response.getDealer_list();
						colorList = (ArrayList<CarColor>) carStyleDetail.getCar_color_list();
						if (!colorList.isEmpty()) {
							orderDetail.setExColor(colorList.get(0));
						}
						if (!dealerList.isEmpty()) {
							orderDetail.setDealer(dealerList.get(0));
						}
						// fillDealerInfo draws the first dealer. fillDealerInfoFromDetail then
						// overwrites shop name, price and payment from orderDetail, so its values
						// are the ones that stay on screen.
						fillDealerInfo(orderDetail);
						fillDealerInfoFromDetail(orderDetail);
					}
				});
	}
}
