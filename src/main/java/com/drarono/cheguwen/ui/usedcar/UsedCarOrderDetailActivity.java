/*
 * Shows one used-car order fetched from the server and offers the actions its status allows.
 * onCreate binds the views, reads the intent extras and requests the detail; the response fills
 * the read-only fields and then either shows the commission rows or picks the buttons by order
 * status (1 update or cancel, 2 confirm an appointment time, 4 upload invoice photos). All four
 * photo slots share one popup: a tap records the slot in uploadTarget, uploadType and targetImage,
 * and the camera or gallery result is cropped into photoFile and uploaded. The returned URL lands
 * in one of four URL fields, and the submit button is re-evaluated after every change. Action
 * handlers read orderDetail, which is set only when the detail response arrives.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.drawee.view.SimpleDraweeView;
import com.feedss.lib.SimpleTextWatcher;
import com.feedss.lib.util.InputMethodUtil;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.OrderDetail;
import com.drarono.cheguwen.bean.TimeLine;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.KeyboardUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.TimeLineLayout;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsedCarOrderDetailActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_title)
    private TextView titleText;
    @ViewId(id = R.id.lyt_add)
    private RelativeLayout addLayout;

    /**
     * Destination of the camera output and of every crop result. takePhoto and
     * pickPhotoFromGallery create a new one each time, so the upload always reads the file of the
     * latest pick.
     */
    private File photoFile;
    /**
     * Absolute path of photoFile, recorded once the crop returns; uploadPhoto sends this file.
     */
    private String photoPath;

    @ViewId(id = R.id.ly_order_select_commission)
    private RelativeLayout commissionLayout;
    @ViewId(id = R.id.tv_order_select_commission)
    private TextView commissionText;
    @ViewId(id = R.id.ly_order_select_code)
    private RelativeLayout orderCodeLayout;
    @ViewId(id = R.id.tv_order_select_code)
    private TextView orderCodeText;
    @ViewId(id = R.id.lyt_look_date)
    private RelativeLayout lookDateLayout;
    @ViewId(id = R.id.tv_look_date)
    private TextView lookDateText;
    @ViewId(id = R.id.lyt_look_time)
    private RelativeLayout lookTimeLayout;
    @ViewId(id = R.id.tv_look_time)
    private TextView lookTimeText;
    @ViewId(id = R.id.ly_order_order_code)
    private RelativeLayout orderCodeContainer;
    @ViewId(id = R.id.tv_order_code)
    private TextView orderCodeValueText;

    @ViewId(id = R.id.ly_order_modify_time)
    private RelativeLayout modifyTimeLayout;
    @ViewId(id = R.id.tv_order_modify_time)
    private TextView modifyTimeText;

    @ViewId(id = R.id.timeline)
    private TimeLineLayout timeLineLayout;

    @ViewId(id = R.id.ly_order_invoice)
    private RelativeLayout invoiceLayout;

    @ViewId(id = R.id.iv_order_invoice)
    private SimpleDraweeView invoiceImage;
    @ViewId(id = R.id.et_order_invoice)
    private EditText invoiceNumEdit;
    @ViewId(id = R.id.tv_order_invoice_reject)
    private TextView invoiceRejectText;

    @ViewId(id = R.id.lyt_prompt)
    private LinearLayout promptLayout;

    @ViewId(id = R.id.lyt_car_info)
    private RelativeLayout carInfoLayout;
    @ViewId(id = R.id.iv_register_info)
    private SimpleDraweeView registerInfoImage;
    @ViewId(id = R.id.iv_car_info)
    private SimpleDraweeView carInfoImage;
    @ViewId(id = R.id.ly_car_drive)
    private RelativeLayout carDriveLayout;
    @ViewId(id = R.id.iv_car_drive)
    private SimpleDraweeView carDriveImage;

    /**
     * The four image URL fields hold the server URL of each uploaded picture, cut at the "|"
     * separator. When the invoice status is not 100 they are prefilled from orderDetail. A failed
     * upload resets the matching field to "", and uploadInvoice sends only the file-name part of
     * each.
     */
    private String invoiceRegistrationUrl;
    private String vehicleRegistrationUrl;
    private String contractPhotoUrl;
    private String invoicePhotoUrl;
    private String orderId;
    /**
     * Selects which URL field an upload response fills (1 invoice photo, 2 registration item, 3
     * vehicle registration, 4 contract photo). It is read when the callback runs, not when the
     * upload starts.
     */
    private int uploadType;
    /**
     * Code handed unchanged to ImageUtils.uploadImage for the current slot.
     */
    private int uploadTarget;
    /**
     * Shown as a non-cancelable dialog just before an upload; both upload callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only as the anchor view for showAtLocation; it is inflated separately from the layout
     * on screen.
     */
    private View popupParentView;
    private OrderDetail orderDetail;

    @ViewId(id = R.id.ly_order_operate)
    private RelativeLayout operateLayout;
    @ViewId(id = R.id.rl_used_car_layout)
    private RelativeLayout contentLayout;
    @ViewId(id = R.id.btn_used_car_order_save)
    private TextView saveButton;
    @ViewId(id = R.id.btn_used_car_order_send)
    private TextView sendButton;

    @ViewId(id = R.id.tv_order_select_commission_status)
    private TextView commissionStatusText;
    @ViewId(id = R.id.v_date_more)
    private View dateMoreView;
    @ViewId(id = R.id.v_time_more)
    private View timeMoreView;

    /**
     * Created only by showAppointmentAction (status 2), so the date and time rows do nothing for
     * other statuses thanks to the null checks in onClick.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Snapshot of "now" taken by refreshCalendar. currentMonth is 0-based because it comes
     * straight from Calendar.MONTH.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    private int currentHour;
    private int currentMinute;
    /**
     * Chosen appointment. appointMonth is 1-based: it is set as monthOfYear + 1 or parsed from the
     * date text, and converted back to 0-based only when it is passed to the date picker. All five
     * fields stay 0 when the order has no appointment time.
     */
    private int appointYear;
    private int appointMonth;
    private int appointDay;
    private int appointHour;
    private int appointMinute;

    /**
     * True only when the "commission" extra equals the literal "commission". In that case the
     * commission rows replace every status action.
     */
    private boolean fromCommission = false;
    /**
     * Read from the "order_status" extra in commission mode. Only 1 and 2 set a label.
     */
    private int commissionStatus = 0;
    private int orderStatus;
    private PopupWindow popupWindow;
    private LinearLayout popupLayout;
    /**
     * Drawee that shows the local preview after an upload succeeds and is cleared after a failed
     * one.
     */
    private SimpleDraweeView targetImage;

    /**
     * Opens the detail for one order. This also sets AppConfig.orderSource, which loadOrderDetail
     * sends as "source".
     */
    public static Intent createIntent(Context context, String orderId) {
        Intent intent = new Intent(context, UsedCarOrderDetailActivity.class);
        // With CLEAR_TOP, an instance already in the task is reused and the activities above it
        // are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("order_id", orderId);
        AppConfig.orderSource = 4;
        return intent;
    }

    /**
     * Opens the same screen in commission mode. initData turns that mode on only when type equals
     * "commission". commissionStatus travels under the "order_status" key and is read back from
     * there.
     */
    public static Intent createCommissionIntent(Context context, String orderId, String type, int commissionStatus) {
        Intent intent = new Intent(context, UsedCarOrderDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("commission", type);
        intent.putExtra("order_id", orderId);
        intent.putExtra("order_status", commissionStatus);
        return intent;
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_usedcarorderdetail;
    }

    /**
     * The order matters. initViews creates presenter and the popup before loadOrderDetail calls
     * presenter.showLoading, and initData must set orderId before the request is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        bindListeners();
        loadOrderDetail();
    }

    /**
     * The date and time rows stay disabled here; showAppointmentAction is the only place that
     * enables them.
     */
    private void initViews() {
        titleText.setText(getResources().getString(R.string.title_activity_order_detail));
        timeLineLayout.setVisibility(View.VISIBLE);
        orderCodeContainer.setVisibility(View.VISIBLE);
        modifyTimeLayout.setVisibility(View.VISIBLE);
        popupParentView = View.inflate(this, R.layout.activity_usedcarorderdetail, null);
        // presenter is inherited from the base activity. It shows a loading state over
        // contentLayout while the detail request is in flight.
        presenter = new LoadingHelper(this, contentLayout);
        lookDateLayout.setEnabled(false);
        lookTimeLayout.setEnabled(false);
        initPopupWindow();
    }

    /**
     * Any "commission" value other than the literal string leaves commissionStatus at its default
     * 0.
     */
    private void initData() {
        orderId = getIntent().getStringExtra("order_id");
        if ("commission".equals(getIntent().getStringExtra("commission"))) {
            fromCommission = true;
            commissionStatus = getIntent().getIntExtra("order_status", 0);
        } else {
            fromCommission = false;
        }
    }

    /**
     * Maps the order status to the visible actions. Status 1 allows edit or cancel, 2 allows
     * confirming an appointment, and 4 allows the invoice upload. Every other status hides the
     * operate bar.
     */
    private void handleOrderStatus(int orderStatus) {
        switch (orderStatus) {
            case 1:
                showCancelAction();
                break;
            case 2:
                showAppointmentAction();
                break;
            case 4:
                showInvoiceUploadAction();
                break;
            default:
                // a cancelled order (status 7) keeps the appointment rows hidden
                if (orderStatus != 7) {
                    showTimeLayouts();
                }
                operateLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only views inside this layout are bound here. The popup buttons are bound in
     * initPopupWindow, and the save and send buttons get their listeners per status.
     */
    private void bindListeners() {
        headerLayout.setOnClickListener(this);
        addLayout.setOnClickListener(this);
        lookDateLayout.setOnClickListener(this);
        lookTimeLayout.setOnClickListener(this);
        invoiceImage.setOnClickListener(this);
        registerInfoImage.setOnClickListener(this);
        carInfoImage.setOnClickListener(this);
        carDriveImage.setOnClickListener(this);
        shopPhoneText.setOnClickListener(this);
        userPhoneText.setOnClickListener(this);
    }


    /**
     * One dispatcher serves the header, the add row, the popup buttons, the photo slots, the date
     * and time rows and both phone numbers.
     */
    @Override
    public void onClick(View v) {
        // Resource text that marks an extension inside a phone number. Everything from the first
        // occurrence on is dropped before dialing, so with a marker X, "12345X67" dials "12345".
        String extensionMark = getString(R.string.zhuan);
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.lyt_add:
                // Copies the clue's price scope into car_price_name before the clue is handed to
                // the create screen. Like every branch that touches orderDetail, this needs the
                // detail response to have arrived.
                if (orderDetail.getTaoche_clue() != null) {
                    orderDetail.getTaoche_clue().setCar_price_name(orderDetail.getTaoche_clue().getClues_price_scope());
                }
                startActivity(UsedCarOrderCreateActivity.createIntent(this, orderDetail.getTaoche_clue()));
                break;
            // Each popup button dismisses the window and clears the slide-in animation that
            // showPopupWindow started.
            case R.id.item_popupwindows_camera:
                takePhoto();
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                break;
            case R.id.item_popupwindows_Photo:
                pickPhotoFromGallery();
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                break;
            case R.id.item_popupwindows_cancel:
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                break;
            // Each photo slot sets uploadTarget, uploadType and targetImage before opening the
            // popup, and the later result and upload callbacks read them. Invoice is 1/1, vehicle
            // info 6/3, registration 7/2 and contract 13/4.
            case R.id.iv_order_invoice:
                uploadTarget = 1;
                uploadType = 1;
                targetImage = invoiceImage;
                showPopupWindow();
                break;
            case R.id.tv_used_car_detail_phone_number: {
                String phone = userPhoneText.getText().toString().trim();
                if (!TextUtils.isEmpty(phone)) {
                    // drop the extension part before dialing
                    if (phone.contains(extensionMark)) {
                        phone = phone.substring(0, phone.indexOf(extensionMark));
                    }
                    Uri uri = Uri.parse("tel:" + phone);
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                }
                break;
            }
            case R.id.tv_used_car_shop_phone_number: {
                String shopPhone = shopPhoneText.getText().toString().trim();
                if (!TextUtils.isEmpty(shopPhone)) {
                    if (shopPhone.contains(extensionMark)) {
                        shopPhone = shopPhone.substring(0, shopPhone.indexOf(extensionMark));
                    }
                    Uri uri = Uri.parse("tel:" + shopPhone);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                }
                break;
            }
            case R.id.lyt_look_date:
                if (datePickerDialog != null) {
                    datePickerDialog.show();
                }
                break;
            case R.id.lyt_look_time:
                if (timePickerDialog != null) {
                    timePickerDialog.show();
                }
                break;
            case R.id.iv_car_info:
                uploadTarget = 6;
                uploadType = 3;
                targetImage = carInfoImage;
                showPopupWindow();
                break;
            case R.id.iv_register_info:
                uploadTarget = 7;
                uploadType = 2;
                targetImage = registerInfoImage;
                showPopupWindow();
                break;
            case R.id.iv_car_drive:
                uploadTarget = 13;
                uploadType = 4;
                targetImage = carDriveImage;
                showPopupWindow();
                break;
        }
    }

    /**
     * Handles three request codes in a chain. Code 1 (gallery) and code 2 (camera) both start a
     * crop with request code 3 that writes into photoFile. Code 3 then uploads that file. Any
     * result other than RESULT_OK is ignored, so a cancelled pick leaves the slot's URL untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent picdata) {
        super.onActivityResult(requestCode, resultCode, picdata);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && picdata != null) {
                Uri data = picdata.getData();
                if (data != null) {
                    // The picked image is resolved to a file path and compressed first, then
                    // cropped. The crop output is always photoFile.
                    Uri uri = Uri.fromFile(ImageUtils.compressFile(ImageUtils.getPathFromUri(this, data)));
                    startActivityForResult(ImageUtils.getCropIntent(uri, Uri.fromFile(photoFile)), 3);
                    LogUtil.debug("获取图片成功，path=--" + data.toString());
                } else {
                    LogUtil.debug("从相册获取图片失败");
                }
            } else if (requestCode == 2) {
                // Some camera apps return a data Uri. Otherwise the picture is in photoFile
                // because of EXTRA_OUTPUT.
                if (picdata != null && picdata.getData() != null) {
                    Uri data = picdata.getData();
                    startActivityForResult(ImageUtils.getCropIntent(data, Uri.fromFile(photoFile)), 3);
                    LogUtil.debug("获取图片成功，path=--" + data.toString());
                } else {
                    // the camera wrote the picture straight into photoFile
                    ImageUtils.saveImageToGallery(this, photoFile.getAbsolutePath());
                    Uri uri = Uri.fromFile(photoFile);
                    startActivityForResult(ImageUtils.getCropIntent(uri, Uri.fromFile(photoFile)), 3);
                    LogUtil.debug("获取图片成功，path=");
                }
            } else if (requestCode == 3) {
                // The crop wrote photoFile. A missing file means nothing is uploaded and no dialog
                // appears.
                if (null != photoFile && photoFile.exists()) {
                    ImageUtils.scanMediaFile(this, photoFile.getPath());
                    photoPath = photoFile.getAbsolutePath();
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        // The last two arguments make the dialog determinate and non-cancelable,
                        // so only the upload callbacks can close it.
                        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.waiting), false, false);
                        KeyboardUtils.hideKeyboard(this);
                        uploadPhoto(uploadTarget);
                    } else {
                        ToastUtils.showToast(getString(R.string.network_disconnect));
                    }
                }
            }
        }
    }

    /**
     * Status 1: send resubmits the order through updateOrder, and save is relabelled as cancel and
     * asks for confirmation first.
     */
    private void showCancelAction() {
        addLayout.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
        saveButton.setEnabled(true);
        saveButton.setText("取消订单");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateOrder();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //取消订单
                showCancelConfirmDialog();
            }
        });
    }

    /**
     * Status 2: builds both pickers preset to the stored appointment. The send button confirms the
     * appointment with whatever the date and time rows show.
     */
    private void showAppointmentAction() {
        lookDateLayout.setEnabled(true);
        lookTimeLayout.setEnabled(true);
        dateMoreView.setVisibility(View.VISIBLE);
        timeMoreView.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
        refreshCalendar();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Re-reads the clock when the user confirms, not when the dialog was built.
                refreshCalendar();
                if (year < currentYear) {
                    ToastUtils.showToast("所选日期已失效");
                } else if (year == currentYear && monthOfYear < currentMonth) {
                    ToastUtils.showToast("所选日期已失效");
                } else if (year == currentYear && monthOfYear == currentMonth && dayOfMonth < currentDay) {
                    ToastUtils.showToast("所选日期已失效");
                } else if (year == currentYear && monthOfYear == currentMonth && dayOfMonth == currentDay) {
                    if (appointHour < currentHour) {
                        ToastUtils.showToast("所选日期已失效");
                    } else if (appointHour == currentHour && appointMinute < currentMinute) {
                        ToastUtils.showToast("所选日期已失效");
                    } else {
                        appointYear = year;
                        appointMonth = monthOfYear + 1;
                        appointDay = dayOfMonth;
                        lookDateText.setText(formatDate(appointYear, appointMonth, appointDay));
                    }
                } else {
                    appointYear = year;
                    appointMonth = monthOfYear + 1;
                    appointDay = dayOfMonth;
                    lookDateText.setText(formatDate(appointYear, appointMonth, appointDay));
                }
            }
        }, appointYear, appointMonth - 1, appointDay);
        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                refreshCalendar();
                if (appointYear == currentYear && appointMonth == currentMonth + 1 && appointDay == currentDay) {
                    if (hourOfDay < currentHour) {
                        ToastUtils.showToast("所选日期已失效");
                    } else if (hourOfDay == currentHour && minute < currentMinute) {
                        ToastUtils.showToast("所选日期已失效");
                    } else {
                        appointMinute = minute;
                        appointHour = hourOfDay;
                        lookTimeText.setText(formatTime(appointHour, appointMinute));
                    }
                } else {
                    appointMinute = minute;
                    appointHour = hourOfDay;
                    lookTimeText.setText(formatTime(appointHour, appointMinute));
                }
            }
        }, appointHour, appointMinute, true);


        promptLayout.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        sendButton.setText("确认预约");
        showTimeLayouts();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmOrder();
            }
        });
    }

    /**
     * Status 4: shows the invoice, vehicle and contract slots, and send calls uploadInvoice.
     * Whether fields are prefilled and locked depends on the invoice status.
     */
    private void showInvoiceUploadAction() {
        lookDateLayout.setEnabled(false);
        lookTimeLayout.setEnabled(false);
        promptLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        sendButton.setText("确认上传");
        showTimeLayouts();

        invoiceLayout.setVisibility(View.VISIBLE);
        carInfoLayout.setVisibility(View.VISIBLE);
        carDriveLayout.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadInvoice();
            }
        });
        invoiceLayout.setVisibility(View.VISIBLE);
        // Puts the cursor at the end of any existing text.
        invoiceNumEdit.setSelection(invoiceNumEdit.length());
        // Focusing the number field hides a shown rejection reason, as showPopupWindow does.
        invoiceNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (invoiceRejectText.getVisibility() == View.VISIBLE) {
                        invoiceRejectText.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Mirrors every edit into orderDetail's invoice number, which uploadInvoice sends and
        // updateSubmitButtonState checks, then re-evaluates the button.
        invoiceNumEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                orderDetail.setInvoice_num(s.toString());
                updateSubmitButtonState();
            }
        });
        // Status 100 gets no prefill and every slot enabled. Any other status loads the four
        // images and the number from the server and locks them, unless the status is 2.
        if (orderDetail.getOrder_invoice_status() != 100) {
            invoicePhotoUrl = orderDetail.getInvoice_photo();
            invoiceRegistrationUrl = orderDetail.getInvoice_registration_item();
            vehicleRegistrationUrl = orderDetail.getVehicle_registration_info();
            contractPhotoUrl = orderDetail.getContract_photo();
            ImageUtils.display(invoicePhotoUrl, invoiceImage, ImageUtils.transparentImageOptions);
            if (!TextUtils.isEmpty(contractPhotoUrl)) {
                ImageUtils.display(contractPhotoUrl, carDriveImage, ImageUtils.transparentImageOptions);
            }
            if (!TextUtils.isEmpty(vehicleRegistrationUrl)) {
                ImageUtils.display(vehicleRegistrationUrl, carInfoImage, ImageUtils.transparentImageOptions);
            }
            if (!TextUtils.isEmpty(invoiceRegistrationUrl)) {
                ImageUtils.display(invoiceRegistrationUrl, registerInfoImage, ImageUtils.transparentImageOptions);
            }
            // The text watcher is already attached, so this setText also runs it once with the
            // server value.
            invoiceNumEdit.setText(orderDetail.getInvoice_num());
            invoiceNumEdit.setEnabled(false);
            if (orderDetail.getOrder_invoice_status() == 2) {
                // 审核失败
                invoiceRejectText.setVisibility(View.VISIBLE);
                invoiceRejectText.setText(orderDetail.getInvoice_rejection_reason());
                invoiceNumEdit.setEnabled(true);
                sendButton.setEnabled(true);
                setPhotoViewsEnabled(true);
            } else {
                sendButton.setEnabled(false);
                setPhotoViewsEnabled(false);
            }
            // For statuses other than 100 and 2 this keeps send disabled regardless of the fields.
            updateSubmitButtonState();
        } else {
            setPhotoViewsEnabled(true);
            updateSubmitButtonState();
        }
    }

    private void showTimeLayouts() {
        lookDateLayout.setVisibility(View.VISIBLE);
        lookTimeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * ACTION_GET_CONTENT accepts any image type. photoFile is created first because it is where
     * the crop will write.
     */
    private void pickPhotoFromGallery() {
        photoFile = ImageUtils.createPhotoFile();
        Intent picIntent = new Intent();
        picIntent.setType("image/*");
        picIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(picIntent, 1);
    }

    /**
     * The capture runs only when external storage is mounted. Otherwise nothing starts, though the
     * popup is still dismissed.
     */
    private void takePhoto() {
        photoFile = ImageUtils.createPhotoFile();
        if (isSdCardMounted()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 2);
        }
    }

    private void uploadPhoto(int uploadTarget) {
        // Upload endpoint is the file server URL from UserManager's template plus "upload".
        String fileServerBaseUrl = UserManager.getInstance().getRecommendTem().getFile_server_url();
        final String url = fileServerBaseUrl + "upload";
        ImageUtils.uploadImage(photoPath, url, uploadTarget, new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String imgUrl) {
                // The response's URL is cut at the first "|": "dir/a.jpg|extra" becomes
                // "dir/a.jpg".
                switch (uploadType) {
                    case 1:
                        invoicePhotoUrl = imgUrl.substring(0, imgUrl.indexOf("|"));
                        break;
                    case 2:
                        invoiceRegistrationUrl = imgUrl.substring(0, imgUrl.indexOf("|"));
                        break;
                    case 3:
                        vehicleRegistrationUrl = imgUrl.substring(0, imgUrl.indexOf("|"));
                        break;
                    case 4:
                        contractPhotoUrl = imgUrl.substring(0, imgUrl.indexOf("|"));
                        break;
                }
                // The preview shows the local cropped file, not the uploaded copy.
                targetImage.setImageURI(Uri.fromFile(photoFile));
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                updateSubmitButtonState();
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                ToastUtils.showToast("网络连接失败，请稍后再试！");
                switch (uploadType) {
                    case 1:
                        invoicePhotoUrl = "";
                        break;
                    case 2:
                        invoiceRegistrationUrl = "";
                        break;
                    case 3:
                        vehicleRegistrationUrl = "";
                        break;
                    case 4:
                        contractPhotoUrl = "";
                        break;
                }
                // the slot shows no photo and submit is checked again, as the URL is gone
                targetImage.setImageURI((Uri) null);
                updateSubmitButtonState();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Hides the keyboard and any rejection text, slides the popup in and shows it at the bottom.
     * On one Build.BRAND value an extra spacer view is made visible.
     */
    private void showPopupWindow() {
        InputMethodUtil.hideSoftInput(this);
        if (invoiceRejectText.getVisibility() == View.VISIBLE) {
            invoiceRejectText.setVisibility(View.GONE);
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.activity_translate_in);
        popupLayout.startAnimation(animation);
        if (Build.BRAND.equals("Meizu")) {
            popupLayout.findViewById(R.id.meizu).setVisibility(View.VISIBLE);
        }
        popupWindow.showAtLocation(popupParentView, Gravity.BOTTOM, 0, 0);
    }

    private void initPopupWindow() {
        popupWindow = new PopupWindow(this);
        View view = View.inflate(this, R.layout.item_popupwindows, null);
        popupLayout = (LinearLayout) view.findViewById(R.id.ll_popup);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A non-null background is what lets a PopupWindow close on outside touches and back
        // presses; together with setFocusable it lets the window take key events.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);

        Button camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        camera.setOnClickListener(this);
        photo.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * MONTH is 0-based and HOUR_OF_DAY uses the 24-hour clock, matching the picker callbacks.
     */
    private void refreshCalendar() {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = calendar.get(Calendar.MINUTE);
    }

    /**
     * Send is enabled only when the stored invoice number, the invoice photo URL and the edit text
     * are all non-empty and the invoice status is 100 or 2. The other three photos are not
     * required. For example, status 2 with number and photo set is enabled, and clearing the field
     * disables it.
     */
    private void updateSubmitButtonState() {
        if (!TextUtils.isEmpty(orderDetail.getInvoice_num())
                && !TextUtils.isEmpty(invoicePhotoUrl)
                && !TextUtils.isEmpty(invoiceNumEdit.getText())) {
            if ((orderDetail.getOrder_invoice_status() == 100) || (orderDetail.getOrder_invoice_status() == 2)) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        } else {
            sendButton.setEnabled(false);
        }
    }

    public void loadOrderDetail() {
        presenter.showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.orderinfo");
        params.put("order_id", orderId);
        params.put("user_id", UserManager.getInstance().getUserId());
        // "source" is whatever AppConfig.orderSource holds. createIntent sets it to 4;
        // createCommissionIntent leaves it unchanged.
        params.put("source", AppConfig.orderSource + "");
        // On success the response becomes orderDetail before anything else reads it. The fields
        // are filled, then the commission or status actions are applied, and finally the timeline
        // is drawn.
        new NetworkRequester(this).requestXml(OrderDetail.class, params, "3", new HttpErrorCallback<OrderDetail>() {
            @Override
            public void onResponse(OrderDetail data, String message) {
                presenter.hideLoading();
                contentLayout.setVisibility(View.VISIBLE);
                orderDetail = data;
                List<TimeLine> times = data.getOrder_timeline();
                // order_status arrives as text; a non-numeric value makes parseInt throw
                // NumberFormatException.
                orderStatus = Integer.parseInt(data.getOrder_status());

                // Status 7 marks the timeline as cancelled before it is drawn.
                if (orderStatus == 7) {
                    timeLineLayout.setIsCancle(true);
                }
                fillOrderDetail(data);
                if (fromCommission) {
                    showCommissionStatus(commissionStatus);
                } else {
                    handleOrderStatus(orderStatus);
                }
                timeLineLayout.setTimeLine(times, 4);
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                presenter.hideLoading();
                // On error the whole content area stays hidden and only the loading helper's state
                // remains.
                contentLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Order summary views filled by fillOrderDetail; the two phone TextViews are also click
     * targets in onClick.
     */
    @ViewId(id = R.id.iv_order_car)
    CornerMarkImageview carImage;
    @ViewId(id = R.id.tv_order_car_series)
    TextView carSeriesText;
    @ViewId(id = R.id.tv_order_car_price)
    TextView carPriceText;
    @ViewId(id = R.id.tv_used_car_order_area)
    TextView areaText;
    @ViewId(id = R.id.tv_used_car_order_mileage)
    TextView mileageText;
    @ViewId(id = R.id.tv_used_car_order_age)
    TextView ageText;
    @ViewId(id = R.id.tv_used_car_order_color)
    TextView colorText;
    @ViewId(id = R.id.tv_used_car_detail_user_name)
    TextView userNameText;
    @ViewId(id = R.id.tv_used_car_detail_phone_number)
    TextView userPhoneText;
    @ViewId(id = R.id.tv_used_car_detail_shop)
    TextView shopText;
    @ViewId(id = R.id.tv_used_car_shop_phone_number)
    TextView shopPhoneText;


    /**
     * The parameter shadows the field. Both refer to the same object, because onResponse assigns
     * the field just before calling this, so mixing orderDetail and this.orderDetail below reads
     * the same data.
     */
    private void fillOrderDetail(OrderDetail orderDetail) {
        ImageUtils.display(orderDetail.getTaoche_car_photo(), carImage.getIv_car(), ImageUtils.carStyleOptions);
        carImage.setSource(4);
        if (TextUtils.isEmpty(orderDetail.getTaoche_car_full_name())) {
            carSeriesText.setVisibility(View.INVISIBLE);
        } else {
            carSeriesText.setVisibility(View.VISIBLE);
            carSeriesText.setText(orderDetail.getTaoche_car_full_name());
        }
        String noData = getString(R.string.used_car_no_data);
        if (TextUtils.isEmpty(orderDetail.getTransaction_price())) {
            carPriceText.setVisibility(View.INVISIBLE);
        } else {
            carPriceText.setVisibility(View.VISIBLE);
            // Shows a label, the transaction price and a unit string.
            carPriceText.setText(getString(R.string.used_car_real_price) + orderDetail.getTransaction_price() + getString(R.string.wan_yuan));
        }
        areaText.setText(emptyToDefault(orderDetail.getCity_name()));
        if (TextUtils.isEmpty(orderDetail.getTaoche_driving_mileage())) {
            mileageText.setText(noData);
        } else {
            // Mileage and age append a unit only when a value exists; otherwise the no-data text
            // is shown.
            mileageText.setText(orderDetail.getTaoche_driving_mileage() + getString(R.string.wan_mileage));
        }
        if (TextUtils.isEmpty(orderDetail.getTaoche_car_age())) {
            ageText.setText(noData);
        } else {
            ageText.setText(emptyToDefault(orderDetail.getTaoche_car_age()) + getString(R.string.year));
        }
        colorText.setText(emptyToDefault(orderDetail.getTaoche_color_name()));
        userNameText.setText(emptyToDefault(orderDetail.getCustomer_name()));
        userPhoneText.setText(emptyToDefault(orderDetail.getCustomer_phone()));
        shopText.setText(emptyToDefault(orderDetail.getTaoche_car_seller_name()));
        shopPhoneText.setText(emptyToDefault(orderDetail.getTaoche_car_seller_phone_name()));
        // Splits a value like year/month/day hour:minute into the two row texts and into the
        // appoint fields, keeping the month 1-based. Any format error is caught and printed, and
        // fields already parsed keep their new values.
        if (!TextUtils.isEmpty(this.orderDetail.getCar_appoint_time())) {
            try {
                // format: yyyy/MM/dd HH:mm
                String[] split = this.orderDetail.getCar_appoint_time().split(" ");
                lookDateText.setText(split[0]);
                lookTimeText.setText(split[1]);
                appointYear = Integer.parseInt(split[0].split("/")[0]);
                appointMonth = Integer.parseInt(split[0].split("/")[1]);
                appointDay = Integer.parseInt(split[0].split("/")[2]);
                appointHour = Integer.parseInt(split[1].split(":")[0]);
                appointMinute = Integer.parseInt(split[1].split(":")[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty or zero commission shows a blank row; otherwise the amount gets the currency
        // unit.
        if (TextUtils.isEmpty(this.orderDetail.getCommission()) || Integer.parseInt(this.orderDetail.getCommission()) == 0) {
            commissionText.setText("");
        } else {
            commissionText.setText(this.orderDetail.getCommission() + getString(R.string.yuan));
        }
        // The order-code row under the commission section shows the invoice number, while the
        // order code goes to the separate order-code row.
        orderCodeText.setText(this.orderDetail.getInvoice_num());
        orderCodeValueText.setText(this.orderDetail.getOrder_code());
        modifyTimeText.setText(this.orderDetail.getLast_update_time());
    }

    /**
     * Sends the loaded order fields back for an update. Both buttons are disabled while the
     * request runs and re-enabled on success or failure, so the screen stays open either way.
     */
    private void updateOrder() {
        sendButton.setEnabled(false);
        saveButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.updateorder");
        params.put("user_id", orderDetail.getUser_id());
        params.put("order_id", orderDetail.getOrder_id());
        params.put("source", orderDetail.getSource() + "");
        params.put("taoche_clue_id", orderDetail.getTaoche_clue_id() + "");
        params.put("taoche_car_photo", orderDetail.getTaoche_car_photo());
        params.put("taoche_ucar_id", orderDetail.getTaoche_ucar_id() + "");
        params.put("taoche_color_name", orderDetail.getTaoche_color_name());
        params.put("taoche_buy_car_year", orderDetail.getTaoche_buy_car_year() + "");
        params.put("taoche_driving_mileage", orderDetail.getTaoche_driving_mileage() + "");
        params.put("taoche_car_age", orderDetail.getTaoche_car_age() + "");
        params.put("taoche_car_year", orderDetail.getTaoche_buy_car_year() + "");
        params.put("taoche_car_full_name", orderDetail.getTaoche_car_full_name());
        params.put("taoche_car_seller_name", orderDetail.getTaoche_car_seller_name());
        params.put("taoche_car_seller_phone_name", orderDetail.getTaoche_car_seller_phone_name());
        params.put("taoche_car_ucar_info_url", orderDetail.getTaoche_car_ucar_info_url());
        params.put("customer_name", orderDetail.getCustomer_name());
        params.put("customer_phone", orderDetail.getCustomer_phone());
        params.put("car_style_id", orderDetail.getCar_style_id());
        params.put("transaction_price", orderDetail.getTransaction_price());
        params.put("city_id", orderDetail.getCity_id());
        new NetworkRequester(this, 6).requestXml(Object.class, params, "3", new HttpErrorCallback<Object>() {
            @Override
            public void onResponse(Object data, String message) {
                ToastUtils.showToast(message);
                sendButton.setEnabled(true);
                saveButton.setEnabled(true);
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                sendButton.setEnabled(true);
                saveButton.setEnabled(true);
                // The error's rcode is also passed to the account check, which may act on a banned
                // account.
                AccountUtils.handleAccountBanned(UsedCarOrderDetailActivity.this, errorBean.getRcode());
            }
        });
    }

    /**
     * Only the positive button cancels the order; the negative one just closes the dialog.
     */
    private void showCancelConfirmDialog() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要取消订单吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelOrder();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * On success the result is set to RESULT_OK and the screen closes, so the opener can refresh.
     * On failure both buttons come back.
     */
    private void cancelOrder() {
        sendButton.setEnabled(false);
        saveButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.cancelorder");
        params.put("user_id", orderDetail.getUser_id());
        params.put("order_id", orderDetail.getOrder_id());
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, params, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                sendButton.setEnabled(true);
                saveButton.setEnabled(true);
                AccountUtils.handleAccountBanned(UsedCarOrderDetailActivity.this, errorBean.getRcode());
            }
        });
    }

    /**
     * The appointment is sent as the date row, a space and the time row, i.e. formatDate plus
     * formatTime, the same shape fillOrderDetail parses.
     */
    private void confirmOrder() {
        sendButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.confirmorder");
        params.put("user_id", orderDetail.getUser_id());
        params.put("order_id", orderDetail.getOrder_id());
        params.put("car_appoint_time", lookDateText.getText().toString().trim() + " " + lookTimeText.getText().toString().trim());
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, params, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                sendButton.setEnabled(true);
                AccountUtils.handleAccountBanned(UsedCarOrderDetailActivity.this, errorBean.getRcode());
            }
        });
    }

    /**
     * Sends the invoice number and the file name of each of the four image URLs. An empty or
     * non-http value is sent as it stands.
     */
    private void uploadInvoice() {
        sendButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.uploadorderinvoice");
        params.put("user_id", orderDetail.getUser_id());
        params.put("order_id", orderDetail.getOrder_id());
        params.put("invoice_num", orderDetail.getInvoice_num());
        params.put("invoice_photo", extractFileName(invoicePhotoUrl));
        params.put("vehicle_registration_info", extractFileName(vehicleRegistrationUrl));
        params.put("invoice_registration_item", extractFileName(invoiceRegistrationUrl));
        params.put("contract_photo", extractFileName(contractPhotoUrl));
        new NetworkRequester(this, 6).requestJson(new TypeToken<String>() {
        }, params, "3", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast(message);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                sendButton.setEnabled(true);
                AccountUtils.handleAccountBanned(UsedCarOrderDetailActivity.this, errorBean.getRcode());
            }
        });
    }

    /**
     * Commission mode shows the time and commission rows and never shows the operate bar.
     */
    private void showCommissionStatus(int commissionStatus) {
        showCommissionStatusView(commissionStatus);
        operateLayout.setVisibility(View.GONE);
    }

    private void showCommissionStatusView(int commissionStatus) {
        showTimeLayouts();
        commissionLayout.setVisibility(View.VISIBLE);
        orderCodeLayout.setVisibility(View.VISIBLE);
        // Statuses other than 1 and 2 keep the layout's default label.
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
     * Returns the shared no-data text for null or empty input.
     */
    private String emptyToDefault(String info) {
        if (TextUtils.isEmpty(info)) {
            return getString(R.string.used_car_no_data);
        }
        return info;
    }

    /**
     * A disabled drawee ignores clicks, so the popup cannot open for a locked slot.
     */
    private void setPhotoViewsEnabled(boolean isEnable) {
        carDriveImage.setEnabled(isEnable);
        carInfoImage.setEnabled(isEnable);
        registerInfoImage.setEnabled(isEnable);
        invoiceImage.setEnabled(isEnable);
    }

    /**
     * Only strings that start with "http" and contain "/" past index 0 are cut after the last "/":
     * "http…/dir/abc.jpg" becomes "abc.jpg". Other input, including null and "", is returned
     * unchanged.
     */
    private String extractFileName(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http") && url.indexOf("/") > 0) {
            return url.substring(url.lastIndexOf("/") + 1);
        } else {
            return url;
        }
    }

    /**
     * Zero-pads month and day after the year, so month 3 and day 7 append "/03/07".
     */
    private String formatDate(int year, int month, int dayOfMonth) {
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        if (month < 10) {
            sb.append("/0").append(month);
        } else {
            sb.append("/").append(month);
        }
        if (dayOfMonth < 10) {
            sb.append("/0").append(dayOfMonth);
        } else {
            sb.append("/").append(dayOfMonth);
        }
        return sb.toString();
    }

    /**
     * Zero-pads both parts: (9, 5) gives "09:05" and (14, 30) gives "14:30".
     */
    private String formatTime(int hour, int minute) {
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append("0").append(hour);
        } else {
            sb.append(hour);
        }
        if (minute < 10) {
            sb.append(":0").append(minute);
        } else {
            sb.append(":").append(minute);
        }
        return sb.toString();
    }
}
