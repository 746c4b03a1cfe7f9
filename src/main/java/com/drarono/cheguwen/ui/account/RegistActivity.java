/*
 * Drives phone-number sign-up: the user enters a phone, asks for an SMS code, sets a password,
 * optionally gives a 6-character referrer id, ticks the agreement and submits. All four text
 * fields share this activity as TextWatcher, so every edit re-evaluates both buttons through
 * updateButtonStates, and edits to the referrer field can trigger a name lookup. requestVerifyCode
 * starts a background CountdownTask that posts one-second ticks to uiHandler while the code
 * request goes out through NetworkRequester. A successful registration chains into autoLogin,
 * which stores the credentials and opens CertifiCateActivity for result; that result then finishes
 * this screen with RESULT_OK.
 */
package com.drarono.cheguwen.ui.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.ValidateUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.BaseXmlModel;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.RecommendUserBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.callback.ViewSelectListener;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.DesUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.widget.CleanEditText;

import java.util.HashMap;
import java.util.Map;

public class RegistActivity extends SimpleBaseActivity implements TextWatcher, View.OnClickListener {

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;// 顶部导航栏

    @ViewId(id = R.id.tv_yes)
    private TextView yesText;// 右上角按钮

    @ViewId(id = R.id.et_phone)
    private CleanEditText phoneInput;// 输入手机号

    @ViewId(id = R.id.et_verify_code)
    private CleanEditText verifyCodeInput;// 输入验证码

    @ViewId(id = R.id.tv_send_code)
    private TextView sendCodeButton;// 发送验证码

    @ViewId(id = R.id.et_password)
    private CleanEditText passwordInput;// 输入密码

    @ViewId(id = R.id.et_commend)
    private EditText recommendInput;// 输入推荐人

    @ViewId(id = R.id.cb_select)
    private CheckBox agreeBox;// 同意用户协议

    @ViewId(id = R.id.tv_protocol)
    private TextView protocolText;// 用户协议

    @ViewId(id = R.id.tv_regist)
    private TextView registButton;// 注册

    /**
     * Read by the CountdownTask loop on its worker thread; onDestroy clears it so the loop stops
     * at its next check.
     */
    boolean activityAlive = true;// 创建线程的存活

    /**
     * Seconds left on the resend countdown; the value 60 also marks that no countdown is running,
     * which updateButtonStates checks before enabling the send button, and CountdownTask puts it
     * back to 60 when it ends.
     */
    private int countdown = 60;// 验证码倒计时

    /**
     * Set when the referrer field gains focus, so the too-short warning fires only on a focus loss
     * that follows a focus gain; it is cleared again after the warning.
     */
    private boolean recommendFocused = false;// 获取焦点状态处理

    /**
     * Set only by requestVerifyCode, not while typing; the agreement box listener requires it
     * non-empty, so ticking the box cannot enable registration before a code has been requested.
     */
    private String phoneNumber;// 手机号码

    /**
     * Created in onClick just before submitRegistration; every later path (validation failure,
     * register error, login success or error) dismisses it.
     */
    private ProgressDialog progressDialog;// 线程等待框

    @ViewId(id = R.id.tv_recommend_id)
    private TextView recommendNameText;// 推荐人姓名

