/*
 * Registers push alias and tags through JPushInterface and keeps the app's notification list in
 * Hawk storage. Alias and tag requests go through messageHandler; when a request times out (code
 * 6002), its callback posts the same request again after 60 seconds, and only if the network is
 * up. The add, clear, delete and remove methods all load the list stored under "notifications",
 * change it by notification id, clear the matching system notification by that id, and write the
 * list back or delete the key once it is empty. getNotifications filters the stored list by user
 * id, and hasUnreadNotification builds on it.
 */
package com.drarono.cheguwen.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.feedss.lib.util.LogUtil;
import com.orhanobut.hawk.Hawk;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.NotificationBean;
import com.drarono.cheguwen.bean.UserInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Notification processing tools
 */

public class NotificationUtils {

    /**
     * Created without a Looper, so it binds to the thread that initializes this class, and that
     * thread must have one. What 1001 carries is an alias String; what 1002 carries is a
     * Set<String> of tags.
     */
    public static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    // aliasCallback is declared further down, but it is read only when a message
                    // is handled, after class initialization has assigned it.
                    JPushInterface.setAlias(App.getAppContext(), (String) msg.obj, aliasCallback);
                    break;

                case 1002:
                    JPushInterface.setTags(App.getAppContext(), (Set<String>) msg.obj, tagCallback);
                    break;

