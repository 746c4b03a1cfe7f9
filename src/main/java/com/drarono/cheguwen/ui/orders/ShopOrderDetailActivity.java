/*
 * Shows one shop order fetched from the server and, depending on its status, lets the user edit
 * it, pay for it, or attach an invoice to it. loadOrderDetail fills the shared orderDetail field.
 * Then showByStatus, or showCompletedOrder when the screen is opened through the commission
 * intent, decides which controls and click handlers are live. Picker activities report back
 * through onActivityResult, which changes orderDetail and calls showOrderDetail to redraw; picking
 * a new car rebuilds orderDetail and triggers loadCarStyle. The invoice flow runs popup, then
 * camera or gallery, then crop (request 3), then uploadInvoicePhoto, then uploadInvoice; the
 * submit requests disable the action buttons while in flight, re-enable them on error and finish
 * with RESULT_OK on success.
 */
package com.drarono.cheguwen.ui.orders;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.feedss.lib.SimpleTextWatcher;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.App;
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
import com.drarono.cheguwen.bean.TimeLine;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.contacts.ContactSelectActivty;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.KeyboardUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.TimeLineLayout;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopOrderDetailActivity extends SimpleBaseActivity implements View.OnClickListener {
    /**
     * Request codes for the four picker activities. They must stay distinct from 1, 2 and 3, which
     * onActivityResult uses for gallery, camera and crop results in the same switch; a duplicate
     * case label would not compile.
     */
    private static final int CONTACT_SELECT_REQUIRE_CODE = 10003;
    private static final int DEALER_SELECT_REQUIRE_CODE = 10004;
    private static final int CAR_SELECT_REQUIRE_CODE = 10005;
    private static final int COLOR_SELECT_REQUIRE_CODE = 10006;

    @ViewId(id = R.id.tv_title)
    private TextView titleText;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_yes)
    private TextView yesText;
    @ViewId(id = R.id.timeline)
    private TimeLineLayout timeLine;

    /**
     * The order being shown and edited. It is stored by showOrderDetail and read by most handlers,
     * so they depend on a loadOrderDetail response having arrived. Picking a new car replaces it
     * with a fresh object.
     */
    private OrderDetail orderDetail;
    /**
     * Camera output and the target of every crop. onClick creates a new one whenever a popup
     * source is chosen, and updateSubmitEnabled treats a non-null value as meaning a local invoice
     * image is available.
     */
    private File cameraFile;
    private PopupWindow popupWindow;
    private LinearLayout popupLayout;
    /**
     * Created only when the invoice submit button is tapped in setupInvoiceUpload. The upload
     * callbacks dismiss it on both success and failure.
     */
    private ProgressDialog progressDialog;
    /**
     * Parsed from the order response and 0 until then. 7 marks the timeline as cancelled, 4
     * selects invoice mode and makes refreshButtons do nothing, and goBack uses it to choose which
     * analytics event to log.
     */
    private int orderStatus;
    /**
     * Holds the last car-style response from loadCarStyle. Its colour and dealer lists seed
     * colorList and dealerList.
     */
    private ShopCarStyleDetail carStyleDetail;

    @ViewId(id = R.id.v_order_select_outer_color)
    View outerColorView;
    @ViewId(id = R.id.tv_order_select_outer_color)
    TextView outerColorText;
    @ViewId(id = R.id.v_order_select_outer_color_rgb)
    View outerColorRgbView;

    @ViewId(id = R.id.v_order_select_shop)
    View shopView;
    @ViewId(id = R.id.tv_order_select_shop)
    TextView shopText;

    @ViewId(id = R.id.v_order_select_custom)
    View customView;
    @ViewId(id = R.id.tv_order_select_custom)
    TextView customText;
    @ViewId(id = R.id.et_order_select_phone)
    TextView phoneText;

    @ViewId(id = R.id.iv_order_car)
    CornerMarkImageview carImage;
    @ViewId(id = R.id.tv_order_car_series)
    TextView carSeriesText;
    @ViewId(id = R.id.tv_order_car_type)
    TextView carTypeText;
    @ViewId(id = R.id.tv_order_car_price)
    TextView carPriceText;
    @ViewId(id = R.id.v_order_car)
    View carView;

    @ViewId(id = R.id.tv_order_code)
    TextView orderCodeText;
    @ViewId(id = R.id.tv_order_modify_time)
    TextView modifyTimeText;
    @ViewId(id = R.id.tv_pay_type)
    TextView payTypeText;
    @ViewId(id = R.id.tv_pay_amount)
    TextView payAmountText;

    @ViewId(id = R.id.ly_order_select_outer_color)
    View outerColorLayout;
    @ViewId(id = R.id.ly_order_select_shop)
    View shopLayout;
    @ViewId(id = R.id.ly_order_select_custom)
    View customLayout;
    @ViewId(id = R.id.ly_need_loading)
    View loadingLayout;
    @ViewId(id = R.id.scrollView_parent)
    ScrollView parentScroll;
    @ViewId(id = R.id.scrollView_child)
    ScrollView childScroll;
    @ViewId(id = R.id.tv_activity_news)
    TextView activityNewsText;

    @ViewId(id = R.id.ly_order_select_code)
    View codeLayout;
    @ViewId(id = R.id.tv_order_select_code)
    TextView codeText;
    @ViewId(id = R.id.ly_order_select_commission)
    View commissionLayout;
    @ViewId(id = R.id.tv_order_select_commission)
    TextView commissionText;
    @ViewId(id = R.id.tv_order_select_commission_status)
    TextView commissionStatusText;
    @ViewId(id = R.id.lyt_detail)
    LinearLayout detailLayout;

    @ViewId(id = R.id.ly_order_operate)
    View operateLayout;
    @ViewId(id = R.id.btn_order_cancel)
    TextView cancelButton;
    @ViewId(id = R.id.btn_order_send)
    TextView sendButton;

    @ViewId(id = R.id.ly_order_invoice)
    View invoiceLayout;
    @ViewId(id = R.id.et_order_invoice)
    EditText invoiceInput;
    @ViewId(id = R.id.iv_order_invoice)
    SimpleDraweeView invoiceImage;
    @ViewId(id = R.id.tv_order_invoice_reject)
    TextView invoiceRejectText;
    /**
     * Absolute path of the cropped invoice image, set when the crop result (request 3) arrives.
     * uploadInvoicePhoto uploads this file.
     */
    private String invoicePath = "";

    private static final String ORDER_ID_KEY = "order_id";
    private static final String COMMISSION = "commission";

    /**
     * Set by initData from the commission extra. When true, the response handler shows the
     * read-only commission view with commissionStatus instead of the status-specific controls.
     */
    private boolean fromCommission = false;
    private int commissionStatus = 0;

    /**
     * Sets the global orderSource to 2; loadOrderDetail sends it as "source".
     * createCommissionIntent leaves it as it was.
     */
    public static Intent createIntent(Context context, String order_id) {
        Intent intent = new Intent(context, ShopOrderDetailActivity.class);
        // With CLEAR_TOP, if an instance of this activity is already in the task, the activities
        // above it are finished and that instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ORDER_ID_KEY, order_id);
        AppConfig.orderSource = 2;
        return intent;
    }

    /**
     * initData enters commission mode only when the commission argument equals "commission".
     * order_status here is not the order's own status: it is passed to setCommissionStatus, where
     * 1 and 2 choose the label. The global orderSource is left untouched, so loadOrderDetail sends
     * whatever value it last held.
     */
    public static Intent createCommissionIntent(Context context, String order_id, String commission, int order_status) {
        Intent intent = new Intent(context, ShopOrderDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(COMMISSION, commission);
        intent.putExtra(ORDER_ID_KEY, order_id);
        intent.putExtra("order_status", order_status);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        App.getInstance().removeActivity(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_shop_order_detail;
    }

    /**
     * The header and scroll handling are set up first. fromCommission is then fixed before the
     * request starts, because the response callback reads it. If no user is logged in, no request
     * is sent and the screen keeps its layout defaults.
     */
    private void initData() {
        initHeader();
        setupScrollTouch();
        String commission = getIntent().getStringExtra(COMMISSION);
        // Comparing with the constant first tolerates a missing extra. createIntent never sets
        // this extra, so that path always ends in the else branch.
        if ("commission".equals(commission)) {
            fromCommission = true;
            commissionStatus = getIntent().getIntExtra("order_status", 0);
        } else {
            fromCommission = false;
        }
        if (UserManager.getInstance().isLoggedIn()) {
            loadOrderDetail();
        }
        cancelButton.setText("取消订单");
        detailLayout.setVisibility(View.VISIBLE);
    }

    // 触摸内层ScrollView时阻止外层拦截滑动事件
    private void setupScrollTouch() {
        // Both listeners return false, so each ScrollView still handles the touch itself. Touching
        // the outer view clears the flag on the inner view's parent, so the outer view can
        // intercept again after an inner touch has set it.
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
    }

    /**
     * Maps the order status to a mode. 1 makes the picker rows clickable and wires send and
     * cancel, 2 wires the pay button, and 4 opens the invoice form. Any other value, for example 3
     * or 7, hides the row markers and the whole operate bar.
     */
    private void showByStatus(int status) {
        switch (status) {
            case 1:
                setupCarSelect();
                setupSendAndCancel();
                break;
            case 2:
                hideActionViews();
                setupPayButton();
                break;
            case 4:
                hideActionViews();
                setupInvoiceUpload();
                break;
            default:
                hideActionViews();
                operateLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Send submits updateOrder straight away, while cancel goes through the confirmation dialog
     * first. Both listeners replace any earlier ones on these buttons.
     */
    private void setupSendAndCancel() {
        sendButton.setText(getResources().getString(R.string.send_affirm));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                updateOrder();
                MobclickAgent.onEvent(ShopOrderDetailActivity.this, "order_alterlist_sent_shop");
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
                MobclickAgent.onEvent(ShopOrderDetailActivity.this, "order_alterlist_cancle_shop");
            }
        });
    }

    /**
     * In pay mode the send button triggers payOrder, and cancel is hidden because only send is
     * used.
     */
    private void setupPayButton() {
        sendButton.setText(getResources().getString(R.string.send_pay));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                payOrder();
            }
        });
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * 加载订单详情
     */
    private void loadOrderDetail() {
        // This LoadingHelper is stored in the inherited presenter field. loadCarStyle reuses it
        // for its progress display, so a car can only be reselected after this method has run.
        presenter = new LoadingHelper(this, loadingLayout);
        carSeriesText.setVisibility(View.VISIBLE);
        carTypeText.setVisibility(View.VISIBLE);
        carPriceText.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.orderinfo");
        map.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        map.put("order_id", getIntent().getStringExtra(ORDER_ID_KEY));
        // The source comes from the global AppConfig.orderSource. createIntent sets it to 2, while
        // the commission intent keeps whatever value was set before.
        map.put("source", "" + AppConfig.orderSource);
        new NetworkRequester(this).requestXmlWithProgress(OrderDetail.class, map, presenter, "3", new HttpErrorCallback<OrderDetail>() {
            @Override
            public void onResponse(OrderDetail data, String message) {
                // showOrderDetail runs before orderStatus is assigned, so the refreshButtons call
                // inside it sees the previous status (0 on the first load). showByStatus, called
                // below, then sets the final state of the buttons.
                showOrderDetail(data);
                List<TimeLine> timeLines = data.getOrder_timeline();
                // order_status must be a decimal integer string; Integer.parseInt throws
                // NumberFormatException otherwise.
                orderStatus = Integer.parseInt(data.getOrder_status());
                if (orderStatus == 7) {
                    timeLine.setIsCancle(true);
                }
                if (fromCommission) {
                    showCompletedOrder(commissionStatus);
                } else {
                    showByStatus(orderStatus);
                }
                timeLine.setTimeLine(timeLines, 2);
            }
        });
    }


    /**
     * The single redraw path: after loading and after each picker result, orderDetail is edited
     * and then passed here. It rewrites every field from the bean and ends by recomputing button
     * enablement through refreshButtons.
     */
    private void showOrderDetail(OrderDetail order) {
        orderDetail = order;
        if (!TextUtils.isEmpty(order.getActivity_content()))
            activityNewsText.setText(StringUtils.addLineBreaks(order.getActivity_content()));

        // The swatch is coloured only when a colour id exists. Color.parseColor accepts #RRGGBB,
        // #AARRGGBB or a named colour and throws IllegalArgumentException otherwise. With no
        // colour id the text is cleared and the swatch turns white.
        if (!TextUtils.isEmpty(order.getExterior_color_id())) {
            outerColorText.setText(order.getExterior_color());
            outerColorRgbView.setBackgroundColor(Color.parseColor(order.getExterior_color_rgb()));
        } else {
            outerColorText.setText("");
            outerColorRgbView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // A non-empty dealer_nodata text replaces the dealer name in the shop row.
        if (TextUtils.isEmpty(order.getDealer_nodata())) {
            shopText.setText(order.getDealer_name());
        } else {
            shopText.setText(order.getDealer_nodata());
        }

        customText.setText(order.getCustomer_name());
        phoneText.setText(order.getCustomer_phone());
        // The listener is re-registered on each redraw, replacing the previous one. It reads
        // orderDetail at click time, so it dials the latest phone number. ACTION_DIAL only opens
        // the dialer with the number filled in; it does not place the call.
        phoneText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(orderDetail.getCustomer_phone())) {
                    Uri uri = Uri.parse("tel:" + orderDetail.getCustomer_phone());
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                }
            }
        });

        orderCodeText.setText(order.getOrder_code());
        modifyTimeText.setText(order.getLast_update_time());
        ImageUtils.display(order.getCar_style_img(), carImage.getIv_car(), ImageUtils.carStyleOptions);
        carImage.setSource(2);
        // The three parts are joined with no separator, so the year name runs directly into the
        // brand and series names.
        carSeriesText.setText(order.getCar_year_name() + order.getMbrand_name() + order.getSerial_name());
        carTypeText.setText(order.getCar_style_name());
        // Both "0" and "0.00" count as having no quote. Any other string, for example "12.58", is
        // shown as a price in units of ten thousand yuan.
        if (!order.getTransaction_price().equals("0") && !order.getTransaction_price().equals("0.00")) {
            carPriceText.setText("商城价：" + order.getTransaction_price() + "万元");
        } else {
            carPriceText.setText("暂无报价");
        }
        // A non-empty commission is parsed as an int, so it must be a whole-number string. "150"
        // shows as "150元", while "0" leaves the field empty.
        if (!TextUtils.isEmpty(order.getCommission()) && Integer.parseInt(order.getCommission()) != 0) {
            commissionText.setText(order.getCommission() + "元");
        } else {
            commissionText.setText("");
        }
        payAmountText.setText(order.getPay_amount() + "元");
        payTypeText.setText(order.getPay_name());
        codeText.setText(order.getInvoice_num());
        refreshButtons();
    }

    /**
     * INVISIBLE rather than GONE keeps the row layout unchanged. The rows stay visible but only
     * become clickable when setupCarSelect has run.
     */
    private void hideActionViews() {
        outerColorView.setVisibility(View.INVISIBLE);
        shopView.setVisibility(View.INVISIBLE);
        customView.setVisibility(View.INVISIBLE);
        carView.setVisibility(View.INVISIBLE);
    }

    /**
     * Used only for status 1. The colour, shop and customer rows route through onClick(View), and
     * the car row opens the brand picker with the current order.
     */
    private void setupCarSelect() {
        outerColorLayout.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        customLayout.setOnClickListener(this);
        carView.setVisibility(View.VISIBLE);
        findViewById(R.id.ly_order_car).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // These globals are set before the car picker opens; orderSource later becomes the
                // order source in onActivityResult.
                AppConfig.creatingOrder = false;
                AppConfig.orderSource = 2;
                startActivityForResult(new Intent(ShopOrderDetailActivity.this, SelectBrandActivity.class).putExtra("order", orderDetail), CAR_SELECT_REQUIRE_CODE);
                MobclickAgent.onEvent(ShopOrderDetailActivity.this, "order_alterlist_car");
            }
        });
    }

    /**
     * The whole header row acts as the back button. The phone watcher copies every change into
     * orderDetail so that updateOrder sends the edited number; it also fires when showOrderDetail
     * sets the text, writing back the same value.
     */
    private void initHeader() {
        detailLayout.setVisibility(View.VISIBLE);
        titleText.setText(R.string.title_activity_order_detail);
        yesText.setVisibility(View.INVISIBLE);
        headerLayout.setOnClickListener(this);
        phoneText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                orderDetail.setCustomer_phone(s.toString());
            }
        });
    }

    /**
     * A shared handler for the header, the three popup buttons and the picker rows. The camera and
     * gallery choices both create a fresh cameraFile first, because the later crop writes its
     * output into that file.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                goBack();
                break;
            case R.id.item_popupwindows_camera:
                cameraFile = ImageUtils.createPhotoFile();
                takePhoto();
                dismissPopup();
                break;
            case R.id.item_popupwindows_Photo:
                cameraFile = ImageUtils.createPhotoFile();
                pickPhoto();
                dismissPopup();
                break;
            case R.id.item_popupwindows_cancel:
                dismissPopup();
                break;
            case R.id.ly_order_select_outer_color:
                // The colour picker gets the current order and the cached colorList, which is
                // empty until loadCarStyle or an earlier picker result has filled it.
                startActivityForResult(new Intent(this, SelectColorActivity.class)
                                .putExtra("order", orderDetail)
                                .putExtra("color", 0)
                                .putExtra("color_list", colorList)
                                .putExtra("from", "shoporderdetail")
                        , COLOR_SELECT_REQUIRE_CODE);
                MobclickAgent.onEvent(this, "order_alterlist_carcolor_shop");
                break;
            case R.id.ly_order_select_shop:
                // The dealer picker gets the cached dealerList. Its result carries the list back
                // together with the index of the chosen dealer.
                Intent intent = new Intent(this, SelectDealerActivity.class);
                intent.putExtra("order", orderDetail);
                intent.putExtra("dealer_list", dealerList);
                startActivityForResult(intent, DEALER_SELECT_REQUIRE_CODE);
                MobclickAgent.onEvent(this, "order_alterlist_4s_shop");
                break;
            case R.id.ly_order_select_custom:
                startActivityForResult(ContactSelectActivty.createIntent(this, "1"), CONTACT_SELECT_REQUIRE_CODE);
                MobclickAgent.onEvent(this, "order_alterlist_client_shop");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * finish() does not return early, so the analytics event below is still logged. The invoice
     * screen (status 4) logs its own back event; every other status logs the general one.
     */
    private void goBack() {
        finish();

        switch (orderStatus) {
            case 4:
                MobclickAgent.onEvent(this, "order_alterlist_invoice_back_shop");
                break;
            default:
                MobclickAgent.onEvent(this, "order_alterlist_back_shop");
                break;
        }
    }

    /**
     * The commission view is read-only: row markers are hidden, the commission and invoice-number
     * rows are shown, and the operate bar is removed.
     */
    private void showCompletedOrder(int commissionStatus) {
        hideActionViews();
        setCommissionStatus(commissionStatus);
        operateLayout.setVisibility(View.GONE);
    }

    private void setCommissionStatus(int commissionStatus) {
        commissionLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.VISIBLE);
        // Only 1 and 2 change the status label; any other value leaves the layout's default text.
        switch (commissionStatus) {
            case 1:
                commissionStatusText.setText("佣金（已结）");
                break;
            case 2:
                commissionStatusText.setText("佣金（未结）");
                break;
        }
    }

    /**
     * 取消订单
     */
    private void cancelOrder() {
        // Both buttons are disabled so the request cannot be sent twice. The error callback
        // re-enables them and passes the result code to handleAccountBanned; success closes the
        // screen with RESULT_OK.
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.cancelorder");
        map.put("user_id", orderDetail.getUser_id());
        map.put("order_id", orderDetail.getOrder_id());
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, map, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                super.showHttpError(error);
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(ShopOrderDetailActivity.this, error.getRcode());
            }
        });
    }

    /**
     * 提交订单
     */
    private void updateOrder() {
        // Sends the whole edited order, including fields the user cannot see here, such as prices,
        // product and pay data. Colour id, dealer id and dealer name pass through
        // StringUtils.orZero before they are sent.
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.updateorder");
        map.put("user_id", orderDetail.getUser_id());
        map.put("order_id", orderDetail.getOrder_id());
        map.put("customer_name", orderDetail.getCustomer_name());
        map.put("customer_phone", orderDetail.getCustomer_phone());
        map.put("car_style_id", orderDetail.getCar_style_id());
        map.put("exterior_color_id", StringUtils.orZero(orderDetail.getExterior_color_id()));
        map.put("dealer_id", StringUtils.orZero(orderDetail.getDealer_id()));
        map.put("dealer_name", StringUtils.orZero(orderDetail.getDealer_name()));
        map.put("refer_price", orderDetail.getRefer_price());
        map.put("transaction_price", orderDetail.getTransaction_price());
        map.put("project_id", "" + orderDetail.getProject_id());
        map.put("product_id", "" + orderDetail.getProduct_id());
        map.put("product_name", orderDetail.getProduct_name());
        map.put("pay_amount", orderDetail.getPay_amount());
        map.put("pay_code", orderDetail.getPay_code());
        map.put("city_id", orderDetail.getCity_id());
        map.put("car_style_photo", orderDetail.getCar_style_img());
        map.put("discount_price", orderDetail.getDiscount_price());
        map.put("car_style_msrp", orderDetail.getCar_style_msrp());
        map.put("activity_content", orderDetail.getActivity_content());
        map.put("source", "" + orderDetail.getSource());
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, map, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                // Result code -301 shows a dialog that can only be left with one of its buttons
                // and offers the personal-info screen; all other codes take the default error
                // display. In both cases the buttons are re-enabled and the banned-account check
                // runs.
                if (error.getRcode() == -301) {
                    new AlertDialog.Builder(ShopOrderDetailActivity.this)
                            .setTitle("提示")
                            .setMessage("您还尚未通过实名认证")
                            .setPositiveButton("前去认证", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(PersonalInfoActivity.newIntent(ShopOrderDetailActivity.this));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    super.showHttpError(error);
                }
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(ShopOrderDetailActivity.this, error.getRcode());
            }
        });
    }

    /**
     * 提交支付信息
     */
    void payOrder() {
        // Only send is disabled because pay mode hides the cancel button. The response is parsed
        // as ShopCarStyleDetail but only its message is used.
        sendButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.paymessage");
        map.put("user_id", orderDetail.getUser_id());
        map.put("order_id", orderDetail.getOrder_id());
        map.put("source", "" + orderDetail.getSource());
        new NetworkRequester(this, 6).requestXml(ShopCarStyleDetail.class, map, "3", new HttpErrorCallback<ShopCarStyleDetail>() {
            @Override
            public void onResponse(ShopCarStyleDetail data, String message) {
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                super.showHttpError(error);
                sendButton.setEnabled(true);
            }
        });
    }

    /**
     * 重新选择车款，重新加载详情
     */
    void loadCarStyle() {
        // Needs the city and style that onActivityResult copied into orderDetail. The first colour
        // and first dealer become the defaults, and the transaction price is reset to the
        // reference price. If either list is empty, that field stays unset and refreshButtons
        // keeps send disabled.
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.carstyledetail");
        map.put("city_id", orderDetail.getCity_id());
        map.put("style_id", orderDetail.getCar_style_id());
        new NetworkRequester(this).requestXmlWithProgress(ShopCarStyleDetail.class, map, presenter, "3", new HttpErrorCallback<ShopCarStyleDetail>() {
            @Override
            public void onResponse(ShopCarStyleDetail data, String message) {
                carStyleDetail = data;
                orderDetail.setActivity_content(carStyleDetail.getActivity_content());
                // The casts require the bean to return ArrayList instances. Being ArrayLists also
                // lets them go into intents as Serializable extras for the pickers.
                dealerList = (ArrayList<CarDealer>) data.getDealer_list();
                colorList = (ArrayList<CarColor>) carStyleDetail.getCar_color_list();
                if (!colorList.isEmpty())
                    orderDetail.setExColor(colorList.get(0));
                if (!dealerList.isEmpty())
                    orderDetail.setDealer(dealerList.get(0));
                orderDetail.setTransaction_price(orderDetail.getRefer_price());
                showOrderDetail(orderDetail);
            }
        });
    }

    /**
     * Start empty. They are filled by loadCarStyle or replaced by picker results, then handed back
     * to the pickers as extras.
     */
    private ArrayList<CarColor> colorList = new ArrayList<>();
    private ArrayList<CarDealer> dealerList = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAR_SELECT_REQUIRE_CODE:
                    // The new bean keeps only the id, update time, code and user id. The colour,
                    // dealer, customer and price data of the old car are dropped, so send stays
                    // disabled until loadCarStyle and the contact picker fill them in again.
                    OrderDetail newOrderDetail = new OrderDetail();
                    newOrderDetail.setOrder_id(orderDetail.getOrder_id());
                    newOrderDetail.setLast_update_time(orderDetail.getLast_update_time());
                    newOrderDetail.setOrder_code(orderDetail.getOrder_code());
                    newOrderDetail.setUser_id(orderDetail.getUser_id());
                    orderDetail = newOrderDetail;
                    CarStyle style = (CarStyle) data.getSerializableExtra("style");
                    CarSeries series = (CarSeries) data.getSerializableExtra("serial");
                    City city = (City) data.getSerializableExtra("city");
                    CarBrand brand = (CarBrand) data.getSerializableExtra("brand");
                    orderDetail.setBrand(brand);
                    orderDetail.setSerial(series);
                    orderDetail.setStyle(style);
                    orderDetail.setCity(city);
                    // orderSource was set to 2 just before SelectBrandActivity was started, so the
                    // reselected order carries that value as its source.
                    orderDetail.setSource(AppConfig.orderSource);
                    loadCarStyle();
                    break;
                case COLOR_SELECT_REQUIRE_CODE:
                    colorList = (ArrayList<CarColor>) data.getSerializableExtra("color_list");
                    dealerList = (ArrayList<CarDealer>) data.getSerializableExtra("dealer_list");
                    orderDetail.setExColor((CarColor) data.getSerializableExtra("color"));
                    // The first dealer from the returned list is always selected after a colour
                    // change, so the colour picker must return a non-empty dealer list; get(0)
                    // throws on an empty one.
                    orderDetail.setDealer(dealerList.get(0));
                    showOrderDetail(orderDetail);
                    break;
                case DEALER_SELECT_REQUIRE_CODE:
                    dealerList = (ArrayList<CarDealer>) data.getSerializableExtra("dealer_list");
                    // The "dealer" extra is an index into the returned list and defaults to 0. It
                    // must be within the list's bounds.
                    CarDealer carDealer = dealerList.get(data.getIntExtra("dealer", 0));
                    orderDetail.setDealer(carDealer);
                    showOrderDetail(orderDetail);
                    break;
                case CONTACT_SELECT_REQUIRE_CODE:
                    // A missing intent skips the contact update but still redraws.
                    if (data != null) {
                        SortContact sortContact = (SortContact) data.getSerializableExtra("user");
                        LogUtil.log(sortContact.toString());
                        orderDetail.setCustomer_name(sortContact.getName());
                        orderDetail.setCustomer_phone(sortContact.getPhone());
                    }
                    showOrderDetail(orderDetail);
                    break;
                // The crop wrote into cameraFile. Scanning makes the file visible to the media
                // store. Clearing invoice_photo makes the submit handler upload this new local
                // file through uploadInvoicePhoto instead of resending the old server name.
                case 3:  //裁剪后的发票图片
                    if (cameraFile != null && cameraFile.exists()) {
                        ImageUtils.scanMediaFile(ShopOrderDetailActivity.this, cameraFile.getPath());
                        invoiceImage.setImageURI(Uri.fromFile(cameraFile));
                        invoicePath = cameraFile.getAbsolutePath();
                    }
                    orderDetail.setInvoice_photo("");
                    updateSubmitEnabled();
                    showOrderDetail(orderDetail);
                    break;
                // Some camera apps return a content Uri in data. Others return no Uri and have
                // written the picture to the EXTRA_OUTPUT file, which is cameraFile. Either way,
                // the crop output goes back into cameraFile.
                case 2:  //相机拍照返回
                    if (data != null && data.getData() != null) {
                        startActivityForResult(ImageUtils.getCropIntent(data.getData(), Uri.fromFile(cameraFile)), 3);
                    } else {
                        // Camera result without a Uri: the file at cameraFile is added to the
                        // gallery and then cropped in place, with input and output being the same
                        // file.
                        ImageUtils.saveImageToGallery(this, cameraFile.getAbsolutePath());
                        startActivityForResult(ImageUtils.getCropIntent(Uri.fromFile(cameraFile), Uri.fromFile(cameraFile)), 3); // (原生相机拍摄)裁剪图片
                    }
                    // This redraw runs at once, while the crop activity is still open; the invoice
                    // image itself only changes when request 3 returns.
                    showOrderDetail(orderDetail);
                    break;
                case 1://从相册中选取图片

                    // The gallery result is resolved to a file path and compressed, and the
                    // compressed copy is cropped into cameraFile under request 3. A null Uri is
                    // only logged.
                    Uri uri = data.getData();
                    if (uri != null) {
                        String photoPath = ImageUtils.getPathFromUri(this, uri);
                        File newfile = ImageUtils.compressFile(photoPath);
                        Uri newuri = Uri.fromFile(newfile);
                        startActivityForResult(ImageUtils.getCropIntent(newuri, Uri.fromFile(cameraFile)), 3);
                    } else {
                        LogUtil.log("从相册获取图片失败");
                    }
                    showOrderDetail(orderDetail);
                    break;
                default:
                    showOrderDetail(orderDetail);
                    break;
            }
        }

    }

    /**
     * cancelOrder runs only from the positive button; the negative button just closes the dialog.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定要取消订单吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelOrder();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Outside invoice mode, both buttons are enabled only when all seven fields are non-empty. For
     * example, with a dealer chosen but no customer phone, both stay disabled. In status 4 this
     * method does nothing and updateSubmitEnabled controls send.
     */
    private void refreshButtons() {
        if (orderStatus != 4) {
            if (!TextUtils.isEmpty(orderDetail.getDealer_id())
                    && !TextUtils.isEmpty(orderDetail.getExterior_color_id())
                    && !TextUtils.isEmpty(orderDetail.getCustomer_name())
                    && !TextUtils.isEmpty(orderDetail.getPay_name())
                    && !TextUtils.isEmpty(orderDetail.getDealer_name())
                    && !TextUtils.isEmpty(orderDetail.getCustomer_phone())
                    && !TextUtils.isEmpty(orderDetail.getPay_code())) {
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
                cancelButton.setEnabled(false);
            }
        }
    }

    /**
     * Always reached with progressDialog showing: either directly from the invoice submit handler,
     * or after uploadInvoicePhoto succeeds. Both callbacks dismiss it.
     */
    private void uploadInvoice() {
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);

        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.uploadorderinvoice");
        map.put("user_id", orderDetail.getUser_id());
        map.put("order_id", orderDetail.getOrder_id());
        map.put("invoice_num", orderDetail.getInvoice_num());
        // A value that starts with http and contains a slash is cut to the text after its last
        // slash, so a full image URL is sent as just its file name. Any other value is sent as it
        // is.
        if (orderDetail.getInvoice_photo().startsWith("http") && orderDetail.getInvoice_photo().indexOf("/") > 0) {
            map.put("invoice_photo", orderDetail.getInvoice_photo().substring(orderDetail.getInvoice_photo().lastIndexOf("/") + 1));
        } else {
            map.put("invoice_photo", orderDetail.getInvoice_photo());
        }
        new NetworkRequester(this).requestJson(new TypeToken<String>() {
        }, map, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                super.showHttpError(error);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(ShopOrderDetailActivity.this, error.getRcode());
            }
        });

        // This event is logged when the request is sent, not when it succeeds.
        MobclickAgent.onEvent(this, "order_update_update_shop");
    }

    /**
     * Uploads the local file at invoicePath to the file server URL plus "upload". The text of the
     * success message before its first "|" becomes the stored photo name, for example "a1.jpg"
     * from "a1.jpg|…", and uploadInvoice is then chained. The message must contain "|", because
     * substring throws when indexOf returns -1.
     */
    private void uploadInvoicePhoto(int type) {
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        ImageUtils.uploadImage(invoicePath, UserManager.getInstance().getRecommendTem().getFile_server_url() + "upload",
                type, new HttpErrorCallback<String>() {
                    @Override
                    public void onResponse(String data, String message) {
                        String photo = message.substring(0, message.indexOf("|"));
                        orderDetail.setInvoice_photo(photo);
                        uploadInvoice();
                    }

                    @Override
                    public void showHttpError(HttpErrorBean error) {
                        // On failure a fixed network-error toast is shown instead of the server's
                        // error, and the buttons are re-enabled for a retry.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showToast("网络连接失败，请稍后再试！");
                        sendButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                    }
                });
    }

    /**
     * Invoice status 100 leaves the number and image editable, and tapping the image opens the
     * source popup. Any other status shows the stored invoice locked, except 2, which also shows
     * the rejection reason and unlocks both the input and the image. On submit, an empty
     * invoice_photo means a local image must be uploaded first (type 1); otherwise the existing
     * photo name is resubmitted.
     */
    private void setupInvoiceUpload() {
        cancelButton.setVisibility(View.GONE);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so it stays until one of the upload callbacks
                // dismisses it.
                progressDialog = ProgressDialog.show(ShopOrderDetailActivity.this, null, getResources().getString(R.string.waiting), false, false);
                if (TextUtils.isEmpty(orderDetail.getInvoice_photo())) {
                    uploadInvoicePhoto(1);
                } else {
                    uploadInvoice();
                }
            }
        });
        sendButton.setText("上传发票");
        invoiceLayout.setVisibility(View.VISIBLE);
        // Puts the cursor at the end of any existing invoice number.
        invoiceInput.setSelection(invoiceInput.length());
        invoiceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && invoiceRejectText.getVisibility() == View.VISIBLE) {
                    invoiceRejectText.setVisibility(View.GONE);
                }
            }
        });
        // Every keystroke writes the number into orderDetail and rechecks whether submit is
        // allowed. This also fires for the setText call in the locked branch below.
        invoiceInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                orderDetail.setInvoice_num(s.toString());
                updateSubmitEnabled();
            }
        });
        if (orderDetail.getOrder_invoice_status() == 100) {
            invoiceImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    initPopup();
                    KeyboardUtils.hideKeyboard(ShopOrderDetailActivity.this);
                    showPopup();
                }
            });
        } else {
            ImageUtils.display(orderDetail.getInvoice_photo(), invoiceImage, ImageUtils.transparentImageOptions);
            invoiceInput.setText(orderDetail.getInvoice_num());
            invoiceInput.setEnabled(false);
            if (orderDetail.getOrder_invoice_status() == 2) {
                invoiceRejectText.setVisibility(View.VISIBLE);
                invoiceRejectText.setText(orderDetail.getInvoice_rejection_reason());
                invoiceInput.setEnabled(true);
                invoiceImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (invoiceRejectText.getVisibility() == View.VISIBLE) {
                            invoiceRejectText.setVisibility(View.GONE);
                        }
                        initPopup();
                        KeyboardUtils.hideKeyboard(ShopOrderDetailActivity.this);
                        showPopup();
                    }
                });
            }
        }
        updateSubmitEnabled();
    }

    /**
     * Builds a new PopupWindow on every image tap, and its three buttons are routed to
     * onClick(View). The background drawable, together with focusable and outside-touchable, lets
     * a tap outside the popup or the back key close it.
     */
    private void initPopup() {
        popupWindow = new PopupWindow(this);
        View view = View.inflate(this, R.layout.item_popupwindows, null);
        popupLayout = (LinearLayout) view.findViewById(R.id.ll_popup);
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);
        Button cameraButton = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button photoButton = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        cameraButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * initPopup must run first, because this uses popupLayout and popupWindow. When Build.BRAND
     * matches the checked string, an extra view inside the popup is shown. The popup sits at the
     * bottom of the window.
     */
    private void showPopup() {
        popupLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
        if (Build.BRAND.equals("Meizu")) {
            popupLayout.findViewById(R.id.meizu).setVisibility(View.VISIBLE);
        }
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void dismissPopup() {
        popupWindow.dismiss();
        popupLayout.clearAnimation();
    }

    /**
     * Opens a content picker for any image type; the result comes back as request 1.
     */
    private void pickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * The camera writes its picture into cameraFile through EXTRA_OUTPUT, and the result comes
     * back as request 2. If external storage is not mounted, nothing is launched, though onClick
     * still dismisses the popup.
     */
    private void takePhoto() {
        if (isStorageMounted()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(intent, 2);
        }
    }

    private boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Send is enabled only when an invoice number exists, a photo exists (a server name or any
     * cameraFile) and the invoice status is 100 or 2. For example, status 2 with a typed number
     * and a stored photo gives enabled, while any other status always gives disabled.
     */
    private void updateSubmitEnabled() {
        if (!TextUtils.isEmpty(orderDetail.getInvoice_num()) && (!TextUtils.isEmpty(orderDetail.getInvoice_photo()) || cameraFile != null)) {
            if (orderDetail.getOrder_invoice_status() == 100 || orderDetail.getOrder_invoice_status() == 2) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        } else {
            sendButton.setEnabled(false);
        }
    }
}
