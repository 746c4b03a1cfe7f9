/*
 * Holds one answer to a question, with the poster's id, name and avatar, the text fields, the
 * city, an image and a nested list of TopicReply objects. The getters return fields exactly as
 * stored, with no StringUtils wrapping, so unset Strings and lists come back null. The fields are
 * declared after the accessors, which Java permits.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 问答列表-》问答问题-》回答列表
 */

public class TopicAnswer implements Serializable {
    //问题ID
    private int ask_id;

    /**
     * This is a plain string. Nothing here parses or validates it as a date.
     */
    private String answer_create_time;
    //回答ID
    private int answer_id;

    public int getAsk_id() {
        return ask_id;
    }
    /**
     * Stores the id as given. Nothing ties it to any TopicList.ask_id value.
     */
    public void setAsk_id(int ask_id) {
        this.ask_id = ask_id;
    }

    public String getAnswer_create_time() {
        return answer_create_time;
    }

    public void setAnswer_create_time(String answer_create_time) {
        this.answer_create_time = answer_create_time;
    }

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }

    public int getDrarono_user_id() {
        return drarono_user_id;
    }

    public void setDrarono_user_id(int drarono_user_id) {
        this.drarono_user_id = drarono_user_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getFull_content() {
        return full_content;
    }

    public void setFull_content(String full_content) {
        this.full_content = full_content;
    }

    /**
     * Returns the raw int flag, which is 0 until setBest_ask is called.
     */
    public int getBest_ask() {
        return best_ask;
    }

    public void setBest_ask(int best_ask) {
        this.best_ask = best_ask;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public int getAnswer_city_id() {
        return answer_city_id;
    }

    public void setAnswer_city_id(int answer_city_id) {
        this.answer_city_id = answer_city_id;
    }

    public String getAnswer_city_name() {
        return answer_city_name;
    }

    public void setAnswer_city_name(String answer_city_name) {
        this.answer_city_name = answer_city_name;
    }

    /**
     * Returns one String, not a list, so any splitting of several images is left to callers.
     */
    public String getAnswer_img() {
        return answer_img;
    }

    public void setAnswer_img(String answer_img) {
        this.answer_img = answer_img;
    }

    /**
     * Returns the stored list reference itself, or null if never set. Changes a caller makes to
     * the returned list change this answer's list too.
     */
    public List<TopicReply> getReply_list() {
        return reply_list;
    }

    /**
     * Keeps the caller's list reference without copying it. Serializing the answer later writes
     * this list, which works only if the list object is serializable.
     */
    public void setReply_list(List<TopicReply> reply_list) {
        this.reply_list = reply_list;
    }

    //意车用户ID
    private int drarono_user_id;

    private String title;
    //问题简介
    private String summary;
    //问题正文
    private String full_content;
    // 最佳回答
    private int best_ask;

    private String user_name;

    private String user_avatar;
    //回答城市ID
    private int answer_city_id;
    //回答城市名称
    private String answer_city_name;
    private String answer_img;

    /**
     * Each element is a TopicReply, which implements Serializable, so replies are written along
     * with the answer when it is serialized.
     */
    private List<TopicReply> reply_list;

    
}
