/*
 * Lets the user apply for used-car certification, and shows an earlier application's state once
 * the detail request returns. The loading overlay stays up until loadCertificate answers;
 * showCertificateState then picks the state's layout and only binds the photo, submit and text
 * listeners when a new or rejected application may be sent. Tapping a photo slot records its
 * upload type, slot number and view, then opens a camera/gallery popup. The result then runs
 * through onActivityResult: pick or shoot, crop into tempFile, upload. The upload callback stores
 * the returned URL in that slot's field, and submitApplication sends these fields with the email
 * and introduction as a single request.
 */
package com.drarono.cheguwen.ui.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.StringUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UsedCarCertificateBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.KeyboardUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 淘车认证Activity
 */
public class UsedCarCertifiCateActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.et_mail)
    EditText emailInput;//email
    @ViewId(id = R.id.et_introduce)
    EditText introInput;//内容简介
    @ViewId(id = R.id.lyt_content)
    LinearLayout contentLayout;
    /**
     * A separate inflation of the activity layout, used only as the anchor view passed to
     * showAtLocation when the popup opens.
     */
    private View rootView;
    /**
     * Created only when a cropped photo is about to upload; the upload callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_yes)
    private TextView yesLabel;
    @ViewId(id = R.id.tv_apply)
    private TextView applyButton;
    @ViewId(id = R.id.tv_not_pass_reason)
    private TextView rejectReasonView;
    @ViewId(id = R.id.iv_info1)
    private SimpleDraweeView photo1View;//照片1
    @ViewId(id = R.id.iv_info2)
    private SimpleDraweeView photo2View;//照片2
    @ViewId(id = R.id.iv_info3)
    private SimpleDraweeView photo3View;//照片3
    @ViewId(id = R.id.iv_info4)
    private SimpleDraweeView photo4View;//照片4

    /**
     * Set together with uploadType and currentPhotoView when a slot is tapped, and read only when
     * the upload answers, so the result lands in the slot tapped last.
     */
    private int photoType;//1-4分别对应照片1-4
    /**
     * These four hold either server URLs copied by fillForm or upload results; submitApplication
     * reduces each to a file name.
     */
    private String coverUrl = "";//封面url
    private String levelUrl = "";//车辆认证级别url
    private String photoUrl = "";//车辆五十花照片url
    private String infoUrl = "";//车辆信息确认表url
    /**
     * Replaced on every camera or gallery launch; it is the crop output, the upload source and the
     * local preview.
     */
    private File tempFile;//临时存储照片文件
    private String uploadPath;//上传文件的路径,绝对路径
    /**
     * 9 to 12 for photo slots 1 to 4, passed unchanged to ImageUtils.uploadImage.
     */
    private int uploadType;//上传照片的类型
    /**
     * Refreshed from the inputs by updateSubmitState and the email focus listener;
     * submitApplication sends the values last read, not the live text.
     */
    private String email, introduction;//邮箱、个人简介
    private LinearLayout popupContent;//popupwindow动画view
    private PopupWindow popupWindow = null;
    private SimpleDraweeView currentPhotoView = null;//当前需要上传的照片对应的view

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initPopupWindow();
        headerLayout.setOnClickListener(this);
        // initViews has already created presenter; the overlay is hidden only in loadCertificate's
        // success or error callback.
        presenter.showLoading();
        loadCertificate();
    }


    private void initViews() {
        titleView.setText(getResources().getString(R.string.usedcar_apply_title));
        yesLabel.setVisibility(View.GONE);
        rootView = View.inflate(this, R.layout.activity_usedcarcertifi, null);
        // Must be assigned before onCreate calls showLoading.
        presenter = new LoadingHelper(this,contentLayout);
    }

    /**
     * 绑定点击监听
     */
    private void bindListeners() {
        photo1View.setOnClickListener(this);
        photo2View.setOnClickListener(this);
        photo3View.setOnClickListener(this);
        photo4View.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        bindTextWatchers(introInput);
        bindTextWatchers(emailInput);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, UsedCarCertifiCateActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_usedcarcertifi;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.tv_apply:
                submitApplication();
                break;
            // Each photo case records the upload type, slot and target view before opening the
            // popup. Example: tapping the second photo sets uploadType 10 and photoType 2, so a
            // later upload result is stored in levelUrl.
            case R.id.iv_info1:// 封面照片
                KeyboardUtils.hideKeyboard(this);
                uploadType = 9;
                photoType = 1;
                currentPhotoView = photo1View;
                showPopup();
                break;
            case R.id.iv_info2:// 认证车辆级别截图
                KeyboardUtils.hideKeyboard(this);
                uploadType = 10;
                photoType = 2;
                currentPhotoView = photo2View;
                showPopup();
                break;
            case R.id.iv_info3:// 车辆五十花照片
                KeyboardUtils.hideKeyboard(this);
                uploadType = 11;
                photoType = 3;
                currentPhotoView = photo3View;
                showPopup();
                break;
            case R.id.iv_info4:// 车辆信息确认函
                KeyboardUtils.hideKeyboard(this);
                uploadType = 12;
                photoType = 4;
                currentPhotoView = photo4View;
                showPopup();
                break;
            // The picker is launched before the popup is dismissed and its entrance animation
            // cleared; the result comes back through onActivityResult.
            case R.id.item_popupwindows_camera: // 拍摄照片
                openCamera();
                popupWindow.dismiss();
                popupContent.clearAnimation();
                break;
            case R.id.item_popupwindows_Photo: // 从相册选择
                openGallery();
                popupWindow.dismiss();
                popupContent.clearAnimation();
                break;
            case R.id.item_popupwindows_cancel:
                popupWindow.dismiss();
                popupContent.clearAnimation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) { // 如果是直接从相册获取
                if (intent != null){
                    Uri sourceUri = intent.getData();
                    if (null != sourceUri) {
                        // The picked image is resolved to a file path and compressed, and the
                        // compressed copy is then cropped into tempFile.
                        String filename = ImageUtils.getPathFromUri(this, sourceUri);
                        File imageFile = ImageUtils.compressFile(filename);
                        Uri compressedUri = Uri.fromFile(imageFile);
                        Intent cropIntent = ImageUtils.getCropIntent(compressedUri, Uri.fromFile(tempFile));
                        // Code 3 sends the crop result back here to start the upload.
                        startActivityForResult(cropIntent, 3);
                        LogUtil.info("获取图片成功，path=--" + sourceUri.toString());
                    } else {
                        LogUtil.info("从相册获取图片失败");
                    }
                }
            } else if (requestCode == 2) { // 如果是调用相机拍照时
                // With no returned data Uri the camera wrote to the EXTRA_OUTPUT file, so tempFile
                // is both the crop input and the crop output.
                if (intent != null && intent.getData() != null) {
                    Uri uri = intent.getData();
                    Intent cropIntent = ImageUtils.getCropIntent(uri, Uri.fromFile(tempFile));
                    startActivityForResult(cropIntent, 3);
                    LogUtil.info("获取图片成功，path=--" + uri.toString());
                } else {
                    // The captured file is added to the gallery before being cropped in place.
                    ImageUtils.saveImageToGallery(this, tempFile.getAbsolutePath());
                    Intent cropIntent = ImageUtils.getCropIntent(Uri.fromFile(tempFile), Uri.fromFile(tempFile));
                    startActivityForResult(cropIntent, 3);
                    LogUtil.info("获取图片成功，path=");
                }
            } else if (requestCode == 3) {
                // Continues only if the crop produced tempFile.
                if (tempFile != null && tempFile.exists()) {
                    ImageUtils.scanMediaFile(this, tempFile.getPath());
                    // uploadPhoto reads uploadPath, so it must be set before the call.
                    uploadPath = tempFile.getAbsolutePath();
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        // Neither cancelable nor dismissed on outside touch; only the upload
                        // callbacks close it.
                        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.waiting), false, false);
                        KeyboardUtils.hideKeyboard(this);
                        uploadPhoto(uploadType);
                    } else {
                        ToastUtils.showToast("网络连接失败，请稍后再试！");
                    }
                }
            }
        }
    }

    /**
     * 图库中获取
     */
    private void openGallery() {
        //首先创建存储路径
        tempFile = ImageUtils.createPhotoFile();
        // tempFile is created first so the crop after selection has an output file.
        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setType("image/*");
        openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(openAlbumIntent, 1);
    }

    /**
     * 新建照片， 调用手机拍照
     */
    private void openCamera() {
        //首先创建一个文件存储位置
        //先创建一个文件名
        tempFile = ImageUtils.createPhotoFile();
        // Without an SD card nothing is launched, but onClick still dismisses the popup.
        if (NetworkUtils.isSdCardAvailable()) {//判断sd卡是否存在
            Intent openCameraAlbum = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write into tempFile, which is why request 2 may return
            // no data Uri.
            openCameraAlbum.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(tempFile));
            startActivityForResult(openCameraAlbum, 2);
        }
    }

    /**
     * 上传照片
     */
    private void uploadPhoto(int type) {
        // The upload endpoint is the file server base URL from the user's settings with "upload"
        // appended.
        String url=UserManager.getInstance().getRecommendTem().getFile_server_url()+ "upload";
        ImageUtils.uploadImage(uploadPath, url, type, new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String result, String url) {
                // The callback's second argument is cut at its first "|" and the part before it is
                // stored in the slot chosen by photoType. Example: "dir/a.jpg|extra" stores
                // "dir/a.jpg".
                switch (photoType) {
                    case 1:
                        coverUrl = url.substring(0, url.indexOf("|"));
                        break;
                    case 2:
                        levelUrl = url.substring(0, url.indexOf("|"));
                        break;
                    case 3:
                        photoUrl = url.substring(0, url.indexOf("|"));
                        break;
                    case 4:
                        infoUrl = url.substring(0, url.indexOf("|"));
                        break;
                    default:
                        break;
                }
                // The preview shows the local cropped file, not the uploaded copy.
                currentPhotoView.setImageURI(Uri.fromFile(tempFile));
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                ToastUtils.showToast("网络连接失败，请稍后再试！");
                // A failed upload clears only the current slot's URL; the slot's view is not
                // changed.
                switch (photoType) {
                    case 1:
                        coverUrl = "";
                        break;
                    case 2:
                        levelUrl = "";
                        break;
                    case 3:
                        photoUrl = "";
                        break;
                    case 4:
                        infoUrl = "";
                        break;
                    default:
                        break;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 显示popupwindow
     */
    private void showPopup() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.activity_translate_in);
        popupContent.startAnimation(animation);
        // When Build.BRAND equals the checked brand string, an extra view inside the popup is made
        // visible.
        if (android.os.Build.BRAND.equals("Meizu")) {
            popupContent.findViewById(R.id.meizu).setVisibility(View.VISIBLE);
        }
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void initPopupWindow() {
        popupWindow = new PopupWindow(this);
        View view = View.inflate(this, R.layout.item_popupwindows, null);
        popupContent = (LinearLayout) view.findViewById(R.id.ll_popup);
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // A background drawable, together with focusable and outside-touchable, lets a tap outside
        // the popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);
        Button cameraButton = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button photoButton = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button cancelButton = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        // All three popup buttons are handled by the activity's onClick.
        cameraButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 实时检测提交按钮是否可用
     */
    private void updateSubmitState() {
        email = emailInput.getText().toString();
        introduction = introInput.getText().toString();
        //规则审核
        if(TextUtils.isEmpty(email)||TextUtils.isEmpty(introduction)||!StringUtils.isEmail(email)){
            applyButton.setEnabled(false);
        }else{
            applyButton.setEnabled(true);
        }
    }

    /**
     * 绑定文本输入框监听
     * @param editText
     */
    private void bindTextWatchers(final EditText editText) {
        // Runs the submit check after every character change in either field.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //获得焦点监听器
        editText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            // When the email field loses focus, a toast warns about an invalid address; either
            // field then rechecks the submit state.
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // 此处为失去焦点时的处理内容
                    switch (editText.getId()) {
                        case R.id.et_mail:
                            email = emailInput.getText().toString();
                            if (!StringUtils.isEmail(email)) {
                                ToastUtils.showToast("请输入正确的邮箱");
                            }
                            break;
                        default:
                            break;
                    }
                    updateSubmitState();
                }
            }
        });
    }

    /**
     * 提交淘车认证申请
     */
    private void submitApplication() {
        // Disabled at once so a second tap cannot send again; the error callback enables it again,
        // and success closes the screen.
        applyButton.setEnabled(false);
        Map<String,Object> maps=new HashMap<>();
        maps.put("service","bitauto.taochecertificate");
        maps.put("user_id", UserManager.getInstance().getUserId());
        // The image parameters carry file names produced by extractFileName, not full URLs.
        maps.put("taoche_certificate_cover", extractFileName(coverUrl));//封面url
        maps.put("taoche_certificate_level", extractFileName(levelUrl));//车辆认证级别url
        maps.put("taoche_certificate_info", extractFileName(infoUrl));//车辆信息确认表url
        maps.put("taoche_certificate_photo", extractFileName(photoUrl));//车辆五十花照片url
        maps.put("taoche_certificate_email", email);//邮箱
        maps.put("taoche_certificate_introduction", introduction.trim());//个人简介
        NetworkRequester requester = new NetworkRequester(this, 6);
        requester.requestXml(Object.class, maps, "1", new HttpErrorCallback<Object>() {
            @Override
            public void onResponse(Object result, String message) {
                ToastUtils.showToast("申请已提交");
                // Sets the cached user state to 1, the value showCertificateState treats as under
                // review.
                UserManager.getInstance().getUserInfo().setTaoche_certification_state(1);
                finish();
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                applyButton.setEnabled(true);
            }
        });
    }

    /**
     * 获取淘车认证详情
     */
    private void loadCertificate() {
        Map<String, Object> maps = new HashMap<String, Object>();
        maps.put("service", "bitauto.taochecertificatedetail");
        maps.put("user_id", UserManager.getInstance().getUserId());
        NetworkRequester requester = new NetworkRequester(this);
        // On success the content is shown and the state and enable flag are copied into the cached
        // user info.
        requester.requestXml(UsedCarCertificateBean.class, maps, "1", new HttpErrorCallback<UsedCarCertificateBean>() {
            @Override
            public void onResponse(UsedCarCertificateBean certificateBean, String message) {
                presenter.hideLoading();
                contentLayout.setVisibility(View.VISIBLE);
                showCertificateState(certificateBean);
                UserManager.getInstance().getUserInfo().setTaoche_certification_state(certificateBean.getTaoche_certification_state());
                UserManager.getInstance().getUserInfo().setTaoche_business_is_enable(certificateBean.getTaoche_business_is_enable());
            }

            @Override
            public void showHttpError(HttpErrorBean httpErrorBean) {
                super.showHttpError(httpErrorBean);
                presenter.hideLoading();
                // On error the form stays hidden, and this screen offers no retry.
                contentLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 展示不同状态下的认证信息、提交按钮
     *
     * @param bean
     */
    private void showCertificateState(UsedCarCertificateBean bean) {
        // Handled states are 100, 2, 1 and 3; any other value leaves the form empty and binds no
        // listeners.
        switch (bean.getTaoche_certification_state()) {
            case 100:// 未提交淘车认证申请
                bindListeners();
                rejectReasonView.setVisibility(View.GONE);
                break;
            case 2:// 淘车认证申请未通过
                // fillForm runs before bindListeners, so its setText calls fire no watchers; the
                // explicit updateSubmitState afterwards sets the button state.
                fillForm(bean);
                bindListeners();
                rejectReasonView.setVisibility(View.VISIBLE);
                rejectReasonView.setText(bean.getTaoche_certificate_rejectreason());
                updateSubmitState();
                break;
            case 3:// 已通过淘车认证申请
                // For an approved application, an enable flag of 0 labels the button as disabled;
                // any other value keeps a read-only filled form.
                switch (bean.getTaoche_business_is_enable()) {
                    default:// 淘车认证可用
                        fillForm(bean);
                        setInputsEnabled(false);
                        applyButton.setEnabled(false);
                        rejectReasonView.setVisibility(View.GONE);
                        break;
                    case 0:// 淘车认证已禁用
                        fillForm(bean);
                        applyButton.setText("已禁用");
                        applyButton.setEnabled(false);
                        setInputsEnabled(false);
                        rejectReasonView.setVisibility(View.GONE);
                        break;
                }
                break;
            case 1:// 淘车认证申请审核中
                fillForm(bean);
                setInputsEnabled(false);
                applyButton.setEnabled(false);
                rejectReasonView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 填充邮箱、个人简介及图片
     * @param bean
     */
    private void fillForm(UsedCarCertificateBean bean) {
        // The slot fields are overwritten with the server's stored values, and only non-empty ones
        // are loaded into their views.
        coverUrl = bean.getTaoche_certificate_cover();
        levelUrl = bean.getTaoche_certificate_level();
        infoUrl = bean.getTaoche_certificate_info();
        photoUrl = bean.getTaoche_certificate_photo();
        if (!TextUtils.isEmpty(coverUrl)) {
            ImageUtils.display(coverUrl, photo1View, ImageUtils.transparentImageOptions);
        }
        if (!TextUtils.isEmpty(levelUrl)) {
            ImageUtils.display(levelUrl, photo2View, ImageUtils.transparentImageOptions);
        }
        if (!TextUtils.isEmpty(photoUrl)) {
            ImageUtils.display(photoUrl, photo3View, ImageUtils.transparentImageOptions);
        }
        if (!TextUtils.isEmpty(infoUrl)) {
            ImageUtils.display(infoUrl, photo4View, ImageUtils.transparentImageOptions);
        }
        emailInput.setText(bean.getTaoche_certificate_email());
        introInput.setText(bean.getTaoche_certificate_introduction());
    }

    /**
     * 设置邮箱、个人简介等输入框是否可用
     * @param enabled
     */
    private void setInputsEnabled(boolean enabled) {
        emailInput.setEnabled(enabled);
        introInput.setEnabled(enabled);
    }

    /**
     * 获取文件名
     * @param url
     * @return
     */
    private String extractFileName(String url) {
        // A value that starts with "http" and contains a slash is cut after its last slash;
        // anything else is returned as is. Example: "https" + "://host/dir/a.jpg" gives "a.jpg",
        // and "dir/a.jpg" stays unchanged.
        if (url.startsWith("http") && url.indexOf("/") > 0) {
            return url.substring(url.lastIndexOf("/") + 1);
        } else {
            return url;
        }
    }
}