                default:
                    LogUtil.info("Unhandled msg - " + msg.what);
                    break;
            }
        }
    };

    /**
     * Code 0 is success. 6002 re-posts message 1001 with the same alias after 1000 * 60 ms, and
     * this can repeat until some other code comes back. Every other code is only logged.
     */
    private static TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    LogUtil.info("Set alias success");
                    break;
                case 6002:
                    LogUtil.info("Failed to set alias due to timeout. Try again after 60s");
                    if (NetworkUtils.isNetworkAvailable(App.getAppContext())) {
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1001, alias), 1000 * 60);
                    } else {
                        LogUtil.error(App.getAppContext().getString(R.string.network_disconnect));
                    }
                    break;
                default:
                    LogUtil.error("Failed set alias with errorCode = " + code);
            }
        }
    };

    /**
     * Same retry scheme as aliasCallback, but it re-posts message 1002 with the tag set returned
     * in the result.
     */
    private static TagAliasCallback tagCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    LogUtil.info("Set tag success");
                    break;
                case 6002:
                    LogUtil.info("Failed to set alias and tags due to timeout. Try again after 60s.");
                    if (NetworkUtils.isNetworkAvailable(App.getAppContext())) {
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1002, tags), 1000 * 60);
                    } else {
                        LogUtil.error(App.getAppContext().getString(R.string.network_disconnect));
                    }
                    break;
                default:
                    LogUtil.error("Failed set tag with errorCode = " + code);
            }
        }
    };

    /**
     * Appends the item to the end of the stored list, creating the list on first use. It returns
     * Hawk.put's result, or false for a null item.
     */
    public static boolean addNotification(NotificationBean notificationBean) {
        boolean saveSucess = false;
        if (notificationBean == null) {
            LogUtil.error("notificationBeans is null");
        } else {
            /** Obtain current notifcation list **/
            List<NotificationBean> currentNotifications = Hawk.get("notifications");
            if (currentNotifications != null) {
                /** Add new notification to current notification list which is not null **/
                currentNotifications.add(notificationBean);
                saveSucess = Hawk.put("notifications", currentNotifications);
            } else {
                /** Create new notication list **/
                List<NotificationBean> newNotifications = new ArrayList<NotificationBean>();
                newNotifications.add(notificationBean);
                saveSucess = Hawk.put("notifications", newNotifications);
            }
        }
        return saveSucess;
    }

    /**
     * Scans from the end, so only the most recently added entry with a matching id loses its red
     * point. It then writes the list back under the same key.
     */
    public static void clearRedPoint(NotificationBean currNotificationBean) {
        List<NotificationBean> notificationBeans = Hawk.get("notifications");
        if (notificationBeans != null && currNotificationBean != null) {
            int size = notificationBeans.size();
            int currNotificationId = currNotificationBean.getNotificationId();
            // An empty stored list is left untouched.
            if (size > 0) {
                for (int i = size - 1; i >= 0; --i) {
                    if (notificationBeans.get(i).getNotificationId() == currNotificationId) {
                        NotificationBean notificationBean = notificationBeans.get(i);
                        notificationBean.setHasRedPointHint(false);
                        notificationBeans.set(i, notificationBean);
                        JPushInterface.clearNotificationById(App.getAppContext(), currNotificationId);
                        break;
                    }
                }
                if (!notificationBeans.isEmpty()) {
                    Hawk.put("notifications", notificationBeans);
                } else {
                    Hawk.delete("notifications");
                }
            }
        } else {
            LogUtil.error("notificationBeans is null or notificationBean is null");
        }
    }

    /**
     * Removes only the last entry with a matching id; earlier duplicates stay. The key is deleted
     * once the list becomes empty.
     */
    public static void deleteNotification(NotificationBean currNotificationBean) {
        List<NotificationBean> notificationBeans = Hawk.get("notifications");
        if (notificationBeans != null && currNotificationBean != null) {
            int size = notificationBeans.size();
            int currNotificationId = currNotificationBean.getNotificationId();
            if (size > 0) {
                for (int i = size - 1; i >= 0; --i) {
                    if (notificationBeans.get(i).getNotificationId() == currNotificationId) {
                        notificationBeans.remove(i);
                        JPushInterface.clearNotificationById(App.getAppContext(), currNotificationId);
                        break;
                    }
                }
                if (!notificationBeans.isEmpty()) {
                    Hawk.put("notifications", notificationBeans);
                } else {
                    Hawk.delete("notifications");
                }
            }
        } else {
            LogUtil.error("notificationBeans is null or notificationBean is null");
        }
    }

    /**
     * Unlike deleteNotification, this removes every stored entry for each given id. For example,
     * stored ids [5, 7, 5] with [5] to remove become [7].
     */
    public static void removeNotifications(List<NotificationBean> toRemoveNotifications) {
        if (toRemoveNotifications != null && !toRemoveNotifications.isEmpty()) {
            /** Delete notification if read **/
            List<NotificationBean> localNotifications = Hawk.get("notifications");
            if (localNotifications != null && !localNotifications.isEmpty()) {
                for (int i = toRemoveNotifications.size() - 1; i >= 0; --i) {
                    int removeNotificaionId = toRemoveNotifications.get(i).getNotificationId();
                    // Walking backwards keeps unvisited indexes valid after remove(j) shifts later
                    // elements.
                    for (int j = localNotifications.size() - 1; j >= 0; --j) {
                        if (removeNotificaionId == localNotifications.get(j).getNotificationId()) {
                            localNotifications.remove(j);
                            /** Clear related notification bar **/
                            JPushInterface.clearNotificationById(App.getAppContext(), removeNotificaionId);
                        }
                    }
                }
                if (!localNotifications.isEmpty()) {
                    LogUtil.info("localNotifications = " + localNotifications);
                    Hawk.put("notifications", localNotifications);
                } else {
                    LogUtil.info("localNotifications = " + localNotifications);
                    Hawk.delete("notifications");
                }
            }
        }
    }

    /**
     * Returns entries whose user id equals userId or "all". They come newest first, because
     * entries are appended and this loop runs backwards. It returns null rather than an empty
     * list, and null for an empty userId.
     */
    public static List<NotificationBean> getNotifications(String userId) {
        List<NotificationBean> list = null;
        if (TextUtils.isEmpty(userId)) {
            LogUtil.error("param userId is null");
        } else {
            List<NotificationBean> localNotifications = Hawk.get("notifications");
            List<NotificationBean> userNotifications = new ArrayList<NotificationBean>();
            if (localNotifications != null && !localNotifications.isEmpty()) {
                for (int i = localNotifications.size() - 1; i >= 0; --i) {
                    if (localNotifications.get(i).getUserId().equals(userId) || localNotifications.get(i).getUserId().equals("all")) {
                        userNotifications.add(localNotifications.get(i));
                    }
                }
            }
            list = userNotifications.isEmpty() ? null : userNotifications;
        }
        return list;
    }

    public static List<NotificationBean> getNotifications(UserInfoBean mUserInfoBean) {
        if (mUserInfoBean == null || TextUtils.isEmpty(mUserInfoBean.getUser_id())) {
            // Without a user id only broadcast entries match, since "all" both selects them and is
            // their own id.
            return getNotifications("all");
        } else {
            return getNotifications(mUserInfoBean.getUser_id());
        }
    }

    /**
     * First clears the system notifications for entries matching userId, including "all" ones. It
     * then reports true on the first entry for mUserInfoBean that still has a red point hint.
     */
    public static boolean hasUnreadNotification(UserInfoBean mUserInfoBean, String userId) {
        List<NotificationBean> privateNotifications = getNotifications(mUserInfoBean);
        List<NotificationBean> animNotifications = getNotifications(userId);
        if (animNotifications != null && !animNotifications.isEmpty()) {
            for (NotificationBean notificationBean : animNotifications) {
                JPushInterface.clearNotificationById(App.getAppContext(), notificationBean.getNotificationId());
            }
        }
        if (privateNotifications != null && !privateNotifications.isEmpty()) {
            for (NotificationBean notificationBean : privateNotifications) {
                if (notificationBean.isHasRedPointHint()) {
                    return true;
                }
            }
        }
        return false;
    }

}