    /**
     * Handles what==0 messages carrying a BaseXmlModel, toasting success when rcode is 0 and the
     * server message otherwise; the Runnables CountdownTask posts here run on the main thread
     * directly and never reach handleMessage.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BaseXmlModel baseModel = (BaseXmlModel) msg.obj;
                    if (baseModel.getRcode() == 0) {
                        ToastUtils.showToast("操作成功");
                    } else {
                        ToastUtils.showToast(baseModel.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_regist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    private void initViews() {
        // The header's right-hand button is hidden, and tapping the header itself finishes the
        // activity through onClick.
        yesText.setVisibility(View.GONE);
        headerLayout.setOnClickListener(this);
    }

    private void initListeners() {
        sendCodeButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        recommendInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss, a non-empty id shorter than 6 characters clears the shown
                // referrer name and warns; an empty id passes, since the referrer is optional.
                if (!hasFocus && recommendFocused) {
                    if (!TextUtils.isEmpty(recommendInput.getText().toString()) && recommendInput.getText().toString().length() < 6) {
                        recommendNameText.setText("");
                        ToastUtils.showToast(getString(R.string.no_recommend_id));
                        recommendFocused = false;
                    }
                } else {
                    recommendFocused = true;
                }
            }
        });
        // Any edit in these four fields reaches afterTextChanged.
        phoneInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        recommendInput.addTextChangedListener(this);
        verifyCodeInput.addTextChangedListener(this);

        agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box enables registration only when a code was requested and the
                // code and password fields, with spaces removed, are non-empty and the password
                // passes ValidateUtils.isPassword; otherwise the button stays disabled whatever
                // the box state.
                if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty
                        (verifyCodeInput.getText().toString().replaceAll(" ", ""))
                        || TextUtils.isEmpty(passwordInput.getText().toString().replaceAll(" ", "")) ||
                        !ValidateUtils.isPassword(passwordInput.getText().toString().replaceAll(" ", ""))) {
                    registButton.setEnabled(false);
                } else {
                    registButton.setEnabled(isChecked);
                }
            }
        });
        // Starts disabled until the inputs and the agreement make it valid.
        registButton.setEnabled(false);
        phoneInput.setPromptListener(new ViewSelectListener() {
            @Override
            public void onViewSelectedChanged(View view, boolean focused) {
                // On leaving the phone field with an invalid number, warn and refresh both buttons
                // so sending stays disabled.
                if (!focused && !ValidateUtils.isMobile(phoneInput.getText().toString().trim())) {
                    ToastUtils.showToast("手机号码格式不正确");
                    updateButtonStates();
                }
            }
        });

        passwordInput.setPromptListener(new ViewSelectListener() {
            @Override
            public void onViewSelectedChanged(View view, boolean focused) {
                // Same check for the password when its field loses focus.
                if (!focused && !ValidateUtils.isPassword(passwordInput.getText().toString().trim())) {
                    ToastUtils.showToast("密码不符合6-16个英文字母数字规则");
                    updateButtonStates();
                }
            }
        });
    }

    /**
     * 退出注册页面时，线程停止
     */
    @Override
    public void onDestroy() {
        // Stops the CountdownTask loop; the thread notices at its next loop check, after its
        // current one-second sleep.
        activityAlive = false;
        sendCodeButton.setText("获取验证码");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.tv_send_code:
                MobclickAgent.onEvent(this, "appreg_get_idcode");
                requestVerifyCode();
                break;
            case R.id.tv_regist:
                MobclickAgent.onEvent(this, "appreg_enter");
                // Non-cancelable wait dialog shown before validation, so submitRegistration has to
                // dismiss it on every early return.
                progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.waiting), false, false);
                submitRegistration();
                break;
            case R.id.tv_protocol:
                MobclickAgent.onEvent(this, "appreg_user_protocol");
                startActivity(WebViewActivity.createIntent(this, 0, "file:///android_asset/service.html"));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation rather than leaving at once; only the positive button
        // finishes.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("您确定取消注册吗?");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = dialog.create();
        // Neither back nor an outside tap closes the dialog; the key listener consumes only the
        // search key and lets other keys through.
        alertDialog.setCancelable(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // 屏蔽搜索键
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        alertDialog.show();
    }

    /**
     * 发送验证码
     */
    protected void requestVerifyCode() {
        // An empty phone is ignored silently; an invalid one only toasts and no countdown starts.
        phoneNumber = phoneInput.getText().toString().trim();
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (!ValidateUtils.isMobile(phoneNumber)) {
                ToastUtils.showToast("手机号码格式不正确");
            } else {
                sendVerifyCode(phoneNumber);
            }
        }
    }

    private void sendVerifyCode(String phone) {
        // The countdown starts at once, before and independent of the server's answer, so the
        // button stays locked for the full countdown whatever the request returns.
        new Thread(new CountdownTask()).start();
        Map<String, String> params = new HashMap<>();
        params.put("phone_num", phone);
        // Sends the phone with type "2"; a response only toasts, and errors go to the default
        // HttpErrorCallback handling.
        params.put("type", "2");
        params.put("service", "bitauto.sendverifycode");
        new NetworkRequester(this).requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
            @Override
            public void onResponse(String data, String message) {
                ToastUtils.showToast("验证码已发送");
            }
        });
    }

    /**
     * Each loop posts a tick to the main thread that shows the seconds left, decrements countdown
     * and keeps the button disabled, then sleeps one second. Starting at 60 the label reads 60秒,
     * 59秒 … 1秒 over about a minute, then a final post restores 获取验证码 and enables the button.
     */
    class CountdownTask implements Runnable {

        @Override
        public void run() {
            while (countdown > 0 && activityAlive) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setText(countdown + "秒");
                        countdown--;
                        sendCodeButton.setEnabled(false);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setText("获取验证码");
                    sendCodeButton.setEnabled(true);
                }
            });
            // Back to 60 so a later request counts down in full and updateButtonStates will enable
            // the send button again.
            countdown = 60;
        }
    }

    private void submitRegistration() {
        // Checks run in order agreement, code, password; the first failure dismisses the dialog
        // and toasts. The phone is not rechecked here.
        if (!agreeBox.isChecked()) {
            progressDialog.dismiss();
            ToastUtils.showToast("请勾选用户协议");
        } else if (TextUtils.isEmpty(verifyCodeInput.getText().toString().replaceAll(" ", ""))) {
            progressDialog.dismiss();
            ToastUtils.showToast("验证码不能为空");
        } else if (!ValidateUtils.isPassword(passwordInput.getText().toString().replaceAll(" ", ""))) {
            progressDialog.dismiss();
            ToastUtils.showToast("密码不符合6-16个英文字母数字规则");
        } else {
            Map<String, String> params = new HashMap<>();
            // The trimmed referrer id is sent even when empty.
            params.put("service", "bitauto.apiregister");
            params.put("login_name", phoneInput.getText().toString().trim());
            params.put("login_pwd", passwordInput.getText().toString().trim());
            params.put("verify_code", verifyCodeInput.getText().toString().trim());
            params.put("recommended_uid", recommendInput.getText().toString().trim());
            new NetworkRequester(this).requestXml(String.class, params, "1", new HttpErrorCallback<String>() {
                @Override
                public void onResponse(String data, String message) {
                    ToastUtils.showToast("注册成功");
                    // The wait dialog stays up through the auto-login, which dismisses it.
                    autoLogin(phoneInput.getText().toString().trim(), passwordInput.getText().toString().trim());
                }

                @Override
                public void showHttpError(HttpErrorBean errorBean) {
                    // On a registration error the dialog is dismissed before the default error
                    // handling, and the user stays on this screen to retry.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    super.showHttpError(errorBean);
                }
            });
        }
    }

    /**
     * Logs in with the just-registered credentials so the user lands signed in.
     */
    private void autoLogin(final String loginName, String pwd) {//注册完成自动登陆
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.apilogin");
        params.put("login_name", loginName);
        params.put("login_pwd", pwd);

        new NetworkRequester(this).requestXml(UserInfoBean.class, params, "1", new HttpErrorCallback<UserInfoBean>() {
            @Override
            public void onResponse(UserInfoBean data, String message) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String token = data.getToken();
                try {
                    // Login name and token are stored encrypted by DesUtils with a fixed key; if
                    // encryption throws, the rest of this block is skipped while the time stamp
                    // and user info are still saved.
                    App.getDataManager().put("login_num", DesUtils.encrypt(loginName, "PLACEHOLDER_DES_KEY_0000"));
                    App.getDataManager().put("data", DesUtils.encrypt(token, "PLACEHOLDER_DES_KEY_0000"));
                } catch (Exception e) {
                }
                // Login time in milliseconds since the epoch.
                App.getDataManager().put("time", String.valueOf(System.currentTimeMillis()));
                AccountUtils.saveUserInfo(data);
                Intent intent = new Intent(RegistActivity.this, CertifiCateActivity.class);
                // Request code 2000 is matched in onActivityResult, so a RESULT_OK from the
                // certification screen closes this screen too.
                intent.putExtra("intent_mode", 1000);
                startActivityForResult(intent, 2000);
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A failed auto-login still leaves this screen, since the account was already
                // registered.
                finish();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButtonStates();
        // The lookup runs when the edited text equals the referrer field's content and is exactly
        // 6 characters, e.g. typing the sixth character of an id.
        if (s.toString().equals(recommendInput.getText().toString()) && s.toString().length() == 6) {
            fetchReferrerName();
        }
    }

    private void fetchReferrerName() {
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.getreferrer");
        params.put("recommended_uid", recommendInput.getText().toString().trim());
        new NetworkRequester(this).requestXml(RecommendUserBean.class, params, "1", new HttpErrorCallback<RecommendUserBean>() {
            @Override
            public void onResponse(RecommendUserBean data, String message) {
                // Shows the referrer's real name returned by the lookup.
                recommendNameText.setText(data.getUser_true_name());
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                // An unknown id clears the shown name and the field; clearing fires
                // afterTextChanged with empty text, which does not start another lookup.
                super.showHttpError(errorBean);
                if (!TextUtils.isEmpty(recommendNameText.getText())) {
                    recommendNameText.setText("");
                }
                recommendInput.setText("");
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2000 with RESULT_OK is handled, and RESULT_OK is passed up to this
        // activity's caller.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2000:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private void updateButtonStates() {
        // Send is enabled only for a valid number while no countdown runs; at countdown 45, for
        // example, it stays disabled even with a valid number.
        if (ValidateUtils.isMobile(phoneInput.getText().toString().trim()) && countdown == 60) {
            sendCodeButton.setEnabled(true);
        } else {
            sendCodeButton.setEnabled(false);
        }
        // Register needs a valid password, a non-empty phone and code, and the box checked; unlike
        // the agreement box listener, this does not require phoneNumber to be set.
        if (ValidateUtils.isPassword(passwordInput.getText().toString().trim()) && !TextUtils.isEmpty(phoneInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(verifyCodeInput.getText().toString().trim()) && agreeBox.isChecked()) {
            registButton.setEnabled(true);
        } else {
            registButton.setEnabled(false);
        }
    }
}
