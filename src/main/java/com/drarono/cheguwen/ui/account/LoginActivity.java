/*
 * Collects a login name and password and posts them to the login service. On success it stores the
 * encrypted name and token, the login time and the user info, then leaves the screen. A successful
 * registration reaches the same exit through onActivityResult, so both paths end in onLoggedIn.
 * Errors go to the callback's default display unless AccountUtils handles them as a banned
 * account.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.DesUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录: login name and password through apilogin, stored the way RegistActivity's auto-login stores them.
 * Started for a result (SettingFragment) it returns RESULT_OK, otherwise it opens the main screen.
 */
public class LoginActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.et_login_name)
    private EditText nameInput;
    @ViewId(id = R.id.et_login_pwd)
    private EditText passwordInput;
    @ViewId(id = R.id.tv_login)
    private TextView loginButton;
    @ViewId(id = R.id.tv_regist)
    private TextView registButton;
    @ViewId(id = R.id.tv_forget_pwd)
    private TextView forgetButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefills the name from the encrypted value saved at the last login; if decryption
        // throws, the field is left as it was.
        try {
            nameInput.setText(DesUtils.decrypt(App.getDataManager().get("login_num", ""), "PLACEHOLDER_DES_KEY_0000"));
        } catch (Exception e) {
        }
        loginButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                // Both inputs are trimmed, so a password made only of spaces counts as empty.
                login(nameInput.getText().toString().trim(), passwordInput.getText().toString().trim());
                break;
            case R.id.tv_regist:
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(new Intent(this, RegistActivity.class), 1);
                break;
            case R.id.tv_forget_pwd:
                startActivity(WebViewActivity.createIntent(this, 3, ServerConfig.apiHost + "/Account/FindPassword"));
                break;
        }
    }

    private void login(final String loginName, String pwd) {
        // The empty checks run before any request is built, so nothing is sent when either input
        // is missing.
        if (TextUtils.isEmpty(loginName)) {
            ToastUtils.showToast("手机号不能为空");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showToast("密码不能为空");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.apilogin");
        params.put("login_name", loginName);
        params.put("login_pwd", pwd);
        new NetworkRequester(this, 6).requestXml(UserInfoBean.class, params, "1", new HttpErrorCallback<UserInfoBean>() {
            @Override
            public void onResponse(UserInfoBean data, String message) {
                try {
                    // Both writes share one try: if the first encryption throws, the token is not
                    // written either, but the time and user info below are still saved.
                    App.getDataManager().put("login_num", DesUtils.encrypt(loginName, "PLACEHOLDER_DES_KEY_0000"));
                    App.getDataManager().put("data", DesUtils.encrypt(data.getToken(), "PLACEHOLDER_DES_KEY_0000"));
                } catch (Exception e) {
                }
                // The login time in milliseconds since the epoch, stored as a string.
                App.getDataManager().put("time", String.valueOf(System.currentTimeMillis()));
                AccountUtils.saveUserInfo(data);
                onLoggedIn();
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                // handleAccountBanned returns true when it has handled the code itself; only when
                // it returns false does the default error display run.
                if (!AccountUtils.handleAccountBanned(LoginActivity.this, errorBean.getRcode())) {
                    super.showHttpError(errorBean);
                }
            }
        });
    }

    private void onLoggedIn() {
        // Non-null only when this screen was started with startActivityForResult; then the caller
        // gets RESULT_OK, otherwise the main screen opens.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            AccountUtils.startMainActivity(this);
        }
        // Finishes in both cases, so the login screen does not stay under the next page.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as the user backing out of registration, keeps this screen open.
        super.onActivityResult(requestCode, resultCode, data);
        // RegistActivity returns RESULT_OK once it has logged the new user in.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onLoggedIn();
        }
    }
}
