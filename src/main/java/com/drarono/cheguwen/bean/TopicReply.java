/*
 * Holds one reply within an answer: the replied-to user's id and name, the reply text, the reply's
 * id and its creation time. The getters return fields exactly as stored, so unset Strings are null
 * and unset ints are 0.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

/**
 * 回答列表
 */

public class TopicReply implements Serializable{
    /**
     * Returns the replied-to user's id, which is 0 until setReply_userid runs.
     */
    public int getReply_userid() {
        return reply_userid;
    }

    public void setReply_userid(int reply_userid) {
        this.reply_userid = reply_userid;
    }
    // 被回复用户ID
    private int reply_userid;
    //被回复用户
    private String reply_user;
    /**
     * Holds the reply body as given. It is not trimmed or length-checked here.
     */
    private String reply_full_content;
   //回复ID
    private int reply_id;
   //创建时间
    private String reply_create_time;

    public String getReply_user() {
        return reply_user;
    }

    public void setReply_user(String reply_user) {
        this.reply_user = reply_user;
    }



    public String getReply_full_content() {
        return reply_full_content;
    }

    public void setReply_full_content(String reply_full_content) {
        this.reply_full_content = reply_full_content;
    }

    public int getReply_id() {
        return reply_id;
    }

    public void setReply_id(int reply_id) {
        this.reply_id = reply_id;
    }

    /**
     * Returns the raw string. No date parsing happens in this class.
     */
    public String getReply_create_time() {
        return reply_create_time;
    }

    public void setReply_create_time(String reply_create_time) {
        this.reply_create_time = reply_create_time;
    }
}
