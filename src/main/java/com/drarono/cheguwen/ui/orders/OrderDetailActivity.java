/*
 * Shows one order fetched from the server and, depending on its numeric status, lets the user edit
 * the car, colors, dealer, customer and price, confirm the deal, cancel it, or enter an invoice
 * number and photo for upload. initData reads the intent extras, then loadOrderDetail stores the
 * response in the shared order field, binds it to the views, and hands control to refreshByStatus,
 * or to showCommissionOrder when the screen was opened through createCommissionIntent. Picker
 * screens, the gallery, the camera and the crop step all report back through onActivityResult,
 * which edits order and rebinds it. Each server action disables the send and cancel buttons before
 * its request and re-enables them in its error callback, while success sets RESULT_OK and
 * finishes. An invoice upload sends the photo first and the invoice info second.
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One screen holds both the editable form and the read-only views; which controls react is decided
 * after the order loads, not in onCreate.
 */
public class OrderDetailActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(R.id.tv_title) private TextView titleView;
    @ViewId(R.id.lyt_header) private RelativeLayout headerLayout;
    @ViewId(R.id.tv_yes) private TextView confirmButtonView;
    @ViewId(R.id.timeline) private TimeLineLayout timeLineLayout;
    @ViewId(R.id.tv_order_code) TextView orderCodeView;
    @ViewId(R.id.tv_order_modify_time) TextView modifyTimeView;
    @ViewId(R.id.ly_order_select_outer_color) View outerColorLayout;
    @ViewId(R.id.v_order_select_outer_color) View outerColorView;
    @ViewId(R.id.tv_order_select_outer_color) TextView outerColorNameView;
    @ViewId(R.id.v_order_select_outer_color_rgb) View outerColorRgbView;
    @ViewId(R.id.ly_order_select_inner_color) View innerColorLayout;
    @ViewId(R.id.v_order_select_inner_color) View innerColorView;
    @ViewId(R.id.tv_order_select_inner_color) TextView innerColorNameView;
    @ViewId(R.id.v_order_select_inner_color_rgb) View innerColorRgbView;
    @ViewId(R.id.ly_order_select_shop) View shopLayout;
    @ViewId(R.id.v_order_select_shop) View shopView;
    @ViewId(R.id.tv_order_select_shop) TextView shopNameView;
    @ViewId(R.id.ly_order_select_custom) View customLayout;
    @ViewId(R.id.v_order_select_custom) View customView;
    @ViewId(R.id.tv_order_select_custom) TextView customNameView;
    @ViewId(R.id.et_order_select_phone) TextView customerPhoneView;
    @ViewId(R.id.ly_need_loading) View loadingLayout;
    @ViewId(R.id.et_order_select_price) EditText priceEdit;
    @ViewId(R.id.ly_order_select_commission) View commissionLayout;
    @ViewId(R.id.tv_order_select_commission) TextView commissionView;
    @ViewId(R.id.tv_order_select_commission_status) TextView commissionStatusView;
    @ViewId(R.id.ly_order_select_code) View codeLayout;
    @ViewId(R.id.tv_order_select_code) TextView codeView;
    //发票驳回备注
    @ViewId(R.id.tv_order_invoice_reject) TextView invoiceRejectView;
    @ViewId(R.id.ly_order_operate) View operateLayout;
    //取消按钮
    @ViewId(R.id.btn_order_cancel) TextView cancelButton;
    //发送按钮
    @ViewId(R.id.btn_order_send) TextView sendButton;
    @ViewId(R.id.ly_order_invoice) View invoiceLayout;
    @ViewId(R.id.et_order_invoice) EditText invoiceEdit;
    @ViewId(R.id.iv_order_invoice)SimpleDraweeView invoiceImageView;
    @ViewId(R.id.iv_order_car)CornerMarkImageview carImageView;
    @ViewId(R.id.tv_order_car_series)TextView carSeriesView;
    @ViewId(R.id.tv_order_car_type)TextView carTypeView;
    @ViewId(R.id.tv_order_car_price)TextView carPriceView;
    @ViewId(R.id.v_order_car) View carView;
    @ViewId(R.id.lyt_redpacket)RelativeLayout redPacketLayout;
    @ViewId(R.id.tv_redpacket_title)TextView redPacketTitleView;
    @ViewId(R.id.tv_redpacket)TextView redPacketView;
    /**
     * Request codes for the picker screens; the gallery, camera and crop steps use the literals 1,
     * 2 and 3 in the same onActivityResult switch, so new codes must not collide with any of
     * these.
     */
    private static final int REQ_SELECT_COLOR_OUTER = 10001;
    private static final int REQ_SELECT_COLOR_INNER = 10002;
    private static final int REQ_SELECT_CUSTOM = 10003;
    private static final int REQ_SELECT_DEALER = 10004;
    private static final int REQ_SELECT_CAR = 10005;
    /**
     * Stays null until the first detail response arrives, is replaced wholesale after a new car is
     * picked, and is the object that updateOrder, cancelOrder, confirmOrder and the invoice upload
     * read their parameters from.
     */
    private OrderDetail order;
    /**
     * Empty until a crop finishes with an existing photoFile; uploadInvoicePhoto sends whatever
     * path is stored here.
     */
    private String photoPath = "";
    /**
     * Set only by initData from the intent; when true, the order's own status is ignored and
     * showCommissionOrder runs instead of refreshByStatus.
     */
    private boolean isCommissionMode = false;
    /**
     * Read from the order_status extra with a default of 0; setCommissionStatus writes a label
     * only for 1 or 2, so other values leave the label text as it was.
     */
    private int commissionStatusCode = 0;
    /**
     * Created fresh each time camera or gallery is chosen and used as the crop output; a non-null
     * value also counts as a present photo in updateSendButton.
     */
    private File photoFile;
    private PopupWindow photoPopup;
    private LinearLayout popupLayout; //弹出选择相机相册popup layout
    /**
     * Starts at -1 and is set by bindOrderDetail on every bind; the confirm buttons send it
     * unchanged as not_use_coupon.
     */
    private int couponState = -1; //使用红包标识，0--使用 1--不使用
    /**
     * Parsed from the response's status string; refreshSendButtonState skips all checks when it
     * equals 4.
     */
    private int orderStatus;//订单状态
    /**
     * Created by the invoice send click and dismissed by whichever upload callback ends the chain.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds the intent for the normal view; without the commission extra, initData leaves
     * isCommissionMode false and the screen follows the order's status. CLEAR_TOP removes
     * activities stacked above an existing instance of this screen.
     */
    public static Intent createIntent(Context context, String orderId) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("order_id", orderId);
        // orderSource is later sent as "source" in loadOrderDetail and handed to the timeline.
        // createCommissionIntent leaves it at whatever value it already has.
        AppConfig.orderSource = 1;
        return intent;
    }

    /**
     * The commission view is turned on only when from equals "commission"; status travels as the
     * order_status extra and only 1 or 2 produce a commission label.
     */
    public static Intent createCommissionIntent(Context context, String orderId, String from,int status) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("commission", from);
        intent.putExtra("order_id", orderId);
        intent.putExtra("order_status", status);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the whole setup; the detail request starts here, so nothing from the order is on
        // screen until it answers.
        initData();
        App.getInstance().removeActivity(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    /**
     * Views and listeners are prepared before the request so the bind that follows finds them
     * ready.
     */
    private void initData() {
        initViews();
        if ("commission".equals(getIntent().getStringExtra("commission"))) {
            isCommissionMode = true;
            commissionStatusCode = getIntent().getIntExtra("order_status",0);
        } else {
            isCommissionMode = false;
        }
        // With no logged-in user nothing is requested, order stays null and the screen keeps its
        // empty layout.
        if (UserManager.getInstance().isLoggedIn()) {
            loadOrderDetail();
        }
    }

    /**
     * Only status 1 skips resetViews, so only it keeps the edit arrows, stars and price field
     * active and wires the pickers. For example, status 3 resets the views, binds the confirm
     * button and leaves it disabled, while status 2 does the same but enables it. Values outside 1
     * to 8 match no case and leave the views as bindOrderDetail set them.
     */
    private void refreshByStatus(int status) {
        switch (status) {
            case 1:
                bindCarSelectors();
                bindAlterButtons();
                break;
            case 2:
                resetViews();
                bindConfirmButtons();
                sendButton.setEnabled(true);
                break;
            case 3:
                resetViews();
                bindConfirmButtons();
                sendButton.setEnabled(false);
                break;
            case 4:
                resetViews();
                bindInvoiceUpload();
                break;
            case 5:
            // Statuses 5 and 6 show the commission and invoice code rows and hide every operate
            // button.
            case 6:
                resetViews();
                setCommissionStatus(status);
                operateLayout.setVisibility(View.GONE);
                break;
            case 7:
                resetViews();
                operateLayout.setVisibility(View.GONE);
                break;
            // Status 8 keeps both cancel and confirm, unlike 2 and 3, which hide cancel.
            case 8:
                resetViews();
                bindAgentButtons();
                break;
        }
    }

    //显示佣金订单
    private void showCommissionOrder(int status) {
        resetViews();
        setCommissionStatus(status);
        operateLayout.setVisibility(View.GONE);
    }

    private void setCommissionStatus(int status){
        // Both rows become visible for any status; the text switch below only covers 1 and 2.
        commissionLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.VISIBLE);
        switch (status) {
            case 1:
                commissionStatusView.setText("佣金（已结）");
                break;
            case 2:
                commissionStatusView.setText("佣金（未结）");
                break;
        }
    }

    //判断发送按钮是否可用
    private void updateSendButton(){
        if(!TextUtils.isEmpty(order.getInvoice_num()) && (!TextUtils.isEmpty(order.getInvoice_photo())||photoFile!=null)){
            if(order.getOrder_invoice_status() == 100 || order.getOrder_invoice_status()==2){
                sendButton.setEnabled(true);
            }else{
                sendButton.setEnabled(false);
            }
        }else{
            sendButton.setEnabled(false);
        }
    }

    /**
     * 绑定取消与成交确认按钮
     */
    private void bindAgentButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOrder(couponState);
            }
        });
        sendButton.setText("成交确认");
    }

    /**
     * 绑定成交确认按钮
     */
    private void bindConfirmButtons() {
        cancelButton.setVisibility(View.GONE);//隐藏取消按钮
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOrder(couponState);
            }
        });
        sendButton.setText("成交确认");
    }

    /**
     * 绑定修改订单与取消按钮
     */
    private void bindAlterButtons() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateOrder();
                MobclickAgent.onEvent(OrderDetailActivity.this, "order_alterlist_sent");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });
    }

    /**
     * 加载订单详情并绑定所有信息
     */

    private void loadOrderDetail() {
        // The helper wraps loadingLayout and is passed to requestXmlWithProgress along with the
        // request.
        presenter = new LoadingHelper(this, loadingLayout);
        carSeriesView.setVisibility(View.VISIBLE);
        carTypeView.setVisibility(View.VISIBLE);
        carPriceView.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        // The request sends the logged-in user's id and the order id from the intent; source is
        // whatever AppConfig.orderSource holds at this moment.
        map.put("service", "bitauto.orderinfo");
        map.put("user_id", UserManager.getInstance().getUserInfo().getUser_id());
        map.put("order_id", getIntent().getStringExtra("order_id"));
        map.put("source", "" + AppConfig.orderSource);
        new NetworkRequester(this).requestXmlWithProgress(OrderDetail.class, map, presenter, "3", new HttpErrorCallback<OrderDetail>() {
            @Override
            public void onResponse(OrderDetail bean, String tag) {
                // Binding first matters: it assigns order, which bindInvoiceUpload and the other
                // status handlers called below read.
                bindOrderDetail(bean);
                List<TimeLine> order_timeline = bean.getOrder_timeline();
                // parseInt expects a numeric status string; status 7 marks the timeline as
                // cancelled before it is filled.
                orderStatus = Integer.parseInt(bean.getOrder_status());
                if (orderStatus == 7) {
                    timeLineLayout.setIsCancle(true);
                }
                timeLineLayout.setTimeLine(order_timeline, AppConfig.orderSource);
                // In commission mode the order's status is still parsed and stored, but only the
                // intent's status picks the layout.
                if (isCommissionMode){
                    showCommissionOrder(commissionStatusCode);
                }else {
                    refreshByStatus(orderStatus);
                }
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                // On failure no order is bound, and the price field is disabled so it cannot be
                // edited.
                priceEdit.setEnabled(false);
            }
        });
    }

    /**
     * 绑定所有信息到界面
     *
     * @param bean 订单详情
     */
    private void bindOrderDetail(OrderDetail bean) {
        order = bean;
        // An empty color id clears the name and paints the swatch white; otherwise the rgb string
        // must be a format Color.parseColor accepts.
        if (!TextUtils.isEmpty(bean.getExterior_color_id())) {
            outerColorNameView.setText(bean.getExterior_color());
            outerColorRgbView.setBackgroundColor(Color.parseColor(bean.getExterior_color_rgb()));
        } else {
            outerColorNameView.setText("");
            outerColorRgbView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        if (!TextUtils.isEmpty(bean.getInterior_color_id())) {
            innerColorNameView.setText(bean.getInterior_color());
            innerColorRgbView.setBackgroundColor(Color.parseColor(bean.getInterior_color_rgb()));
        } else {
            innerColorNameView.setText("");
            innerColorRgbView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // A non-empty dealer_nodata text takes the place of the dealer name.
        if(TextUtils.isEmpty(bean.getDealer_nodata())){
            shopNameView.setText(bean.getDealer_name());
        }else{
            shopNameView.setText(bean.getDealer_nodata());
        }
        priceEdit.setText(bean.getTransaction_price());
        customNameView.setText(bean.getCustomer_name());
        customerPhoneView.setText(bean.getCustomer_phone());
        // The listener reads order at click time, so a phone typed or picked later is the one
        // dialed; ACTION_DIAL opens the dialer with the number filled in, and an empty phone does
        // nothing.
        customerPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(order.getCustomer_phone())){
                    Uri data = Uri.parse("tel:" + order.getCustomer_phone());
                    Intent intent = new Intent(Intent.ACTION_DIAL, data);
                    startActivity(intent);
                }
            }
        });
        orderCodeView.setText(bean.getOrder_code());
        modifyTimeView.setText(bean.getLast_update_time());
        ImageUtils.display(bean.getCar_style_img(), carImageView.getIv_car(), ImageUtils.carStyleOptions);
        carImageView.setSource(1);
        // The year, brand and series names are joined with no separator.
        carSeriesView.setText(bean.getCar_year_name() + bean.getMbrand_name() + bean.getSerial_name());
        carTypeView.setText(bean.getCar_style_name());
        carPriceView.setText("厂商指导价：" + bean.getCar_style_msrp() + "万元");
        // Only the exact strings "0" and "0.00" swap in the no-quote text; other spellings keep
        // the guide-price line built just above.
        if(bean.getCar_style_msrp().equals("0")||bean.getCar_style_msrp().equals("0.00")){
            carPriceView.setText("暂无报价");
        }
        // The commission shows only when non-empty and parsing to a non-zero integer: "150" shows
        // as "150元", "0" shows blank.
        if(!TextUtils.isEmpty(bean.getCommission()) && Integer.parseInt(bean.getCommission())!=0 ){
            commissionView.setText(bean.getCommission() + "元");
        }else{
            commissionView.setText("");
        }
        codeView.setText(bean.getInvoice_num());
        int coupon_type = bean.getCoupon_type();
        int coupon_value = bean.getCoupon_value();
        // Type 0 hides the red packet row and sets couponState to 1; any other type shows it and
        // sets 0. Only types 1 and 2 set a title, and the value is shown followed by the yuan
        // string.
        if(coupon_type == 0 ){ //表示无红包
            redPacketLayout.setVisibility(View.GONE);
            couponState = 1;
        }else{
            redPacketLayout.setVisibility(View.VISIBLE); //表示有红包
            couponState = 0;
            switch (coupon_type){
                case 1:
                    redPacketTitleView.setText(getResources().getString(R.string.redpacket_cheguwen));  //车顾问红包
                    break;
                case 2:
                    redPacketTitleView.setText(getResources().getString(R.string.redpacket_customer));  //顾客红包
                    break;
            }
            redPacketView.setText((coupon_value)+getResources().getString(R.string.yuan));
        }
    }

    /**
     * Switches the form to read-only: the arrows and required-field stars become INVISIBLE, which
     * keeps their layout space, and the price field is disabled.
     */
    private void resetViews() {
        outerColorView.setVisibility(View.INVISIBLE);
        innerColorView.setVisibility(View.INVISIBLE);
        shopView.setVisibility(View.INVISIBLE);
        customView.setVisibility(View.INVISIBLE);
        priceEdit.setEnabled(false);
        carView.setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_star1).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_star2).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_star3).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_star4).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_star5).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_star6).setVisibility(View.INVISIBLE);
    }

    /**
     * 绑定车型、颜色、经销商、客户的选择
     */
    private void bindCarSelectors() {
        outerColorLayout.setOnClickListener(this);
        innerColorLayout.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        customLayout.setOnClickListener(this);
        carView.setVisibility(View.VISIBLE);
        findViewById(R.id.ly_order_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New-order mode is turned off and orderSource reset before brand selection; orderSource
                // is stored as the order's source when the car comes back.
                AppConfig.creatingOrder = false;
                AppConfig.orderSource = 1;
                // The current order goes to the brand picker, and the chosen car comes back under
                // REQ_SELECT_CAR.
                startActivityForResult(new Intent(OrderDetailActivity.this, SelectBrandActivity.class).putExtra("order", order), REQ_SELECT_CAR);
                MobclickAgent.onEvent(OrderDetailActivity.this, "order_alterlist_car");
            }
        });
    }

    /**
     * The header doubles as the back button, and the confirm view in the title bar is hidden.
     */
    private void initViews() {
        titleView.setText(R.string.title_activity_order_detail);
        confirmButtonView.setVisibility(View.INVISIBLE);
        headerLayout.setOnClickListener(this);
        // Keeps order's phone in sync with the field, so updateOrder sends the edited number.
        customerPhoneView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                order.setCustomer_phone(editable.toString());
            }
        });
        watchPriceEdit(priceEdit);
    }

    /**
     * Dispatches the header, the three photo popup buttons and the four selector rows.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_header:
                trackBackEvent();
                break;
            // Camera and gallery each get a new photoFile before launching, so the crop writes to
            // a file that belongs only to this pick.
            case R.id.item_popupwindows_camera:
                //选择拍照
                photoFile = ImageUtils.createPhotoFile();
                openCamera();
                hidePhotoPopup();
                break;
            case R.id.item_popupwindows_Photo:
                //选择相册图片
                photoFile = ImageUtils.createPhotoFile();
                openGallery();
                hidePhotoPopup();
                break;
            case R.id.item_popupwindows_cancel:
                //点击取消
                hidePhotoPopup();
                break;
            case R.id.ly_order_select_outer_color:
                startActivityForResult(new Intent(this, SelectColorActivity.class).putExtra("order", order).putExtra("color", 0), REQ_SELECT_COLOR_OUTER);
                MobclickAgent.onEvent(this, "order_alterlist_carcolor");
                break;
            case R.id.ly_order_select_inner_color:
                startActivityForResult(new Intent(this, SelectColorActivity.class).putExtra("order", order).putExtra("color", 1), REQ_SELECT_COLOR_INNER);
                MobclickAgent.onEvent(this, "order_alterlist_insidecolor");
                break;
            case R.id.ly_order_select_shop:
                startActivityForResult(new Intent(this, SelectDealerActivity.class).putExtra("order", order), REQ_SELECT_DEALER);
                MobclickAgent.onEvent(this, "order_alterlist_4s");
                break;
            case R.id.ly_order_select_custom:
                // The returned contact arrives as REQ_SELECT_CUSTOM and fills the customer name
                // and phone.
                startActivityForResult(ContactSelectActivty.createIntent(this, "1"), REQ_SELECT_CUSTOM);
                MobclickAgent.onEvent(this, "order_alterlist_client");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        trackBackEvent();
    }

    /**
     * 关闭页面并记录后退埋点
     */
    private void trackBackEvent() {
        finish();
        if (order == null) return;
        if (!TextUtils.isEmpty(order.getOrder_status())) {
            switch (Integer.parseInt(order.getOrder_status())) {
                case 1:
                    MobclickAgent.onEvent(this, "order_alterlist_back");
                    break;
                case 2:
                    MobclickAgent.onEvent(this, "order_agent_back");
                    break;
                case 4:
                    MobclickAgent.onEvent(this, "order_update_back");
                    break;
                case 8:
                    MobclickAgent.onEvent(this, "order_agent_double_back");
                    break;
            }
        } else {
            MobclickAgent.onEvent(this, "order_alterlist_back");
        }
    }

    /**
     * 取消订单
     */
    private void cancelOrder() {
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.cancelorder");
        map.put("user_id", order.getUser_id());
        map.put("order_id", order.getOrder_id());
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, map, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String msg) {
                ToastUtils.showToast(msg);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(OrderDetailActivity.this, httpErrorBean.getRcode());
            }
        });
        // The analytics event is recorded right after the request is sent, not on success; status
        // 8 picks the double-cancel event.
        if (!TextUtils.isEmpty(order.getOrder_status()) && Integer.parseInt(order.getOrder_status()) == 8) {
            MobclickAgent.onEvent(this, "order_agent_double_cancel");
        } else {
            MobclickAgent.onEvent(this, "order_alterlist_cancel");
        }
    }

    /**
     * 更改订单
     */
    private void updateOrder() {
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.updateorder");
        map.put("user_id", order.getUser_id());
        map.put("order_id", order.getOrder_id());
        map.put("customer_name", order.getCustomer_name());
        map.put("customer_phone", order.getCustomer_phone());
        map.put("car_style_id", order.getCar_style_id());
        map.put("exterior_color_id", StringUtils.orZero(order.getExterior_color_id()));
        map.put("interior_color_id", StringUtils.orZero(order.getInterior_color_id()));
        map.put("dealer_id", StringUtils.orZero(order.getDealer_id()));
        map.put("dealer_name", StringUtils.orZero(order.getDealer_name()));
        map.put("transaction_price", order.getTransaction_price());
        map.put("city_id", order.getCity_id());
        map.put("car_style_photo", order.getCar_style_img());
        map.put("discount_price", order.getDiscount_price());
        map.put("car_style_msrp", order.getCar_style_msrp());
        // The numeric source is turned into a string for the parameter map.
        map.put("source", order.getSource() + "");
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, map, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String msg) {
                ToastUtils.showToast(msg);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                // Rcode -301 replaces the default error display with a dialog that cannot be
                // dismissed by back and offers a link to PersonalInfoActivity; any other code uses
                // the default handling. The buttons come back on either way.
                if(httpErrorBean.getRcode()==-301){
                    new AlertDialog.Builder(OrderDetailActivity.this).setTitle("提示").setMessage("您还尚未通过实名认证").setPositiveButton("前去认证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(PersonalInfoActivity.newIntent(OrderDetailActivity.this));
                            dialogInterface.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setCancelable(false).create().show();
                }else{
                    super.showHttpError(httpErrorBean);
                }
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(OrderDetailActivity.this, httpErrorBean.getRcode());
            }
        });
    }

    /**
     * 确认订单
     */
    private void confirmOrder(int not_use_coupon) {
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.confirmorder");
        map.put("user_id", order.getUser_id());
        map.put("order_id", order.getOrder_id());
        map.put("not_use_coupon",not_use_coupon+"");
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {}, map, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String msg) {
                ToastUtils.showToast(msg);
                Intent intent = new Intent();
                intent.putExtra("status", orderStatus);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                // Rcodes -303 and -304 offer a retry dialog showing the server message; any other
                // code is only toasted.
                switch (httpErrorBean.getRcode()){
                    case -304:
                        showRetryDialog(httpErrorBean.getMessage());
                        break;
                    case -303:
                        showRetryDialog(httpErrorBean.getMessage());
                        break;
                    default:
                        ToastUtils.showToast(httpErrorBean.getMessage());
                        break;
                }
                AccountUtils.handleAccountBanned(OrderDetailActivity.this, httpErrorBean.getRcode());
            }
        });

        // As in cancelOrder, the event is recorded as soon as the request is sent; status 8 picks
        // the double-deal event.
        if (!TextUtils.isEmpty(order.getOrder_status()) && Integer.parseInt(order.getOrder_status()) == 8) {
            MobclickAgent.onEvent(this, "order_agent_double_deal");
        } else {
            MobclickAgent.onEvent(this, "order_agent_deal");
        }
    }

    /**
     * Request code 1 is handled in onActivityResult by compressing the chosen picture and sending
     * it to crop.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Nothing launches when external storage is not mounted. EXTRA_OUTPUT points the camera at
     * photoFile, which is why the result may come back with no data.
     */
    private void openCamera() {
        if (isSdCardMounted()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Non-OK results are ignored entirely. Every OK result, whatever its code, ends by rebinding
     * order and rechecking the send button. Photos flow 1 or 2, then 3: the gallery or camera
     * result goes to the crop screen, and the crop writes into photoFile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    //从相册选择图片
                    Uri uri = data.getData();
                    if (uri != null) {
                        File file = ImageUtils.compressFile(ImageUtils.getPathFromUri(this, uri));
                        Intent intent = ImageUtils.getCropIntent(Uri.fromFile(file), Uri.fromFile(photoFile));
                        startActivityForResult(intent, 3);
                    } else {
                        LogUtil.print("从相册获取图片失败");
                    }
                    break;
                case 2:
                    //拍照
                    if (data != null && data.getData() != null) {
                        Uri photoUri = data.getData();
                        Intent cropIntent = ImageUtils.getCropIntent(photoUri, Uri.fromFile(photoFile));
                        startActivityForResult(cropIntent, 3);
                    } else {
                        ImageUtils.saveImageToGallery(this, photoFile.getAbsolutePath());
                        Intent cropIntent = ImageUtils.getCropIntent(Uri.fromFile(photoFile), Uri.fromFile(photoFile));
                        startActivityForResult(cropIntent, 3);
                    }
                    break;
                case 3:
                    //裁剪完成
                    if (null != photoFile && photoFile.exists()) {
                        ImageUtils.scanMediaFile(this, photoFile.getPath());
                        invoiceImageView.setImageURI(Uri.fromFile(photoFile));
                        photoPath =photoFile.getAbsolutePath();
                    }
                    // Clearing the stored photo makes the next send upload the local file first,
                    // because the send click uploads a photo only when invoice_photo is empty.
                    order.setInvoice_photo("");
                    updateSendButton();
                    break;
                case REQ_SELECT_COLOR_OUTER:
                    // The "empty" extra stands for removing the color, which stores a new blank
                    // CarColor instead of the returned one.
                    if (data.getBooleanExtra("empty", false)) {
                        order.setExColor(new CarColor());
                    } else {
                        order.setExColor((CarColor) data.getSerializableExtra("color"));
                    }
                    break;
                case REQ_SELECT_COLOR_INNER:
                    if (data.getBooleanExtra("empty", false)) {
                        order.setInColor(new CarColor());
                    } else {
                        order.setInColor((CarColor) data.getSerializableExtra("color"));
                    }
                    break;
                case REQ_SELECT_CUSTOM:
                    // A null data intent leaves the customer as it was.
                    if (data != null) {
                        SortContact user = (SortContact) data.getSerializableExtra("user");
                        LogUtil.print(user.toString());
                        order.setCustomer_name(user.getName());
                        order.setCustomer_phone(user.getPhone());
                    }
                    break;
                case REQ_SELECT_DEALER:
                    order.setDealer((CarDealer) data.getSerializableExtra("dealer"));
                    break;
                // A new car starts a fresh OrderDetail that keeps only the order id, update time,
                // order code and user id, so the colors, dealer, customer, price and invoice data
                // of the old object are not carried over.
                case REQ_SELECT_CAR:
                    OrderDetail newOrder = new OrderDetail();
                    newOrder.setOrder_id(order.getOrder_id());
                    newOrder.setLast_update_time(order.getLast_update_time());
                    newOrder.setOrder_code(order.getOrder_code());
                    newOrder.setUser_id(order.getUser_id());
                    order = newOrder;
                    CarStyle style = (CarStyle) data.getSerializableExtra("style");
                    CarSeries serial = (CarSeries) data.getSerializableExtra("serial");
                    City city = (City) data.getSerializableExtra("city");
                    CarBrand brand = (CarBrand) data.getSerializableExtra("brand");
                    order.setBrand(brand);
                    order.setSerial(serial);
                    order.setStyle(style);
                    order.setCity(city);
                    // The source is taken from AppConfig.orderSource, which the car row set to 1
                    // before opening the picker.
                    order.setSource(AppConfig.orderSource);
                    break;
            }
            bindOrderDetail(order);
            refreshSendButtonState();
        }
    }

    /************************************************************************************************
     * 填写发票，上传发票
     */
    private void bindInvoiceUpload() {
        cancelButton.setVisibility(View.GONE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = ProgressDialog.show(OrderDetailActivity.this, null, getResources().getString(R.string.waiting), false, false);
                if(TextUtils.isEmpty(order.getInvoice_photo())){
                    uploadInvoicePhoto(1);
                }else{
                    uploadInvoiceInfo();
                }

            }
        });
        sendButton.setText("上传发票");
        invoiceLayout.setVisibility(View.VISIBLE);
        // Puts the cursor after any existing text.
        invoiceEdit.setSelection(invoiceEdit.length());
        invoiceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the field hides the rejection note once the user starts correcting the
                // invoice.
                if (hasFocus && invoiceRejectView.getVisibility()==View.VISIBLE) {
                    invoiceRejectView.setVisibility(View.GONE);
                }
            }
        });
        // Every edit copies the number into order and rechecks the send button.
        invoiceEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                order.setInvoice_num(editable.toString());
                updateSendButton();
            }
        });
        LogUtil.print(order.getOrder_invoice_status()+"---------");
        if(order.getOrder_invoice_status() == 100){
            invoiceImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createPhotoPopup();
                    KeyboardUtils.hideKeyboard(OrderDetailActivity.this);
                    showPhotoPopup();
                    MobclickAgent.onEvent(OrderDetailActivity.this, "order_update_pic");
                }
            });
        }else{
            ImageUtils.display(order.getInvoice_photo(), invoiceImageView, ImageUtils.transparentImageOptions);
            // Setting the text fires the watcher above, which writes the same number back into
            // order.
            invoiceEdit.setText(order.getInvoice_num());
            invoiceEdit.setEnabled(false);
            if(order.getOrder_invoice_status() == 2){
                invoiceRejectView.setVisibility(View.VISIBLE);
                invoiceRejectView.setText(order.getInvoice_rejection_reason());
                invoiceEdit.setEnabled(true);
                invoiceImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(invoiceRejectView.getVisibility()==View.VISIBLE){
                            invoiceRejectView.setVisibility(View.GONE);
                        }
                        createPhotoPopup();
                        KeyboardUtils.hideKeyboard(OrderDetailActivity.this);
                        showPhotoPopup();
                    }
                });
            }
        }
        // Sets the initial state, so send starts disabled unless the number, the photo and the
        // invoice status already pass.
        updateSendButton();
    }

    /**
     * 提交发票信息
     */
    private void uploadInvoiceInfo() {
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("service", "bitauto.uploadorderinvoice");
        map.put("user_id", order.getUser_id());
        map.put("order_id", order.getOrder_id());
        map.put("invoice_num", order.getInvoice_num());
        // A value that starts with http and has a slash after index 0 is cut to its last path
        // segment, so one ending in /dir/b.jpg sends only b.jpg; any other value is sent whole.
        if(order.getInvoice_photo().startsWith("http") && order.getInvoice_photo().indexOf("/")>0){
            map.put("invoice_photo", order.getInvoice_photo().substring(order.getInvoice_photo().lastIndexOf("/")+1));
        }else{
            map.put("invoice_photo", order.getInvoice_photo());
        }

        new NetworkRequester(this).requestJson(new TypeToken<String>(){}, map, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String msg) {
                // The progress dialog from the send click is closed before the toast and finish.
                if(progressDialog.isShowing()) progressDialog.dismiss();
                ToastUtils.showToast(msg);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                if(progressDialog.isShowing()) progressDialog.dismiss();
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                AccountUtils.handleAccountBanned(OrderDetailActivity.this,httpErrorBean.getRcode());
            }
        });
        MobclickAgent.onEvent(this, "order_update_update");
    }
    /**
     * 上传图片
     */
    private void uploadInvoicePhoto(int image_type){
        sendButton.setEnabled(false);
        cancelButton.setEnabled(false);
        ImageUtils.uploadImage(photoPath, UserManager.getInstance().getRecommendTem().getFile_server_url()+"upload", image_type, new HttpErrorCallback<String>(){

            @Override
            public void onResponse(String result, String msg) {
                String invoice_photo = msg.substring(0,msg.indexOf("|"));
                order.setInvoice_photo(invoice_photo);
                uploadInvoiceInfo();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                ToastUtils.showToast("网络连接失败，请稍后再试！");
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }
        });

    }

    /**
     * Status 4 is left to updateSendButton. Otherwise both buttons are enabled only when dealer
     * id, both color ids, customer name and price are non-empty and the price is none of "0",
     * "0.", "0.0", "0.00" or "0.000"; for example "0.5" passes and "0.00" does not.
     */
    private void refreshSendButtonState() {
        if (orderStatus != 4) {
            if (!TextUtils.isEmpty(order.getDealer_id()) && !TextUtils.isEmpty(order.getInterior_color_id()) && !TextUtils.isEmpty(order.getExterior_color_id()) && !TextUtils.isEmpty(order.getCustomer_name()) && !TextUtils.isEmpty(order.getTransaction_price()) && !order.getTransaction_price().equals("0.000") && !order.getTransaction_price().equals("0.00") && !order.getTransaction_price().equals("0.0") && !order.getTransaction_price().equals("0") && !order.getTransaction_price().equals("0.")) {
                sendButton.setEnabled(true);
                cancelButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                    cancelButton.setEnabled(false);
                }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount returns a different state string.
     */
    private boolean isSdCardMounted() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * cancelOrder runs only from the positive button; the negative button just closes the dialog.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要取消订单吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelOrder();
                dialogInterface.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    /**
     * Each change passes the text and order to StringUtils.limitPriceInput, then rechecks the send
     * button.
     */
    private void watchPriceEdit(final EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StringUtils.limitPriceInput(editText, s, order);
                refreshSendButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the formatting.
                StringUtils.formatPriceOnDone(editText, view, i);
                return false;
            }
        });
    }

    /************************************************************************************************
     * 上传发票 start
     */

    //弹出选择相片popup
    private void createPhotoPopup() {
        photoPopup = new PopupWindow(this);
        View view = View.inflate(this, R.layout.item_popupwindows, null);
        popupLayout = (LinearLayout) view.findViewById(R.id.ll_popup);
        photoPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        photoPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        photoPopup.setBackgroundDrawable(new BitmapDrawable());
        photoPopup.setFocusable(true);
        photoPopup.setOutsideTouchable(true);
        photoPopup.setContentView(view);
        Button button_camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button button_photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button button_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        button_camera.setOnClickListener(this);
        button_photo.setOnClickListener(this);
        button_cancel.setOnClickListener(this);
    }

    /**
     * Slides the content in and shows it at the bottom of the window; on Meizu devices an extra
     * placeholder view is made visible first.
     */
    private void showPhotoPopup() {
        popupLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
        // 魅族手机显示额外的占位视图
        if (android.os.Build.BRAND.equals("Meizu")) {
            popupLayout.findViewById(R.id.meizu).setVisibility(View.VISIBLE);
        }
        photoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Dismissing first and then clearing the animation leaves the layout ready for the next show.
     */
    private void hidePhotoPopup() {
        photoPopup.dismiss();
        popupLayout.clearAnimation();
    }

    /**
     * Confirming resends the deal with not_use_coupon set to 1; the negative button has no
     * listener and only closes the dialog.
     */
    private void showRetryDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirmOrder(1);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .create().show();
    }
    /************************************************************************************************
     * 上传发票 end
     */
}
