/*
 * Holds one entry of a question-and-answer listing: ids, title and summary, author details, city
 * and place names, image fields, several int flags and a nested list of TopicAnswer. TopicAnswer
 * in turn nests TopicReply, so one entry can carry a three-level tree. All accessors are plain.
 * Getters return fields as stored, with no null substitution, and setters keep references without
 * copying. Several pairs of similar fields are stored separately and never synchronized.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 问答列表
 */

public class TopicList implements Serializable{
    /**
     * Stores the question id as given. Nothing checks it against the ask_id of each TopicAnswer in
     * answer_list.
     */
    private int ask_id;

    public int getAsk_id() {
        return ask_id;
    }

    public void setAsk_id(int ask_id) {
        this.ask_id = ask_id;
    }

    /**
     * 城市名称
     */
    private String city_name;
    /**
     * 陶车来源名称
     */
    private String source_name;
    /**
     * 回答个数
     */
    private int answer_count;

    /**
     * 是否包含全车图
     */
    private int has_image;
    /**
     * 意车用户ID
     */
    private int drarono_user_id;
    /**
     * 圈子扩展内容
     */
    private String extension_content;
    /**
     * 拓展图片地址
     */
    private String extension_img;
    /**
     * 圈子是否关注
     */
    private int topic_is_attention;
    /**
     * 圈子是否有图片
     */
    private int topic_is_img;
    /**
     * 圈子来源类型
     */
    private int source_type;
    /**
     * 帖子发布时间
     */
    private String create_time;
    /**
     * This field is separate from create_time and has its own getter and setter. Writing one
     * leaves the other unchanged.
     */
    private String created_time;
    /**
     * Stored as text, so nothing here converts it to a number or a date.
     */
    private String timestamp;
    /**
     * topic_id, ask_id, user_id and drarono_user_id are independent fields; none is derived from or
     * kept in step with another.
     */
    private int topic_id;
    private int user_id;
    /**
     * 问题标题
     */
    private String title;
    /**
     * 问题摘要
     */
    private String summary;
    /**
     * Stored as an int, with no limit on its range.
     */
    private int topic_is_tracking;
    /**
     * Stored separately from city_name and place_name. Changing the id never updates either name.
     */
    private int city_id;
    /**
     * 回答城市名称
     */
    private String place_name;

    /**
     * Returns the raw field, which is null if setForum_name was never called.
     */
    public String getForum_name() {
        return forum_name;
    }

    public void setForum_name(String forum_name) {
        this.forum_name = forum_name;
    }

    private String forum_name;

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

    /**
     * Returns a single String, not a List. Splitting it into separate image addresses is left to
     * callers.
     */
    public String getImage_list() {
        return image_list;
    }

    public void setImage_list(String image_list) {
        this.image_list = image_list;
    }

    private String user_name;
    /**
     * 圈主头贴
     */
    private String user_avatar;
    /**
     * 车款车图集合
     */
    private String image_list;
    /**
     * 是否关注问题
     */
    private int ask_is_followme;

    /**
     * Returns the stored int as it is, with 0 as the value before any set.
     */
    public int getAsk_is_followme() {
        return ask_is_followme;
    }

    public void setAsk_is_followme(int ask_is_followme) {
        this.ask_is_followme = ask_is_followme;
    }

    public String getMake_name() {
        return make_name;
    }

    public void setMake_name(String make_name) {
        this.make_name = make_name;
    }

    /**
     * 品牌名称
     */
    private String make_name;
    /**
     * 问答回复
     */

    private List<TopicAnswer> answer_list;

    /**
     * Returns the stored list reference, or null if none was set. Edits made through it alter this
     * entry's answers.
     */
    public List<TopicAnswer> getAnswer_list() {
        return answer_list;
    }

    /**
     * Keeps the given list without a copy, so later changes by the caller show up here.
     */
    public void setAnswer_list(List<TopicAnswer> answer_list) {
        this.answer_list = answer_list;
    }


    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getSource_name() {
        return source_name;
    }

    public void setSource_name(String source_name) {
        this.source_name = source_name;
    }

    /**
     * This count is stored on its own. It is not computed from answer_list and may differ from
     * that list's size.
     */
    public int getAnswer_count() {
        return answer_count;
    }

    public void setAnswer_count(int answer_count) {
        this.answer_count = answer_count;
    }

    /**
     * Kept apart from topic_is_img. The two flags are set and read independently.
     */
    public int getHas_image() {
        return has_image;
    }

    public void setHas_image(int has_image) {
        this.has_image = has_image;
    }

    public int getDrarono_user_id() {
        return drarono_user_id;
    }

    public void setDrarono_user_id(int drarono_user_id) {
        this.drarono_user_id = drarono_user_id;
    }

    public String getExtension_content() {
        return extension_content;
    }

    public void setExtension_content(String extension_content) {
        this.extension_content = extension_content;
    }

    public String getExtension_img() {
        return extension_img;
    }

    public void setExtension_img(String extension_img) {
        this.extension_img = extension_img;
    }

    public int getTopic_is_attention() {
        return topic_is_attention;
    }

    public void setTopic_is_attention(int topic_is_attention) {
        this.topic_is_attention = topic_is_attention;
    }

    public int getTopic_is_img() {
        return topic_is_img;
    }

    public void setTopic_is_img(int topic_is_img) {
        this.topic_is_img = topic_is_img;
    }

    public int getSource_type() {
        return source_type;
    }

    public void setSource_type(int source_type) {
        this.source_type = source_type;
    }

    /**
     * Returns the raw String. Nothing here orders or compares entries by it.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public int getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(int topic_id) {
        this.topic_id = topic_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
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

    public int getTopic_is_tracking() {
        return topic_is_tracking;
    }

    public void setTopic_is_tracking(int topic_is_tracking) {
        this.topic_is_tracking = topic_is_tracking;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getPlace_name() {
        return place_name;
    }

    public void setPlace_name(String place_name) {
        this.place_name = place_name;
    }


    /**
     * Reads create_time only. created_time has its own getter, getCreated_time.
     */
    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
