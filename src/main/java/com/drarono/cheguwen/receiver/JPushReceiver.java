/*
 * Receives JPush SDK broadcasts and branches on the intent action. Registration IDs and custom
 * messages are only logged. An arriving notification first triggers an app-wide
 * "action_notification" broadcast, then is parsed from its extra JSON, filled in and stored
 * through NotificationUtils. An opened notification starts SplashActivity when App.isAppOnTop
 * reports false. Exceptions thrown in any branch are caught and logged.
 */
package com.drarono.cheguwen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.feedss.lib.util.LogUtil;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.bean.NotificationBean;
import com.drarono.cheguwen.ui.welcome.SplashActivity;
import com.drarono.cheguwen.utils.DateUtils;
import com.drarono.cheguwen.utils.JsonUtils;
import com.drarono.cheguwen.utils.NotificationUtils;

/**
 * broadcast receiver for jpush
 * to receive the jpush messageIntent
 */
public class JPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras can return null; any getString or getInt on it then throws, and the outer
        // catch logs it.
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        try {
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
                String registrationId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                LogUtil.info("onReceiver registration id = " + registrationId);

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
                String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
                LogUtil.info("onReceiver extra message = " + msg);

            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
                // 接收到推送下来的通知
                int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                String msgContent = bundle.getString(JPushInterface.EXTRA_ALERT);
                // 发送广播
                String extraMsg = bundle.getString(JPushInterface.EXTRA_EXTRA);
                // The broadcast goes out before saveNotification runs, so listeners get it even if
                // parsing or storing fails later.
                Intent notificationIntent = new Intent("action_notification");
                notificationIntent.putExtra("action_notification_type", 123);
                context.sendBroadcast(notificationIntent);
                LogUtil.info("onReceiver notification id = " + notificationId);
                // Passes the raw extra JSON plus the alert text, which becomes the stored content.
                saveNotification(context, extraMsg, msgContent, notificationId);
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
                String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
                LogUtil.info("onReceiver notification title " + title);
                if (!App.isAppOnTop(context)) {
                    //app未启动就启动首页
                    intent.setClass(context, SplashActivity.class);
                    // The receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        } catch (Exception e) {
            LogUtil.error("Exception", e);
        }
    }

    private void saveNotification(Context context, String extraMsg, String msgContent, int notificationId) {
        // If the JSON or the alert text is missing, nothing is stored.
        if (context == null || extraMsg == null || msgContent == null) {
            LogUtil.warn("context is null or extraJson is null or msgContent is null");
            return;
        }
        try {
            //解析json字符串
            NotificationBean notificationBean = JsonUtils.fromJson(extraMsg, NotificationBean.class);
            // An empty user id is replaced with "all" before storing.
            if (TextUtils.isEmpty(notificationBean.getUserId())) {
                notificationBean.setUserId("all");
            }
            // The inner try means a bad notification time only leaves long_time unset, and the
            // notification is still stored.
            try {
                long time = DateUtils.parseMillis(notificationBean.getNotificationTime());
                notificationBean.setLong_time(String.valueOf(time));
            } catch (RuntimeException e) {
                LogUtil.error("RuntimeException", e);
            }
            //消息内容
            notificationBean.setNotificationContent(msgContent);
            notificationBean.setNotificationId(notificationId);
            notificationBean.setHasRedPointHint(true);
            LogUtil.info("notificationBean = " + notificationBean);
            NotificationUtils.addNotification(notificationBean);

        } catch (Exception e) {
            LogUtil.error("Exception", e);
        }
    }
}
