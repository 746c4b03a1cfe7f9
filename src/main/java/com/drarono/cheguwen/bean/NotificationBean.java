/*
 * Models a single notification with ids, type, source, content, a text timestamp and a lazily
 * computed millisecond timestamp, plus a red-point flag the caller toggles. user_id is reachable
 * through two getter and setter pairs: getUserId returns it raw, while getUser_id passes it
 * through StringUtils.orEmpty.
 */
package com.drarono.cheguwen.bean;

import com.feedss.lib.util.LogUtil;
import com.drarono.cheguwen.utils.DateUtils;
import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class NotificationBean implements Serializable {
    int notificationId;
    boolean hasRedPointHint;
    String user_id;
    String order_id;
    String date_time;
    String long_time;
    String notificationContent;
    /**
     * msg_type, clues_id, topic_id and answer_id start at -1 (as text or int), source at "0" and
     * source_type at 1; msg_type, source_type and answer_id have no setter in this class.
     */
    String msg_type = "-1";
    String source = "0";
    int drarono_user_id;
    int clues_id = -1;
    String topic_id = "-1";
    int source_type = 1;
    int answer_id = -1;

    public String getNotificationContent() {
        return StringUtils.orEmpty(notificationContent);
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    public String getNotificationTime() {
        return StringUtils.orEmpty(date_time);
    }

    public boolean isHasRedPointHint() {
        return hasRedPointHint;
    }

    public void setHasRedPointHint(boolean hasRedPointHint) {
        this.hasRedPointHint = hasRedPointHint;
    }

    /**
     * Returns msg_type as stored, without StringUtils.orEmpty.
     */
    public String getNotificationType() {
        return msg_type;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getOrderId() {
        return StringUtils.orEmpty(order_id);
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * On first call, parses date_time through DateUtils.parseMillis and caches the result as a
     * decimal string. If parsing throws a RuntimeException, the error is logged and null is
     * returned; because the field stays null, the next call tries again. A value stored through
     * setLong_time is returned without any parsing.
     */
    public String getLong_time() {
        if (long_time == null) {
            try {
                long_time = String.valueOf(DateUtils.parseMillis(getNotificationTime()));
            } catch (RuntimeException e) {
                LogUtil.error("RuntimeException", e);
            }
        }
        return long_time;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLong_time(String long_time) {
        this.long_time = long_time;
    }


    public String getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(String topic_id) {
        this.topic_id = topic_id;
    }

    public int getDrarono_user_id() {
        return drarono_user_id;
    }

    public void setDrarono_user_id(int drarono_user_id) {
        this.drarono_user_id = drarono_user_id;
    }

    public int getClues_id() {
        return clues_id;
    }

    public void setClues_id(int clues_id) {
        this.clues_id = clues_id;
    }

    public String getUser_id() {
        return StringUtils.orEmpty(user_id);
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getSource_type() {
        return source_type;
    }

    public int getAnswer_id() {
        return answer_id;
    }


}
