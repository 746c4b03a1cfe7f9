/*
 * Runs the real-name certification screen: the user enters a name and an ID number, picks a head
 * photo and two ID-card photos by camera or gallery and then crops them, can choose a region on
 * three linked wheels, and submits. The intent mode decides how the screen starts. Mode 1000 shows
 * the form at once and loads regions on a background thread. Mode 1001 first asks the server for
 * the current certification status, then shows either the masked certified details or the form.
 * Picked images wait as local paths in imageUrls until submit uploads each pending one in turn,
 * stores the returned server path, and finally sends everything in one request.
 */
package com.drarono.cheguwen.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.feedss.lib.SimpleTextWatcher;
import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.ValidateUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UserCertifyBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.KeyboardUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.StringUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.OnWheelChangedListener;
import com.drarono.cheguwen.view.widget.RegionWheelAdapter;
import com.drarono.cheguwen.view.widget.WheelView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener: onClick handles the header, the wheel buttons, the popup
 * buttons, the image views, the submit button and the edits, choosing by view id.
 */
public class CertifiCateActivity extends SimpleBaseActivity implements View.OnClickListener {

    /**
     * Header row; mode 1000 hides it, and a tap on it finishes the screen.
     */
    @ViewId(value = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(value = R.id.tv_title)
    private TextView titleText;
    /**
     * Made visible only in mode 1000 with the jump string; a tap returns RESULT_OK and closes the
     * screen without submitting.
     */
    @ViewId(value = R.id.tv_yes)
    private TextView yesText;
    /**
     * Row that opens the region wheels; it is visible only in mode 1000, and its visibility later
     * decides whether the chosen address is saved after submission.
     */
    @ViewId(value = R.id.rl_user_addrs)
    private RelativeLayout userAddrsLayout;
    @ViewId(value = R.id.tv_common_addrs)
    private TextView commonAddrsText;
    /**
     * Made visible only for status 2, showing the rejection reason.
     */
    @ViewId(value = R.id.tv_not_pass_reason)
    private TextView notPassReasonText;

    @ViewId(value = R.id.iv_user_logo)
    private SimpleDraweeView userLogoView;

    @ViewId(value = R.id.et_username)
    private EditText usernameEdit;
    @ViewId(value = R.id.et_idcard_num)
    private EditText idCardEdit;
    /**
     * Form container; its touch listener hides the keyboard whenever it is touched.
     */
    @ViewId(value = R.id.ly_certify_content)
    private View certifyContentView;

    @ViewId(value = R.id.tv_idcard1)
    private SimpleDraweeView idCard1View;
    @ViewId(value = R.id.tv_idcard2)
    private SimpleDraweeView idCard2View;
    @ViewId(value = R.id.tv_submit_info)
    private TextView submitButton;

    /**
     * Number of Chinese characters that fit in one wheel item; computeItemWidth sets it and every
     * RegionWheelAdapter receives it.
     */
    private int itemWidth;
    private LinearLayout popupLayout;
    /**
     * Destination file of the current pick: the camera writes into it and every crop writes its
     * result into it, so it must stay set from the pick until request code 3 returns.
     */
    private File tempImageFile;
    /**
     * Created only in startSubmit; the upload and submit callbacks dismiss it, so they rely on
     * submission starting through startSubmit.
     */
    private ProgressDialog progressDialog;
    /**
     * Separately inflated copy of the layout, used only as the anchor view when the popup is
     * shown.
     */
    private View rootView;
    /**
     * Mode read from the intent; it is -1 when the extra is missing, and then onCreate runs
     * neither setup branch.
     */
    private int intentMode;

    @ViewId(value = R.id.lyt_cetifying)
    private RelativeLayout certifyingLayout;
    @ViewId(value = R.id.lyt_cetify_succes)
    private LinearLayout certifySuccessLayout;//认证成功时显示用户已认证的信息
    @ViewId(value = R.id.tv_idcard_num)
    private TextView idCardNumText;
    @ViewId(value = R.id.tv_username)
    private TextView usernameText;
    @ViewId(value = R.id.progressBar_cetify)
    private ProgressBar progressBar;

    /**
     * Status returned by loadCertifyInfo; it stays null in mode 1000, which sends initFormState to
     * its not-submitted branch.
     */
    private UserCertifyBean userCertifyBean;

    @ViewId(value = R.id.rl_wheel)
    private RelativeLayout addressWheelLayout;
    @ViewId(value = R.id.country)
    private WheelView countryWheel;
    @ViewId(value = R.id.city)
    private WheelView cityWheel;
    @ViewId(value = R.id.district)
    private WheelView districtWheel;
    @ViewId(value = R.id.tv_cancel_select)
    private TextView cancelSelectText;
    @ViewId(value = R.id.tv_select_done)
    private TextView selectDoneText;

    /**
     * Regions grouped by parent id, built on the loader thread; the wheels find a selected
     * region's children here by its region id.
     */
    Map<String, List<DBLocation>> locationMap = new HashMap<String, List<DBLocation>>();
    List<DBLocation> locations;
    /**
     * Set once the wheels receive their adapters, so loadRegionData does not load the regions a
     * second time.
     */
    private boolean wheelInitialized = false;
    String userId;

    /**
     * Index in the top-level list of the region whose id matches the constant in loadRegionData;
     * it stays 0 if none matches.
     */
    int defaultCityIndex = 0;
    private PopupWindow popupWindow = null;
    /**
     * Server-side image paths sent by submitCertification; they come from upload responses or, for
     * a rejected application, from the previous submission.
     */
    private String headPicUrl = "";
    private String idPositiveUrl = "";
    private String idOppositeUrl = "";
    /**
     * Region ids from the last press of done on the wheels; they stay empty until then, and areaId
     * stays empty when the chosen city has no districts.
     */
    private String provinceId = "";
    private String cityId = "";
    private String areaId = "";
    /**
     * Concatenated names of the chosen regions; it stays null until done is pressed, which keeps
     * the submit button disabled in mode 1000.
     */
    private String selectedAddress;
    /**
     * Image view that receives the next cropped picture; the image click cases set it together
     * with currentImageIndex.
     */
    private SimpleDraweeView currentImageView = null;
    /**
     * Slot in imageUrls: 1 is the head photo, 2 the ID front, 3 the ID back; slot 0 is never used,
     * and 4 means every upload is finished.
     */
    private int currentImageIndex = 0;
    /**
     * Local paths of picked images waiting for upload, one per slot; an empty entry means that
     * slot has nothing new to upload.
     */
    private List<String> imageUrls = new ArrayList<String>(4);

    /**
     * 跳转到实名认证界面
     *
     * @param context 上下文
     * @param mode    模式 1000 正常跳转到认证 1001 从认证信息那里进入
     * @return Intent
     */
    public static Intent createIntent(Context context, int mode) {
        // onCreate reads the mode extra back; only 1000 and 1001 have setup branches there.
        Intent intent = new Intent(context, CertifiCateActivity.class);
        intent.putExtra("intent_mode", mode);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_certificate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText.setText(getString(R.string.certificate));//标题
        rootView = View.inflate(this, R.layout.activity_certificate, null);
        intentMode = getIntent().getIntExtra("intent_mode", -1);
        // Mode 1000 builds the form right away with no known status; mode 1001 waits to call
        // setupCertifyView until the status request answers.
        switch (intentMode){
            case 1000:
                certifyingLayout.setVisibility(View.VISIBLE);
                userId = UserManager.getInstance().getUserId();
                userAddrsLayout.setVisibility(View.VISIBLE);

                yesText.setVisibility(View.VISIBLE);
                yesText.setText(getString(R.string.jump));

                headerLayout.setVisibility(View.GONE);
                // computeItemWidth must run before loadRegionData, because the wheel adapters
                // created afterwards read itemWidth.
                computeItemWidth();
                loadRegionData();
                // userCertifyBean is still null here and nothing makes certifySuccessLayout
                // visible, so this call takes the form branch.
                setupCertifyView();
                AccountUtils.fetchServerConfig(this);
                break;

            case 1001:
                userAddrsLayout.setVisibility(View.GONE);
                yesText.setVisibility(View.GONE);
                loadCertifyInfo();
                break;
        }

        // Runs for every mode, including unknown ones.
        bindClickListeners();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 获取认证信息
     */
    private void loadCertifyInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.usercertification");//设置服务
        params.put("user_id", UserManager.getInstance().getUserId());

        LogUtil.log(params.toString());

        // Without a network only a toast appears; the layouts keep their inflated visibility and
        // setupCertifyView is never called.
        if (NetworkUtils.isNetworkAvailable(this)) {
            progressBar.setVisibility(View.VISIBLE);

            new NetworkRequester(this, 6).requestXml(UserCertifyBean.class,params, "1", new HttpErrorCallback<UserCertifyBean>() {
                @Override
                public void onResponse(UserCertifyBean obj, String message) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // setupCertifyView branches on the visibility chosen below, so the visibility
                    // must be set before that call.
                    userCertifyBean = obj;
                    if (userCertifyBean != null) {
                        UserManager.getInstance().getUserInfo().setUserCertifyBean(obj);//将对象存储为Userinfo里的一个字段

                        //认证中
                        if (1 == userCertifyBean.getApproval_status()) {
                            certifyingLayout.setVisibility(View.VISIBLE);
                            certifySuccessLayout.setVisibility(View.GONE);
                        }
                        //已认证成功，显示认证信息
                        else if (3 == userCertifyBean.getApproval_status()) {
                            certifyingLayout.setVisibility(View.GONE);
                            certifySuccessLayout.setVisibility(View.VISIBLE);
                        }
                        //未认证或认证失败
                        else {
                            certifyingLayout.setVisibility(View.VISIBLE);
                            certifySuccessLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A null response is treated as not certified and shows the form.
                        certifyingLayout.setVisibility(View.VISIBLE);
                        certifySuccessLayout.setVisibility(View.GONE);
                    }

                    // Called only after the status is known, so the success or form branch matches
                    // the response.
                    setupCertifyView();
                }

                @Override
                public void showHttpError(HttpErrorBean error) {
                    // On error the progress bar is hidden but setupCertifyView is not called, so
                    // neither the popup nor the form listeners are set up.
                    super.showHttpError(error);
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            ToastUtils.showToast(getString(R.string.network_disconnect));
        }
    }


    private void setupCertifyView() {
        // The branch follows the success layout's visibility, which loadCertifyInfo sets; in mode
        // 1000 nothing makes it visible.
        if (certifySuccessLayout.getVisibility() == View.VISIBLE) {
            if (userCertifyBean != null) {
                // Masks the ID number to its first and last characters with 13 asterisks between
                // them; for an 18-character number only the two ends stay readable.
                idCardNumText.setText(userCertifyBean.getIdentity_num().substring(0, 1)
                        + "*************" + userCertifyBean.getIdentity_num().substring(userCertifyBean.getIdentity_num().length() - 1));
                usernameText.setText(userCertifyBean.getUser_true_name());
            }
        } else {
            // Popup setup also attaches the click listeners for the image views, the submit button
            // and the edits, so those respond only on the form branch.
            initPopupWindow();
            certifyContentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    KeyboardUtils.hideKeyboard(CertifiCateActivity.this);
                    // Returning false lets the touch still reach the form's children.
                    return false;
                }
            });
            // Four empty slots let indexes 1 to 3 be set directly; index 0 is padding.
            imageUrls.add("");
            imageUrls.add("");
            imageUrls.add("");
            imageUrls.add("");
            initFormState();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called for touches that no child view consumed, so tapping empty space closes the
        // keyboard.
        KeyboardUtils.hideKeyboard(this);
        return super.onTouchEvent(event);
    }

    /**
     * Wires the header, the wheel buttons, the address row and the skip button; initPopupWindow
     * wires the image views and form controls instead.
     */
    private void bindClickListeners() {
        headerLayout.setOnClickListener(this);
        cancelSelectText.setOnClickListener(this);
        selectDoneText.setOnClickListener(this);
        userAddrsLayout.setOnClickListener(this);
        yesText.setOnClickListener(this);
    }

    private void initPopupWindow() {
        popupWindow = new PopupWindow(this);
        View view = View.inflate(this, R.layout.item_popupwindows, null);
        popupLayout = (LinearLayout) view.findViewById(R.id.ll_popup);

        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focusable so the popup receives key events such as Back while it is shown.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);

        Button cameraButton = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button photoButton = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button cancelButton = (Button) view.findViewById(R.id.item_popupwindows_cancel);

        // The popup buttons go to onClick, where each of them also dismisses the popup.
        cameraButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        userLogoView.setOnClickListener(this);
        idCard1View.setOnClickListener(this);
        idCard2View.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        usernameEdit.setOnClickListener(this);
        idCardEdit.setOnClickListener(this);
    }

    public void initFormState() {
        //审核中
        if (userCertifyBean != null && 1 == userCertifyBean.getApproval_status()) {
            notPassReasonText.setVisibility(View.GONE);
            ImageUtils.display(userCertifyBean.getIdentity_positive_image(), idCard1View, ImageUtils.carStyleOptions);
            ImageUtils.display(userCertifyBean.getHead_pic(), userLogoView, ImageUtils.carStyleOptions);
            ImageUtils.display(userCertifyBean.getIdentity_opposite_image(), idCard2View, ImageUtils.carStyleOptions);
            usernameEdit.setText(userCertifyBean.getUser_true_name());
            idCardEdit.setText(userCertifyBean.getIdentity_num());

            // Status 1 disables every input and the submit button, so the pending data stays
            // read-only.
            userAddrsLayout.setEnabled(false);
            userLogoView.setEnabled(false);
            idCard1View.setEnabled(false);
            idCard2View.setEnabled(false);
            usernameEdit.setEnabled(false);
            idCardEdit.setEnabled(false);
            submitButton.setEnabled(false);
        }
        //审核失败
        else if (userCertifyBean != null && 2 == userCertifyBean.getApproval_status()) {
            notPassReasonText.setVisibility(View.VISIBLE);
            notPassReasonText.setText(String.format("否决原因:\n%s", userCertifyBean.getRejection_reason()));
            try {
                // Keeping the previous server paths means a resubmission without new pictures
                // sends the old ones, and updateSubmitButton counts those slots as filled.
                headPicUrl = userCertifyBean.getHead_pic();
                idPositiveUrl = userCertifyBean.getIdentity_positive_image();
                idOppositeUrl = userCertifyBean.getIdentity_opposite_image();
                ImageUtils.display(userCertifyBean.getIdentity_positive_image(), idCard1View, ImageUtils.transparentImageOptions);
                ImageUtils.display(userCertifyBean.getHead_pic(), userLogoView, ImageUtils.transparentImageOptions);
                ImageUtils.display(userCertifyBean.getIdentity_opposite_image(), idCard2View, ImageUtils.transparentImageOptions);
                usernameEdit.setText(userCertifyBean.getUser_true_name());
                idCardEdit.setText(userCertifyBean.getIdentity_num());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 可重新上传
            userLogoView.setEnabled(true);
            idCard1View.setEnabled(true);
            idCard2View.setEnabled(true);
            usernameEdit.setEnabled(true);
            idCardEdit.setEnabled(true);
            submitButton.setText("重新上传");
            submitButton.setEnabled(true);
        }
        //未提交
        else {
            notPassReasonText.setVisibility(View.GONE);
            // The button stays disabled until updateSubmitButton sees a complete and valid form.
            submitButton.setEnabled(false);
        }

        // The watchers are added after the fields are filled above, so the prefill does not
        // trigger updateSubmitButton.
        usernameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateSubmitButton();
            }
        });
        idCardEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // 设置可输入的长度
                if (s.length() > 18) {
                    // Setting the text calls this watcher again with at most 18 characters, which
                    // ends the repeat.
                    idCardEdit.setText(s.subSequence(0, 18));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateSubmitButton();
            }
        });
        idCardEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence text = v.getText();
                    // Rejects text shorter than 2 characters, text whose characters before the
                    // last two are not all digits, and text that ValidateUtils.isIdCard rejects;
                    // only the last two characters may be non-digits.
                    if (text.length() < 2 || !(TextUtils.isDigitsOnly(text.subSequence(0, text.toString().length() - 2)) && ValidateUtils.isIdCard(text.toString())
                            )) {
                        ToastUtils.showToast("身份证号码错误");
                    }
                }
                // Returning false keeps the default IME action, so done still behaves normally
                // after the toast.
                return false;
            }
        });

        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check and its toast happen only when a non-empty name loses focus; empty
                // fields are left to updateSubmitButton.
                if(!TextUtils.isEmpty(usernameEdit.getText().toString().trim())){
                    if (!hasFocus) {
                        if (ValidateUtils.isInvalidName(usernameEdit.getText().toString().trim())) {
                            ToastUtils.showToast("姓名不能为纯数字，不能包含空格等特殊字符");
                            updateSubmitButton();
                        }
                    }
                }
            }
        });
        idCardEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same pattern as the name field: only a non-empty ID number that loses focus is
                // checked.
                if(!TextUtils.isEmpty(idCardEdit.getText().toString().trim())){
                    if (!hasFocus) {
                        if (!ValidateUtils.isIdCard(idCardEdit.getText().toString().trim())) {
                            ToastUtils.showToast("身份证号不合法");
                            updateSubmitButton();
                        }
                    }
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // In mode 1000 every key is consumed: Back only closes an open wheel panel and never
        // leaves the screen, and other keys do nothing; other modes use the default handling.
        switch (intentMode){
            case 1000:
                if (keyCode == KeyEvent.KEYCODE_BACK && addressWheelLayout.getVisibility() == View.VISIBLE) {
                    addressWheelLayout.setVisibility(View.GONE);
                }
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel_select:
                addressWheelLayout.setVisibility(View.GONE);
                MobclickAgent.onEvent(this, "nav_address_cancel");
                updateSubmitButton();
                break;
            case R.id.tv_select_done:
                // Names and ids are read from each wheel's adapter at its current item; the
                // district is optional and gives an empty name and id when the chosen city has
                // none.
                String city = ((RegionWheelAdapter) cityWheel.getAdapter()).getLocation(cityWheel.getCurrentItem()).getName();
                String district = districtWheel.getAdapter().getItemsCount() > 0 ? ((RegionWheelAdapter) districtWheel.getAdapter()).getLocation(districtWheel.getCurrentItem()).getName() : "";
                String country = ((RegionWheelAdapter) countryWheel.getAdapter()).getLocation(countryWheel.getCurrentItem()).getName();
                provinceId = ((RegionWheelAdapter) countryWheel.getAdapter()).getLocation(countryWheel.getCurrentItem()).getAreaId();
                cityId = ((RegionWheelAdapter) cityWheel.getAdapter()).getLocation(cityWheel.getCurrentItem()).getAreaId();
                areaId = districtWheel.getAdapter().getItemsCount() > 0 ? ((RegionWheelAdapter) districtWheel.getAdapter()).getLocation(districtWheel.getCurrentItem()).getAreaId() : "";

                // For example, province A, city B and no district give AB.
                selectedAddress = country + city + district;
                commonAddrsText.setText(selectedAddress);
                addressWheelLayout.setVisibility(View.GONE);
                updateSubmitButton();
                break;
            case R.id.rl_user_addrs:
                KeyboardUtils.hideKeyboard(this);
                // The popup exists here because only mode 1000 shows the address row, and in that
                // mode setupCertifyView builds the popup.
                popupWindow.dismiss();
                addressWheelLayout.setVisibility(View.VISIBLE);
                MobclickAgent.onEvent(this, "nav_myinfo_address");
                break;
            case R.id.lyt_header:
                // finish does not stop the code that follows, so the analytics event is still
                // sent.
                finish();
                if (userCertifyBean != null && 2 == userCertifyBean.getApproval_status()) {
                    MobclickAgent.onEvent(this, "nav_unapprove_back");
                } else {
                    MobclickAgent.onEvent(this, "nav_realname_back");
                }
                break;
            case R.id.tv_yes:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.item_popupwindows_camera:
                openCamera();
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                break;
            case R.id.item_popupwindows_Photo:
                openGallery();
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                break;
            case R.id.item_popupwindows_cancel:
                popupWindow.dismiss();
                popupLayout.clearAnimation();
                break;
            case R.id.iv_user_logo:
                KeyboardUtils.hideKeyboard(this);
                hideAddressWheel();
                // Setting the view and the slot before showing the popup tells onActivityResult
                // where the cropped image belongs.
                currentImageView = userLogoView;
                currentImageIndex = 1;
                showPopupWindow();
                MobclickAgent.onEvent(this, "nav_realname_headicon");
                break;
            case R.id.tv_idcard1:
                KeyboardUtils.hideKeyboard(this);
                hideAddressWheel();
                currentImageView = idCard1View;
                currentImageIndex = 2;
                showPopupWindow();
                MobclickAgent.onEvent(this, "nav_realname_front");
                break;
            case R.id.tv_idcard2:
                KeyboardUtils.hideKeyboard(this);
                hideAddressWheel();
                currentImageView = idCard2View;
                currentImageIndex = 3;
                showPopupWindow();
                MobclickAgent.onEvent(this, "nav_realname_behind");
                break;
            case R.id.tv_submit_info:
                hideAddressWheel();
                // startSubmit uploads the pending images first; submitCertification runs only
                // after the chain reaches slot 4.
                startSubmit();
                break;
            case R.id.et_username:
                hideAddressWheel();
                break;
            case R.id.et_idcard_num:
                hideAddressWheel();
                break;
        }
    }

    private void uploadNextImage() {
        // Expects skipUploadedImages to have run first, so the current slot holds a local path;
        // the second argument to uploadImage is the type for that slot: 4 for the head, 2 for the
        // front, 3 for the back.
        if (currentImageIndex < 4) {
            if (currentImageIndex == 1) {
                uploadImage(imageUrls.get(currentImageIndex), 4);
            } else if (currentImageIndex == 2) {
                uploadImage(imageUrls.get(currentImageIndex), 2);
            } else if (currentImageIndex == 3) {
                uploadImage(imageUrls.get(currentImageIndex), 3);
            }
        } else {
            // Reached once each slot from 1 to 3 has been uploaded or had nothing new.
            submitCertification();
        }
    }

    private void submitCertification() {
        String userName = usernameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        // If validation fails, the dialog from startSubmit is closed and nothing is sent.
        if (!validateInput(userName, idCard)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.uploadcredentials");//设置服务
        // The user id comes from the status response when one exists, and from the user manager
        // otherwise.
        params.put("user_id", userCertifyBean == null ? UserManager.getInstance().getUserId() : userCertifyBean.getUser_id());
        params.put("user_true_name", userName);
        params.put("identity_num", idCard);
        params.put("province_id", StringUtils.orZero(provinceId));
        params.put("city_id", StringUtils.orZero(cityId));
        params.put("area_id", StringUtils.orZero(areaId));
        // 去掉前置地址 只留下id
        if (idPositiveUrl.startsWith("http") && idPositiveUrl.indexOf("/") > 0) {
            params.put("identity_positive_image", idPositiveUrl.substring(idPositiveUrl.lastIndexOf("/") + 1));
        } else {
            params.put("identity_positive_image", idPositiveUrl);
        }
        if (idOppositeUrl.startsWith("http") && idOppositeUrl.indexOf("/") > 0) {
            params.put("identity_opposite_image", idOppositeUrl.substring(idOppositeUrl.lastIndexOf("/") + 1));
        } else {
            params.put("identity_opposite_image", idOppositeUrl);
        }
        if (headPicUrl.startsWith("http") && headPicUrl.indexOf("/") > 0) {
            params.put("head_pic", headPicUrl.substring(headPicUrl.lastIndexOf("/") + 1));
        } else {
            params.put("head_pic", headPicUrl);
        }

        LogUtil.log(params.toString());

        new NetworkRequester(this).requestXml(String.class,params, "2", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String obj, String message) {
                ToastUtils.showToast("申请已提交");
                if (userAddrsLayout.getVisibility() == View.VISIBLE) {
                    // Only mode 1000 shows the address row, so only there is the chosen address
                    // stored after submission.
                    UserManager.getInstance().setAddress(selectedAddress);//设置默认地区
                }
                submitButton.setEnabled(false);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only mode 1000 reports RESULT_OK to its caller.
                switch (intentMode) {
                    case 1000:
                        setResult(RESULT_OK);
                        break;
                }

                // The local status is set to 1 without a new request, matching the pending state.
                UserManager.getInstance().getUserInfo().setLast_approval_status(1);//变为申请中的状态值
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                super.showHttpError(error);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Checks in a fixed order and toasts only the first problem; the three image checks need
     * server paths, so they pass only after uploads or when paths are reused from a rejected
     * application.
     */
    private boolean validateInput(String userName, String idCard) {
        boolean validateSuccess = false;
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(idCard)) {
            ToastUtils.showToast("请完善姓名和身份证号");
        } else if (TextUtils.isEmpty(headPicUrl)) {
            ToastUtils.showToast("头像上传未成功,请重新上传");
        } else if (TextUtils.isEmpty(idPositiveUrl)) {
            ToastUtils.showToast("身份证正面上传未成功,请重新上传");
        } else if (TextUtils.isEmpty(idOppositeUrl)) {
            ToastUtils.showToast("身份证背面上传未成功,请重新上传");
        } else {
            validateSuccess = true;
        }

        return validateSuccess;
    }

    private void updateSubmitButton() {
        String userName = usernameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        switch (intentMode) {
            case 1000:
                // An image slot counts as filled when it has either a local pending path or a
                // server path: slot 2 with an empty path but idPositiveUrl set passes, while both
                // empty fails. Mode 1000 also requires a chosen address.
                if (TextUtils.isEmpty(userName)
                        || TextUtils.isEmpty(idCard)
                        || TextUtils.isEmpty(imageUrls.get(1) + headPicUrl)
                        || TextUtils.isEmpty(imageUrls.get(2) + idPositiveUrl)
                        || TextUtils.isEmpty(imageUrls.get(3) + idOppositeUrl)
                        || TextUtils.isEmpty(selectedAddress)
                        || !ValidateUtils.isIdCard(idCard)
                        || ValidateUtils.isInvalidName(userName)
                        ) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
                break;
            case 1001:
                // Mode 1001 skips the address check because its address row is hidden; other modes
                // never change the button here.
                if (TextUtils.isEmpty(userName)
                        || TextUtils.isEmpty(idCard)
                        || TextUtils.isEmpty(imageUrls.get(1) + headPicUrl)
                        || TextUtils.isEmpty(imageUrls.get(2) + idPositiveUrl)
                        || TextUtils.isEmpty(imageUrls.get(3) + idOppositeUrl)
                        || !ValidateUtils.isIdCard(idCard)
                        || ValidateUtils.isInvalidName(userName)
                        ) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
                break;
        }

    }

    /**
     * The temp file is created before the pick so the crop of the chosen image can write into it;
     * the result arrives as request code 1.
     */
    private void openGallery() {
        tempImageFile = ImageUtils.createPhotoFile();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Launches the camera only when external storage is mounted, and otherwise does nothing; the
     * photo goes into tempImageFile and returns as request code 2.
     */
    private void openCamera() {
        tempImageFile = ImageUtils.createPhotoFile();
        if (isSdCardMounted()) {
            final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
            startActivityForResult(intent, 2);
        }
    }

    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the slot unchanged.
        if (resultCode == RESULT_OK) {
            // 1 相册选图，2 拍照，3 裁剪完成
            if (requestCode == 1 && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The chosen image is turned into a file path and compressed, then cropped
                    // into tempImageFile under request code 3.
                    File file = new File(ImageUtils.getPathFromUri(this, uri));
                    file = ImageUtils.compressFile(file.getPath());
                    Intent intent = ImageUtils.getCropIntent(Uri.fromFile(file), Uri.fromFile(tempImageFile));
                    startActivityForResult(intent, 3);
                    LogUtil.log("获取图片成功，path=--" + uri.toString());
                } else {
                    LogUtil.log("从相册获取图片失败");
                }
            } else if (requestCode == 2) {
                Uri uri;
                // When the camera returns a data Uri, it is cropped. Otherwise the photo is the
                // file passed through EXTRA_OUTPUT, and the crop writes its result back into that
                // same file.
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    Intent intent = ImageUtils.getCropIntent(uri, Uri.fromFile(tempImageFile));
                    startActivityForResult(intent, 3);
                    LogUtil.log("获取图片成功，path=--" + uri.toString());
                } else {
                    // The photo is also added to the gallery before being cropped in place.
                    ImageUtils.saveImageToGallery(this, tempImageFile.getAbsolutePath());
                    uri = Uri.fromFile(tempImageFile);
                    Intent intent = ImageUtils.getCropIntent(uri, Uri.fromFile(tempImageFile));
                    startActivityForResult(intent, 3);
                    LogUtil.log("获取图片成功，path=");
                }
            } else if (requestCode == 3) {
                if (tempImageFile != null && tempImageFile.exists()) {
                    // Only the head photo is compressed again, at 50, and written back over the
                    // cropped file; the ID photos stay as cropped.
                    if (currentImageIndex == 1) {
                        // 压缩头像图片
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        byte[] bytes = ImageUtils.compressBitmap(BitmapFactory.decodeFile(tempImageFile.getAbsolutePath(), options), true, 50);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        ImageUtils.saveBitmap(tempImageFile, bitmap);
                    }

                    ImageUtils.scanMediaFile(this, tempImageFile.getPath());
                    String path = tempImageFile.getAbsolutePath();
                    LogUtil.log("获取图片成功，path=" + tempImageFile.getAbsolutePath() + "--" + path);
                    currentImageView.setImageURI(Uri.fromFile(tempImageFile));//设置URI
                    // Storing the local path marks this slot as pending upload for the next
                    // submit.
                    imageUrls.set(currentImageIndex, path);
                    updateSubmitButton();
                }
            }
        }
    }

    private void uploadImage(String fileName, final int paramType) {
        // The upload endpoint is the file server address from the user manager's config with
        // upload appended.
        final String url = UserManager.getInstance().getRecommendTem().getFile_server_url() + "upload";
        ImageUtils.uploadImage(fileName, url, paramType, new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String filePath, String response) {
                // The server path is the part of the response before the first bar character.
                String imagePath = response.substring(0, response.indexOf("|"));
                // currentImageIndex still names the slot being uploaded, because nothing changes
                // it before this callback moves the chain on.
                if (currentImageIndex == 1) {
                    headPicUrl = imagePath;
                    LogUtil.log(headPicUrl);
                } else if (currentImageIndex == 2) {
                    idPositiveUrl = imagePath;
                    LogUtil.log(idPositiveUrl);
                } else if (currentImageIndex == 3) {
                    idOppositeUrl = imagePath;
                    LogUtil.log(idOppositeUrl);
                }
                // Clearing the slot keeps a later retry from uploading this image again.
                imageUrls.set(currentImageIndex, "");
                // Skipping and then uploading forms the chain: each response moves on to the next
                // pending slot, or on to submission.
                skipUploadedImages();
                uploadNextImage();
            }

            @Override
            public void showHttpError(HttpErrorBean error) {
                // On failure the chain stops; slots already uploaded are cleared and the others
                // keep their paths, so the next submit uploads only what remains.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast("网络连接失败，请稍后再试！");
            }
        });
    }

    /**
     * 跳过无需上传的图片
     */
    private void skipUploadedImages() {
        // Moves currentImageIndex past empty slots by recursion until it finds a slot with a path
        // or reaches 4; starting from 1 with only slot 3 pending, it stops at 3.
        if (currentImageIndex < 4) {
            if (TextUtils.isEmpty(imageUrls.get(currentImageIndex))) {
                currentImageIndex++;
                skipUploadedImages();
            }
        }
    }

    private void computeItemWidth() {
        float cnCharWidth = StringUtils.measureChineseCharWidth(this);
        float margin = cnCharWidth / 10;
        // Each of the three wheels gets a third of the screen width after 24dp of padding.
        int width = (AppConfig.screenWidth - DensityUtils.dp2px(this, 24.0F)) / 3;
        int ellipsisWidth = (int) StringUtils.measureEllipsisWidth(this);
        // For example, a 1080px screen with 72px of padding gives 336; minus a 30px ellipsis
        // leaves 306; with 40px characters plus a 4px margin that is 306/44, truncated to 6
        // characters.
        itemWidth = (int) ((width - ellipsisWidth) / (cnCharWidth + margin));
    }

    private void setupAddressWheels() {
        wheelInitialized = true;

        // The top-level list is the children of the same constant parent id that loadRegionData
        // reads.
        countryWheel.setAdapter(new RegionWheelAdapter(locationMap.get("1000000"), itemWidth));
        countryWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Changing the top wheel rebuilds the city wheel from the selected region's
                // children and resets it to the first city, then rebuilds the districts for that
                // first city.
                cityWheel.setAdapter(new RegionWheelAdapter(locationMap.get(((RegionWheelAdapter) wheel.getAdapter()).getLocation(newValue).getRegionId()), itemWidth));
                cityWheel.setCurrentItem(0);

                RegionWheelAdapter cityAdapter = (RegionWheelAdapter) cityWheel.getAdapter();
                districtWheel.setAdapter(new RegionWheelAdapter(
                        locationMap.get(cityAdapter.getLocation(0).getRegionId()),
                        itemWidth));
                // An empty district list gets no selection, matching the empty-district checks in
                // onClick.
                if (districtWheel.getAdapter().getItemsCount() > 0) {
                    districtWheel.setCurrentItem(0);
                }
            }
        });

        cityWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                RegionWheelAdapter cityAdapter = (RegionWheelAdapter) wheel.getAdapter();

                districtWheel.setAdapter(new RegionWheelAdapter(
                        locationMap.get(cityAdapter.getLocation(newValue).getRegionId()),
                        itemWidth));
                if (districtWheel.getAdapter().getItemsCount() > 0) {
                    districtWheel.setCurrentItem(0);
                }
            }
        });

        // Set last, after both listeners are registered.
        countryWheel.setCurrentItem(defaultCityIndex);
    }

    /**
     * Created on the main thread during field initialization, so message 11 from the loader thread
     * runs setupAddressWheels on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 11:
                    setupAddressWheels();
                    break;
            }
        }
    };

    private void loadRegionData() {
        countryWheel.setVisibleItems(5);
        cityWheel.setVisibleItems(5);
        districtWheel.setVisibleItems(5);

        // Loading is skipped once the wheels have been set up.
        if (!wheelInitialized) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Runs on a background thread; locationMap and defaultCityIndex are written
                    // here and read on the main thread only after message 11.
                    locations = RegionDao.loadAllRegions();//获取所有的地区信息
                    for (DBLocation location : locations) {
                        // Creates the child list the first time a parent id is seen.
                        if (locationMap.get(location.getParentId()) == null) {
                            locationMap.put(location.getParentId(), new ArrayList<DBLocation>());
                        }
                        locationMap.get(location.getParentId()).add(location);//将DBLocation put进去
                    }
                    List<DBLocation> countries = locationMap.get("1000000");
                    for (int i = 0; i < countries.size(); i++) {
                        // defaultCityIndex ends at the last match, or stays 0 when nothing
                        // matches.
                        if ("110000".equals(countries.get(i).getRegionId())) {
                            defaultCityIndex = i;
                        }
                    }

                    handler.sendEmptyMessage(11);
                }
            }.start();
        }
    }

    private void startSubmit() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The non-cancelable dialog stays up through the whole upload chain until submission
            // ends or fails.
            progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.waiting), false, false);
            KeyboardUtils.hideKeyboard(CertifiCateActivity.this);
            // Starting at slot 1 and skipping empty slots means only newly picked images are
            // uploaded; if there are none, submission follows directly.
            currentImageIndex = 1;
            skipUploadedImages();
            uploadNextImage();
        } else {
            ToastUtils.showToast("网络连接失败，请稍后再试！");
        }
        // The analytics event is sent even without a network.
        MobclickAgent.onEvent(this, "nav_realname_approve");
    }

    private void showPopupWindow() {
        if (addressWheelLayout.getVisibility() == View.VISIBLE) {
            addressWheelLayout.setVisibility(View.GONE);
        }
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.activity_translate_in);
        popupLayout.startAnimation(anim);
        // An extra view in the popup is shown only for one device brand.
        if (Build.BRAND.equals("Meizu")) {//针对某一个手机的优化
            popupLayout.findViewById(R.id.meizu).setVisibility(View.VISIBLE);
        }
        // Shows the popup at the bottom of the anchor view.
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void hideAddressWheel() {
        if (addressWheelLayout.getVisibility() == View.VISIBLE) {
            addressWheelLayout.setVisibility(View.GONE);
        }
    }

}
