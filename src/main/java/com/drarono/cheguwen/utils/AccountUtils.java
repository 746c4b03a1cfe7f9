/*
 * Manages the signed-in account's lifecycle. saveUserInfo marks the user logged in, stores the
 * user in UserManager, posts the push alias and tags to NotificationUtils' handler and fetches a
 * new access token. refreshUserInfo merges partial updates into the stored user. clearUserData
 * reverses login state but keeps three Hawk entries. handleAccountBanned and redirectToLogin send
 * a banned user back to the login screen. Message codes 1001 and 1002 are shared: on save they
 * carry the user's alias and tags, and on clear they carry an empty string and an empty set.
 */
package com.drarono.cheguwen.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.bean.RecommendTemBean;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.bean.UserInfoRefreshBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.http.HttpRequest;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AccountUtils {

    /**
     * Returns true only for error code -300, so callers can stop their own error handling. For
     * that code it shows a dialog whose close button clears user data and redirects to login. The
     * dialog is only shown here, so this returns before the user taps anything.
     */
    public static boolean handleAccountBanned(final Context context, int errorCode) {
         if (errorCode == -300) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("该账号已被禁用！")
                    .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearUserData();
                            // Skipping the redirect on LoginActivity avoids finishing and
                            // restarting the screen the user is already on.
                            if (!(context instanceof LoginActivity)) {
                                redirectToLogin(context);
                            }
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }
        return errorCode == -300;
    }

    public static void redirectToLogin(Context context) {
        // Every tracked activity is finished first, so the login screen starts without the old
        // stack beneath it.
        App.getInstance().finishAll();
        Intent intent = LoginActivity.createIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void logout() {
        App.getInstance().finishAll();
    }


    public static void saveUserInfo(UserInfoBean data) {
        // UserInfo must be stored before the two push messages below, because they read the alias
        // and tags back from UserManager.
        UserManager.getInstance().setLoggedIn(true);
        UserManager.getInstance().setUserInfo(data);
        UserManager.getInstance().setUserType(data.getIs_signed());
        // The address is the province, city and area names joined with no separator.
        UserManager.getInstance().setAddress(RegionDao.getAreaName(data.getProvince_id())+RegionDao.getAreaName(data.getCity_id())+RegionDao.getAreaName(data.getArea_id()));
        UserManager.getInstance().setUserId(data.getUser_id());
        NotificationUtils.messageHandler.sendMessage(NotificationUtils.messageHandler.obtainMessage(
                1001, UserManager.getInstance().getUserInfo().getPush_alias()));
        NotificationUtils.messageHandler.sendMessage(NotificationUtils.messageHandler.obtainMessage(
                1002, UserManager.getInstance().getUserInfo().getPush_tags()));

        // The token is blanked before fetching a new one. Both callbacks are empty, so nothing
        // here reacts to success or failure.
        AppConfig.accessToken = "";
        HttpRequest.fetchAccessToken(new HttpErrorCallback() {
            @Override
            public void onResponse(Object response, String sign) {
            }

            @Override
            public void showHttpError(HttpErrorBean httpError) {
            }
        });
    }

    /**
     * Resets UserManager, the cached "data" and "time" entries and launchTime. It also sends an
     * empty alias and an empty tag set, then wipes Hawk except for notifications, city and forum
     * city.
     */
    public static void clearUserData() {
        UserManager.getInstance().clear();
        App.getDataManager().put("data", "");
        App.getDataManager().put("time", "");

        AppConfig.launchTime = 0;

        NotificationUtils.messageHandler.sendMessage(NotificationUtils.messageHandler.obtainMessage(
                1001, ""));
        NotificationUtils.messageHandler.sendMessage(NotificationUtils.messageHandler.obtainMessage(
                1002, new HashSet<String>()));

        // 清空缓存前保留通知、城市和论坛城市，清空后再写回
        ArrayList<String> noticesCache = Hawk.get("notifications");
        City userCity = Hawk.get("city");
        DBLocation  userBBSCity= Hawk.get("user_bbs_city");
        // deleteAll removes every key, which is why the three values were read just before and are
        // written back right after.
        Hawk.deleteAll();
        Hawk.put("city", userCity);
        Hawk.put("notifications", noticesCache);
        Hawk.put("user_bbs_city", userBBSCity);
        AppConfig.scheduleEnabled = true;
    }

    /**
     * The stored UserInfoBean is updated in place and saved again, so a user must already be
     * stored. The address is rebuilt from the refresh bean's ids, not from the old ones.
     */
    public static void refreshUserInfo(UserInfoRefreshBean userInfoBean) {
        UserInfoBean data=UserManager.getInstance().getUserInfo();
        data.setUserInfo(userInfoBean);
        UserManager.getInstance().setUserInfo(data);
        UserManager.getInstance().setAddress(RegionDao.getAreaName(userInfoBean.getProvince_id())+RegionDao.getAreaName(userInfoBean.getCity_id())+RegionDao.getAreaName(userInfoBean.getArea_id()));

    }

    /**
     * Sends the current user id with the request. On success the decoded RecommendTemBean replaces
     * UserManager's stored one; errors are ignored.
     */
    public static  void fetchServerConfig(Context context){
        Map<String, String> params = new HashMap<>();
        params.put("service","bitauto.serverconfig");
        params.put("user_id",UserManager.getInstance().getUserId());
        NetworkRequester requester=new NetworkRequester(context);
        requester.requestXml(RecommendTemBean.class, params, "2", new HttpErrorCallback<RecommendTemBean>() {
            @Override
            public void onResponse(RecommendTemBean response, String sign) {
                UserManager.getInstance().setRecommendTem(response);
            }

            @Override
            public void showHttpError(HttpErrorBean httpError) {

            }
        });

    }

    public static void startMainActivity(Context context) {

        Intent intent = NewMainActivity.createIntent(context);
        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity in the task and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void sendNotificationBroadcast(Context context, UserInfoBean userInfoBean, String next) {

        Intent intentShopMessage;
        // Both branches broadcast "action_notification"; only the type extra differs: 123 when
        // there are unread notifications, 124 when there are none.
        if (!NotificationUtils.hasUnreadNotification(userInfoBean,next)){
             intentShopMessage = new Intent("action_notification");
            intentShopMessage.putExtra("action_notification_type", 124);
        }else {
             intentShopMessage = new Intent("action_notification");
            intentShopMessage.putExtra("action_notification_type", 123);
        }
        context.sendBroadcast(intentShopMessage);
    }
}
