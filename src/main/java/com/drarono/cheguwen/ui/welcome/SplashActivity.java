/*
 * Splash screen that, on its first resume, checks the network, fetches the server config and then
 * routes to the guide, login or main screen. With no network a dialog offers the Wi-Fi settings or
 * continuing anyway, and continuing sets skipNetwork so a saved login falls back to offline
 * handling. The config fetch runs decideNextPage whether it succeeds or fails, and a success
 * updates ServerConfig only in production. Every route goes through navigateAfterDelay, which
 * keeps the splash visible for at least 2 seconds from the last onResume.
 */
package com.drarono.cheguwen.ui.welcome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.ServerBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.AppConfigManager;
import com.drarono.cheguwen.utils.DateUtils;
import com.drarono.cheguwen.utils.DesUtils;
import com.drarono.cheguwen.utils.NetworkUtils;
import com.drarono.cheguwen.utils.ToastUtils;
import com.drarono.cheguwen.utils.http.HttpRequest;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends SimpleBaseActivity {

    private Handler handler = new Handler();

    /**
     * Reset on every onResume; the base for the 2-second minimum in navigateAfterDelay.
     */
    long startTime;
    boolean skipNetwork=false;
    /**
     * Set once the config fetch starts, so later resumes don't repeat the flow. Choosing settings
     * leaves it false, so coming back runs the network check again.
     */
    boolean started=false;

    @Override
    public int getLayoutId() {
        return R.layout.acitivity_welcome;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        JPushInterface.onResume(this);
        if (started) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.network_check))
                    .setPositiveButton(getString(R.string.go_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    skipNetwork=true;
                    fetchServerConfig();
                }
            }).setCancelable(false).create().show();
        } else {
            fetchServerConfig();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    private void decideNextPage() {
        String time = App.getDataManager().get("time", "");
        // A saved time 30 or more days old clears the user data before routing; no saved time
        // skips the check.
        if (!TextUtils.isEmpty(time) && DateUtils.daysSince(time) >= 30.0) {
            AccountUtils.clearUserData();
        }
        // The first-launch flag is cleared as the guide opens, so the guide shows only once.
        if (AppConfigManager.getInstance(App.getAppContext()).isFirstLaunch()) {
            startActivity(FirstLaunchActivity.newIntent(SplashActivity.this));
            AppConfigManager.getInstance(SplashActivity.this).setFirstLaunch(false);
            SplashActivity.this.finish();
        } else {
            // With no login and no stored token the user goes to login; otherwise autoLogin runs,
            // which repeats this check before going on.
            if (!UserManager.getInstance().isLoggedIn() && TextUtils.isEmpty(App.getDataManager().get("data", ""))) {
                navigateAfterDelay(false);
            } else {
                autoLogin();
            }
        }
    }

    /**
     * 在无网络时
     */
    private void handleOffline() {
        ToastUtils.showToast(getString(R.string.network_disconnect));
        // Marks the user as logged out before sending them to login.
        UserManager.getInstance().setLoggedIn(false);
        navigateAfterDelay(false);
    }

    /**
     * On success it saves the user info, starts the config fetch, stores the new token encrypted
     * under "data" and opens the main screen. If encrypting throws, the old stored value is kept
     * and navigation still goes ahead.
     */
    private void loginWithToken(final String savedToken) {
        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.apilogin");
        params.put("token", savedToken);
        new NetworkRequester(this).requestXml(UserInfoBean.class, params, "1", new HttpErrorCallback<UserInfoBean>() {
            @Override
            public void onResponse(UserInfoBean bean, String message) {
                AppConfig.scheduleEnabled = true;
                AccountUtils.saveUserInfo(bean);
                // 获取配置信息
                AccountUtils.fetchServerConfig(SplashActivity.this);
                String token = bean.getToken();
                try {
                    App.getDataManager().put("data",
                            DesUtils.encrypt(token, "PLACEHOLDER_DES_KEY_0000"));
                } catch (Exception e) {
                }
                navigateAfterDelay(true);
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                // When handleAccountBanned returns true, nothing here navigates; otherwise user
                // data is cleared and login opens.
                if (!AccountUtils.handleAccountBanned(SplashActivity.this, errorBean.getRcode())) {
                    AccountUtils.clearUserData();
                    navigateAfterDelay(false);
                }
            }
        });
    }

    //延迟2秒跳转
    private void navigateAfterDelay(final boolean toMain) {
        long currentTime = System.currentTimeMillis();
        //当前时间减去开始的时间
        long delayOffset = currentTime - startTime;   //获得网络加载时间
        //如果网络加载已经超过2秒，那么就直接跳转过去
        if (delayOffset >= 2000) {
            delayOffset = 0;
        } else {// 如果网络没有超过两秒，那么就延迟好了在跳转啊
            // The remaining wait is 2000 ms minus the time since startTime, floored at zero; 700
            // ms elapsed gives a 1300 ms wait, and 2500 ms elapsed gives none.
            delayOffset = 2000 - delayOffset;
        }
        //等固定的延时时间，跳转到应用的面板
        handler.postDelayed(new Runnable() {
            public void run() {
                if (toMain) {
                    startActivity(NewMainActivity.createIntent(SplashActivity.this));
                } else {
                    startActivity(LoginActivity.createIntent(SplashActivity.this));
                }
                finish();
            }
        }, delayOffset);
    }

    private void fetchServerConfig() {
        started = true;
        HttpRequest.fetchServerConfig(new HttpErrorCallback<ServerBean>() {

            @Override
            public void onResponse(ServerBean object, String message) {
                // Outside production the configured hosts stay as they are; tokenUrl joins the
                // auth server with "//OAuth/Token" exactly as written.
                if (ServerConfig.isProduction) {
                    ServerConfig.apiHost = object.getApi_server();
                    ServerConfig.authInterfaceUrl = object.getApi_server() + "/api/authinterface";
                    ServerConfig.tokenUrl = object.getAuth_server() + "//OAuth/Token";
                }
                decideNextPage();
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                decideNextPage();
            }

        });
    }


    private void autoLogin() {
        if (!UserManager.getInstance().isLoggedIn() && TextUtils.isEmpty(App.getDataManager().get("data", ""))) {
            navigateAfterDelay(false);
        } else {
            // Continuing offline skips both decryption and login.
            if (skipNetwork) {
                handleOffline();
                return;
            }
            String token = "";
            try {
                // A stored value that fails to decrypt sends the user to login instead of trying
                // the token.
                token = DesUtils.decrypt(App.getDataManager().get("data", ""),
                        "PLACEHOLDER_DES_KEY_0000");
            } catch (Exception e) {
                navigateAfterDelay(false);
                return;
            }
            loginWithToken(token);
        }
    }
}
