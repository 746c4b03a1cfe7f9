/*
 * Builds an order that pairs a used-car client lead with a car listing the user picks. onCreate
 * reads the client from the launching intent and shows what the client asked for; the header
 * button opens a search screen, and its result replaces the client, the reset client and the
 * chosen car. The chosen car's details then overwrite the shared display fields. Save and send
 * both go through submitOrder, which merges the client and the car into one request, and
 * showOrderResult decides whether to stay or leave based on the submit status.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.TaocheSellingBean;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

import java.util.HashMap;
import java.util.Map;

public class UsedCarOrderCreateActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(value = R.id.tv_title)
    private TextView titleText;

    @ViewId(value = R.id.tv_yes)
    private TextView selectCarButton;

    @ViewId(value = R.id.lyt_header)
    private RelativeLayout headerLayout;

    @ViewId(value = R.id.tv_used_car_order_area)
    private TextView areaText;

    @ViewId(value = R.id.tv_used_car_order_mileage)
    private TextView mileageText;

    @ViewId(value = R.id.tv_used_car_order_age)
    private TextView ageText;

    @ViewId(value = R.id.tv_used_car_order_color)
    private TextView colorText;

    @ViewId(value = R.id.tv_used_car_detail_user_name)
    private TextView userNameText;

    @ViewId(value = R.id.tv_used_car_detail_phone_number)
    private TextView detailPhoneText;

    @ViewId(value = R.id.tv_used_car_detail_shop)
    private TextView shopNameText;

    @ViewId(value = R.id.tv_used_car_shop_phone_number)
    private TextView shopPhoneText;

    @ViewId(value = R.id.iv_order_car)
    CornerMarkImageview carImage;

    @ViewId(value = R.id.tv_order_car_series)
    TextView seriesText;

    @ViewId(value = R.id.tv_order_car_price)
    TextView priceText;

    @ViewId(value = R.id.btn_used_car_order_save)
    private TextView saveButton;

    @ViewId(value = R.id.btn_used_car_order_send)
    private TextView sendButton;


    /**
     * Starts as an empty bean, so submitOrder has a non-null object to read even before a car has
     * been chosen in onActivityResult.
     */
    private TaocheSellingBean sellingBean = new TaocheSellingBean();

    /**
     * clientBean is the lead currently shown and submitted; resetClientBean is passed to the
     * search screen alongside it and is replaced by whatever that screen returns under
     * "used_car_reset_client".
     */
    private UsedCarClientBean clientBean, resetClientBean;

    /**
     * Placeholder for empty fields; it must be loaded before fillClientInfo or fillCarInfo run,
     * because both read it.
     */
    private String noDataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        Intent intent = getIntent();

        noDataText = getString(R.string.used_car_no_data);

        // The key must match the one written by createIntent; the cast assumes the caller always
        // supplied a UsedCarClientBean.
        clientBean = (UsedCarClientBean) intent.getSerializableExtra("client_message");
        clientBean.setClues_model_names("");  //置为空

        //数据修改之前的数据
        if (resetClientBean==null) resetClientBean = clientBean;

        fillClientInfo(clientBean);
    }

    /**
     * Use this to launch the screen so the extra key always matches what onCreate reads.
     */
    public static Intent createIntent(Context context, UsedCarClientBean clientBean) {
        Intent intent = new Intent(context, UsedCarOrderCreateActivity.class);
        intent.putExtra("client_message", clientBean);
        return intent;
    }

    private void initViews() {
        initTitleBar();

        saveButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        detailPhoneText.setOnClickListener(this);
        shopPhoneText.setOnClickListener(this);
    }

    /**
     * Shows the client's requested values with unit suffixes; for example a price scope of "10-15"
     * becomes the used_car_price label, then "10-15", then the wan_yuan text, while an empty value
     * shows noDataText instead. A null bean leaves the views untouched.
     */
    private void fillClientInfo(UsedCarClientBean clientBean) {
        if (clientBean != null) {
            String priceStr = clientBean.getClues_price_scope();
            String colorStr = clientBean.getClues_color_name();
            String mileageStr = clientBean.getClues_mileage_name();
            String ageStr = clientBean.getClues_age();

            priceText.setVisibility(View.VISIBLE);
            // This label differs from the used_car_real_price label that fillCarInfo writes once a
            // car is picked.
            priceText.setText(getString(R.string.used_car_price) + (TextUtils.isEmpty(priceStr) ? noDataText : priceStr + getString(R.string.wan_yuan)));
            ageText.setText(TextUtils.isEmpty(ageStr) ? noDataText : ageStr + getString(R.string.year));
            mileageText.setText(TextUtils.isEmpty(mileageStr) ? noDataText : mileageStr + getString(R.string.wan_mileage));
            colorText.setText(TextUtils.isEmpty(colorStr) ? noDataText : colorStr);
            areaText.setText(StringUtils.orNotAvailable(clientBean.getClues_city_name()));
            userNameText.setText(StringUtils.orNotAvailable(clientBean.getClues_userName()));
            detailPhoneText.setText(StringUtils.orNotAvailable(clientBean.getClues_phone()));
        }
    }

    private void initTitleBar() {

        titleText.setText(R.string.title_activity_create_new_order);

        headerLayout.setVisibility(View.VISIBLE);
        headerLayout.setOnClickListener(this);

        selectCarButton.setText(getString(R.string.used_car_select_car));
        selectCarButton.setOnClickListener(this);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_used_car_order_create;
    }

    @Override
    public void onClick(View v) {
        // Request code 10005 here must match the check in onActivityResult or the picked car is
        // ignored.
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.tv_yes:
                Intent intent = UsedCarSearchResultShowActivity.createIntent(this, clientBean, resetClientBean);
                startActivityForResult(intent, 10005);
                break;
            case R.id.tv_used_car_detail_phone_number:
                // The phone is taken from the displayed text, so it reflects whatever
                // fillClientInfo or fillCarInfo last wrote.
                callPhone(detailPhoneText.getText().toString().trim());
                break;
            case R.id.tv_used_car_shop_phone_number:
                callPhone(shopPhoneText.getText().toString().trim());
                break;
            case R.id.btn_used_car_order_save:
                submitOrder(0);
                break;
            case R.id.btn_used_car_order_send:
                submitOrder(1);
                break;
        }
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call; an empty string
     * does nothing.
     */
    private void callPhone(String phone) {
        if (!TextUtils.isEmpty(phone)){
            String zhuan = getString(R.string.zhuan);
            // Drops everything from the first occurrence of the zhuan text onward. For example,
            // "4001234567" followed by that text and "88" dials only "4001234567".
            if (phone.contains(zhuan)) phone = phone.substring(0, phone.indexOf(zhuan));
            Uri uri = Uri.parse("tel:" + phone);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
    }

    /**
     * status is sent as is_send_msg and later decides how showOrderResult reacts. Client fields
     * come from clientBean and car fields from sellingBean.
     */
    private void submitOrder(final int status) {
        // Both buttons stay disabled until one of the two callbacks below runs, which blocks
        // duplicate submissions while the request is in flight.
        saveButton.setEnabled(false);
        sendButton.setEnabled(false);

        final UsedCarClientBean client = clientBean;
        final TaocheSellingBean basic = sellingBean;
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.createorder");
        // Requires a logged-in user, because getUserInfo() is dereferenced directly.
        map.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        map.put("source", "4");
        map.put("is_send_msg","" + status); //0: 保存， 1: 发送
        map.put("customer_name", client.getClues_userName());
        map.put("customer_phone", client.getClues_phone());
        map.put("taoche_clue_id", "" + client.getClues_id());
        map.put("city_id", "" + basic.getCity_id());
        map.put("car_style_id", "" + basic.getCar_stlye_id());
        map.put("taoche_car_photo", basic.getTaoche_car_photo());
        map.put("taoche_ucar_id", basic.getTaoche_ucar_id());
        map.put("taoche_color_name", basic.getTaoche_color_name());
        map.put("taoche_buy_car_year", basic.getTaoche_buy_car_year());
        map.put("taoche_driving_mileage", basic.getTaoche_driving_mileage());
        map.put("taoche_car_age", basic.getTaoche_car_age());
        map.put("taoche_car_full_name", basic.getTaoche_car_full_name());
        map.put("taoche_car_seller_name", basic.getTaoche_car_seller_name());
        map.put("taoche_car_seller_phone_name", basic.getTaoche_car_seller_phone_name());
        map.put("taoche_car_ucar_info_url", basic.getTaoche_car_ucar_info_url());
        map.put("taoche_car_year", basic.getTaoche_car_year());
        map.put("transaction_price", basic.getTaoche_car_price());

        NetworkRequester requester = new NetworkRequester(this, 6);
        requester.requestJson(new TypeToken<String>(){}, map, "3",
                new HttpErrorCallback<String>() {
                    @Override
                    public void onResponse(String data, String message) {
                        // Re-enable the buttons before showing the result so the user can submit
                        // again if they stay on this screen.
                        saveButton.setEnabled(true);
                        sendButton.setEnabled(true);
                        showOrderResult(status, message);
                    }

                    @Override
                    public void showHttpError(HttpErrorBean errorBean) {
                        super.showHttpError(errorBean);
                        saveButton.setEnabled(true);
                        sendButton.setEnabled(true);
                        // The server's rcode is handed on so a banned account can be handled after
                        // the default error display above.
                        AccountUtils.handleAccountBanned(UsedCarOrderCreateActivity.this, errorBean.getRcode());
                    }
                });

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is routed through the header's click handler, so it behaves exactly like tapping
        // the header, which finishes the screen; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            headerLayout.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showOrderResult(int status, String message) {
        // After a send, the dialog offers two paths: the negative button sets RESULT_OK and jumps
        // to the main activity, while the positive button has no listener, so it only dismisses
        // and leaves the user here to pick another car.
        if (status == 1) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.order_has_send))
                    .setNegativeButton(getString(R.string.ok_and_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            AccountUtils.startMainActivity(UsedCarOrderCreateActivity.this);
                        }
                    })
                    .setPositiveButton(getString(R.string.go_on_select), null)
                    .create().show();
        } else {
            // After a save, the server message is toasted and the screen closes with RESULT_OK.
            ToastUtils.showToast(message);
            setResult(RESULT_OK);
            finish();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; any returned data for request 10005 is applied.
        if (requestCode == 10005 && data != null) {
            UsedCarClientBean newClientBean = (UsedCarClientBean) data.getSerializableExtra("used_car_client");
            TaocheSellingBean newSellingBean = (TaocheSellingBean) data.getSerializableExtra("used_car_basic");
            resetClientBean = (UsedCarClientBean) data.getSerializableExtra("used_car_reset_client");
            clientBean = newClientBean;
            sellingBean = newSellingBean;
            // Order matters: fillCarInfo runs second and overwrites the price, area, mileage, age
            // and color that fillClientInfo just set, so the car's values are what stays on
            // screen.
            fillClientInfo(clientBean);
            fillCarInfo(newSellingBean);
            updateSubmitButtons();
        }
    }

    private void fillCarInfo(TaocheSellingBean bean) {
        if (bean != null) {
            String priceStr = bean.getTaoche_car_price();
            String colorStr = bean.getTaoche_color_name();
            String mileageStr = bean.getTaoche_driving_mileage();
            String ageStr = bean.getTaoche_car_age();

            // priceStr must be non-null here. A value such as "12.5" shows the real-price label,
            // then "12.5", then wan_yuan, while "" or "0" both show noDataText.
            if (!priceStr.isEmpty() && !priceStr.equals("0")) {
                priceText.setText(getString(R.string.used_car_real_price) + bean.getTaoche_car_price() + getString(R.string.wan_yuan));
            } else {
                priceText.setText(getString(R.string.used_car_real_price) + noDataText);
            }

            areaText.setText(StringUtils.orNotAvailable(bean.getCity_name()));


            mileageText.setText(TextUtils.isEmpty(mileageStr) ? noDataText : mileageStr + getString(R.string.wan_mileage));
            ageText.setText(TextUtils.isEmpty(ageStr) ? noDataText : ageStr + getString(R.string.year));
            colorText.setText(TextUtils.isEmpty(colorStr) ? noDataText : colorStr);

            seriesText.setVisibility(View.VISIBLE);
            // The series text and car image only become visible or filled once a car has been
            // picked; before that, only the client's requested values are shown.
            seriesText.setText(bean.getTaoche_car_full_name());
            ImageUtils.display(bean.getTaoche_car_photo(), carImage.getIv_car(), ImageUtils.transparentImageOptions);
            carImage.setSource(4);
            shopNameText.setText(bean.getTaoche_car_seller_name());
            shopPhoneText.setText(bean.getTaoche_car_seller_phone_name());
        }
    }

    /**
     * Submitting is allowed only when the picked car has a seller name. For example, a listing
     * whose seller name is "" keeps both save and send disabled.
     */
    private void updateSubmitButtons() {
        if (TextUtils.isEmpty(sellingBean.getTaoche_car_seller_name())) {
            saveButton.setEnabled(false);
            sendButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
            sendButton.setEnabled(true);
        }
    }
}
