/*
 * Builds a new car order from the brand, series, style and city passed in the launching intent.
 * The user then fills in exterior and interior colour, dealer, customer and price, and the order
 * is posted to the server. All form state lives in one OrderDetail. Each picker is started for a
 * result under its own request code, onActivityResult writes the chosen value into that object,
 * and showOrderDetail redraws every field from it. updateSubmitState enables the two submit
 * buttons only when the required fields are set and the price is not a zero value, and both
 * buttons post the same request, differing only in is_send_msg.
 */
package com.drarono.cheguwen.ui.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.SimpleTextWatcher;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.CarColor;
import com.drarono.cheguwen.bean.CarDealer;
import com.drarono.cheguwen.bean.CarSeries;
import com.drarono.cheguwen.bean.CarStyle;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.OrderDetail;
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
import com.drarono.cheguwen.view.TimeLineLayout;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

import java.util.HashMap;
import java.util.Map;

public class OrderCreateActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_yes)
    private TextView confirmView;
    @ViewId(id = R.id.timeline)
    private TimeLineLayout timeLine;
    @ViewId(id = R.id.tv_order_select_outer_color)
    TextView outerColorText;
    @ViewId(id = R.id.v_order_select_outer_color_rgb)
    View outerColorRgbView;
    @ViewId(id = R.id.tv_order_select_inner_color)
    TextView innerColorText;
    @ViewId(id = R.id.v_order_select_inner_color_rgb)
    View innerColorRgbView;
    @ViewId(id = R.id.tv_order_select_shop)
    TextView shopText;
    @ViewId(id = R.id.et_order_select_price)
    EditText priceEdit;
    @ViewId(id = R.id.tv_order_select_custom)
    TextView customText;
    @ViewId(id = R.id.btn_order_send)
    View sendButton;
    @ViewId(id = R.id.btn_order_cancel)
    TextView cancelButton;
    @ViewId(id = R.id.iv_order_car)
    CornerMarkImageview carImage;
    @ViewId(id = R.id.tv_order_car_series)
    TextView seriesText;
    @ViewId(id = R.id.tv_order_car_type)
    TextView typeText;
    @ViewId(id = R.id.ly_order_select_outer_color)
    View outerColorLayout;
    @ViewId(id = R.id.ly_order_select_inner_color)
    View innerColorLayout;
    @ViewId(id = R.id.ly_order_select_shop)
    View shopLayout;
    @ViewId(id = R.id.ly_order_select_custom)
    View customLayout;
    @ViewId(id = R.id.et_order_select_phone)
    TextView phoneText;

    @ViewId(id = R.id.tv_order_car_price)
    TextView carPriceView;

    /**
     * Holds every form value in one place. It is passed as the "order" extra to the colour and
     * dealer pickers and read by submitOrder.
     */
    OrderDetail orderDetail = new OrderDetail();

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_new_order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();
        initViews();
        // The extras are read without checks; getSerializableExtra gives null for any missing key,
        // and that null is passed straight to the OrderDetail setters.
        CarStyle carStyle = (CarStyle) getIntent().getSerializableExtra("style");
        CarSeries carSeries = (CarSeries) getIntent().getSerializableExtra("serial");
        City city = (City) getIntent().getSerializableExtra("city");
        CarBrand brand = (CarBrand) getIntent().getSerializableExtra("brand");
        orderDetail.setBrand(brand);
        orderDetail.setSerial(carSeries);
        orderDetail.setStyle(carStyle);
        orderDetail.setCity(city);

        // The form is drawn and the buttons evaluated once with only the car data filled in, so
        // the buttons start in whatever state that data allows.
        showOrderDetail(orderDetail);
        updateSubmitState();
    }

    private void initViews() {
        timeLine.setVisibility(View.GONE);

        outerColorLayout.setOnClickListener(this);
        innerColorLayout.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        customLayout.setOnClickListener(this);

        // The cancel button is relabelled as a save button and, in onClick, submits the order
        // without sending a message.
        cancelButton.setText("保存订单");

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // The modify-time and order-code rows of the shared layout are hidden on this screen.
        findViewById(R.id.ly_order_modify_time).setVisibility(View.GONE);
        findViewById(R.id.ly_order_order_code).setVisibility(View.GONE);
    }

    /**
     * Redraws every field from the given detail; it is called from onCreate and again after each
     * accepted picker result.
     */
    private void showOrderDetail(OrderDetail detail) {
        carPriceView.setVisibility(View.VISIBLE);
        seriesText.setVisibility(View.VISIBLE);
        typeText.setVisibility(View.VISIBLE);

        // A colour row is filled only when its id is set. Its rgb text then goes to
        // Color.parseColor, which throws IllegalArgumentException for text it cannot parse.
        if (!TextUtils.isEmpty(detail.getExterior_color_id())) {
            outerColorText.setText(detail.getExterior_color());
            outerColorRgbView.setBackgroundColor(Color.parseColor(detail.getExterior_color_rgb()));
        }
        if (!TextUtils.isEmpty(detail.getInterior_color_id())) {
            innerColorText.setText(detail.getInterior_color());
            innerColorRgbView.setBackgroundColor(Color.parseColor(detail.getInterior_color_rgb()));
        }

        // A non-empty dealer_nodata text is shown in place of the dealer name.
        if(TextUtils.isEmpty(detail.getDealer_nodata())){
            shopText.setText(detail.getDealer_name());
        }else {
            shopText.setText(detail.getDealer_nodata());
        }
        priceEdit.setText(detail.getTransaction_price());
        customText.setText(detail.getCustomer_name());
        phoneText.setText(detail.getCustomer_phone());
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials only when a phone number is set. ACTION_DIAL opens the dialer with the
                // number filled in but does not place the call.
                if (!TextUtils.isEmpty(orderDetail.getCustomer_phone())) {
                    Uri uri = Uri.parse("tel:" + orderDetail.getCustomer_phone());
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(it);
                }
            }
        });


        ImageUtils.display(detail.getCar_style_img(), carImage.getIv_car(), ImageUtils.carStyleOptions);
        carImage.setSource(1);
        seriesText.setText(detail.getCar_year_name() + detail.getMbrand_name() + detail.getSerial_name());
        typeText.setText(detail.getCar_style_name());
        // The MSRP is shown in units of ten thousand yuan, and an MSRP written exactly as "0" or
        // "0.00" replaces that line with a no-quote message.
        carPriceView.setText("厂商指导价："+detail.getCar_style_msrp()+"万元");
        if (detail.getCar_style_msrp().equals("0") || detail.getCar_style_msrp().equals("0.00")) {
            carPriceView.setText("暂无报价");
        }
        // Typed phone edits are copied back into orderDetail, so submitOrder sends the number as
        // currently shown.
        phoneText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                orderDetail.setCustomer_phone(s.toString());
            }
        });
        bindPriceListeners(priceEdit);
    }

    private void initTitle() {
        titleView.setText(R.string.title_activity_create_new_order);
        headerLayout.setOnClickListener(this);
        confirmView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Each picker opens for a result under a request code matched in onActivityResult: 10001
        // exterior colour (color extra 0), 10002 interior colour (color extra 1), 10003 customer
        // from contacts, and 10004 dealer. Every branch also logs a MobclickAgent analytics event.
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                MobclickAgent.onEvent(this,"order_create_cancel");
                break;
            case R.id.ly_order_select_outer_color:
                startActivityForResult(new Intent(this, SelectColorActivity.class)
                        .putExtra("order", orderDetail)
                        .putExtra("color", 0), 10001);
                MobclickAgent.onEvent(this,"order_create_carcolor");
                break;
            case R.id.ly_order_select_inner_color:
                startActivityForResult(new Intent(this, SelectColorActivity.class)
                        .putExtra("order", orderDetail)
                        .putExtra("color", 1), 10002);
                MobclickAgent.onEvent(this,"order_create_insidecolor");
                break;
            case R.id.ly_order_select_shop:
                startActivityForResult(new Intent(this, SelectDealerActivity.class)
                        .putExtra("order", orderDetail), 10004);
                MobclickAgent.onEvent(this,"order_create_4s");
                break;
            case R.id.ly_order_select_custom:
                startActivityForResult(ContactSelectActivty.createIntent(this, "1"), 10003);
                MobclickAgent.onEvent(this,"order_create_client");
                break;
            // The button relabelled as save submits with is_send_msg 0, and the send button
            // submits with 1.
            case R.id.btn_order_cancel:
                submitOrder(0);
                MobclickAgent.onEvent(this,"order_create_save");
                break;
            case R.id.btn_order_send:
                submitOrder(1);
                MobclickAgent.onEvent(this,"order_create_sent");
                break;
        }
    }

    private void submitOrder(int isSendMsg) {
        // Both buttons are disabled while the request is in flight, so a second tap cannot post
        // the order twice. Only the error path turns them back on, because success leaves this
        // screen.
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        // Untyped map of form fields for the createorder service. The optional colour ids, dealer
        // id and dealer name pass through StringUtils.orZero, while the customer, style, price and
        // city values go as stored.
        Map params = new HashMap<>();
        params.put("service", "bitauto.createorder");
        params.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        params.put("customer_name", orderDetail.getCustomer_name());
        params.put("customer_phone", orderDetail.getCustomer_phone());
        params.put("car_style_id", orderDetail.getCar_style_id());
        params.put("exterior_color_id", StringUtils.orZero(orderDetail.getExterior_color_id()));
        params.put("interior_color_id", StringUtils.orZero(orderDetail.getInterior_color_id()));
        params.put("dealer_id", StringUtils.orZero(orderDetail.getDealer_id()));
        params.put("dealer_name", StringUtils.orZero(orderDetail.getDealer_name()));
        params.put("transaction_price", orderDetail.getTransaction_price());
        params.put("city_id", orderDetail.getCity_id());
        // Sent as the text "0" or "1".
        params.put("is_send_msg", "" + isSendMsg);
        params.put("car_style_photo", orderDetail.getCar_style_img());
        params.put("discount_price",orderDetail.getDiscount_price());
        params.put("car_style_msrp",orderDetail.getCar_style_msrp());
        params.put("source", "" + AppConfig.orderSource);
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, params, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String msg) {
                // On success the server message is toasted, AppConfig.creatingOrder is set to true
                // and the main activity is started.
                ToastUtils.showToast(msg);
                AppConfig.creatingOrder = true;
                AccountUtils.startMainActivity(OrderCreateActivity.this);
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                // Code -301 opens a dialog that cannot be dismissed by tapping outside it and
                // offers to open PersonalInfoActivity for real-name verification. Any other code
                // falls back to the callback's default error display.
                if (errorBean.getRcode() == -301) {
                    new AlertDialog.Builder(OrderCreateActivity.this)
                            .setTitle("提示")
                            .setMessage("您还尚未通过实名认证")
                            .setPositiveButton("前去认证", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(PersonalInfoActivity.newIntent(OrderCreateActivity.this));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).create().show();
                } else {
                    super.showHttpError(errorBean);
                }

                // The buttons are turned back on for every error code, and the code is then passed
                // to AccountUtils.handleAccountBanned.
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(OrderCreateActivity.this,errorBean.getRcode());
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as the user backing out of a picker, leave the order
        // untouched and skip the redraw.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10001: {
                    // An "empty" flag from the colour picker clears the choice by storing a new
                    // CarColor instead of a returned one.
                    if (data.getBooleanExtra("empty", false)) {
                        orderDetail.setExColor(new CarColor());
                    } else {
                        orderDetail.setExColor((CarColor) data.getSerializableExtra("color"));
                    }
                    break;
                }
                case 10002: {
                    if (data.getBooleanExtra("empty", false)) {
                        orderDetail.setInColor(new CarColor());
                    } else {
                        orderDetail.setInColor((CarColor) data.getSerializableExtra("color"));
                    }

                    break;
                }
                case 10003: {
                    // The chosen contact's name and phone overwrite the customer fields on the
                    // order.
                    if(data != null) {
                        SortContact user = (SortContact) data.getSerializableExtra("user");
                        LogUtil.log(user.toString());
                        orderDetail.setCustomer_name(user.getName());
                        orderDetail.setCustomer_phone(user.getPhone());
                    }
                    break;
                }
                case 10004: {
                    // The returned dealer replaces whatever dealer the order held before.
                    orderDetail.setDealer((CarDealer) data.getSerializableExtra("dealer"));
                    break;
                }
            }
            // Every accepted result redraws the whole form and recomputes the button state.
            showOrderDetail(orderDetail);
            updateSubmitState();
        }
    }

    /**
     * Enables save and send only when the dealer id, both colour ids, the customer name and the
     * price are all non-empty, and the price is none of the listed zero spellings. For example, a
     * price of "0.00" keeps both buttons disabled, while "0.01" enables them once the other fields
     * are set. The customer phone is not part of this check.
     */
    private void updateSubmitState() {

        if (!TextUtils.isEmpty(orderDetail.getDealer_id())
                && !TextUtils.isEmpty(orderDetail.getInterior_color_id())
                && !TextUtils.isEmpty(orderDetail.getExterior_color_id())
                && !TextUtils.isEmpty(orderDetail.getCustomer_name())
                && !TextUtils.isEmpty(orderDetail.getTransaction_price())
                && !orderDetail.getTransaction_price().equals("0.000")
                && !orderDetail.getTransaction_price().equals("0.00")
                && !orderDetail.getTransaction_price().equals("0.0")
                && !orderDetail.getTransaction_price().equals("0")
                && !orderDetail.getTransaction_price().equals("0.")) {
            cancelButton.setEnabled(true);
            sendButton.setEnabled(true);
        } else {
            cancelButton.setEnabled(false);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Each price edit is passed to StringUtils.limitPriceInput together with orderDetail, and then
     * the submit buttons are re-evaluated. Editor actions on the field go to
     * StringUtils.formatPriceOnDone.
     */
    private void bindPriceListeners(final EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StringUtils.limitPriceInput(editText, s, orderDetail);
                updateSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                StringUtils.formatPriceOnDone(editText, v, i);
                // Returning false leaves the keyboard's default handling of the action in place.
                return false;
            }
        });
    }

}
