/*
 * Holds one customer lead with contact details, car preferences, price, remarks, status and a list
 * of Schedules. Most String getters wrap their field with StringUtils.orEmpty. The getters for
 * clues_model_id, clues_model_name, clues_user_header and intention_level_name, and
 * getClues_username, return the raw field instead. Singular and plural or id and name fields are
 * stored independently, and no setter keeps any pair in step.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * @desc 客户管理列表
 */

public class UsedCarClientBean implements Serializable {
    /**
     * This field and clues_make_id are separate fields with separate accessors. Nothing here
     * derives one from the other.
     */
    private String clues_make_ids;
    private String clues_model_ids;
    //客户状态
    private int clues_status;

    /**
     * Kept apart from clues_age, so setting the id does not change the age text.
     */
    private String clues_age_id;
    /**
     * Kept apart from clues_mileage_name, with no syncing between the two.
     */
    private String clues_mileage_id;

    /**
     * Two accessor pairs reach this one field, getClues_userName/setClues_userName and
     * getClues_username/setClues_username. Only getClues_userName wraps the value with
     * StringUtils.orEmpty.
     */
    private String clues_username;
    private String clues_phone;
    private String clues_city_name;
    private int clues_city_id;
    private String clues_model_names;
    /**
     * Separate from clues_model_ids and clues_model_names, and its getter returns the raw value
     * with no orEmpty wrapping.
     */
    private String clues_model_id;
    private String clues_model_name;
    /**
     * Independent of car_price. Writing either one leaves the other unchanged.
     */
    private String car_price_name;
    private String car_price;
    private String clues_user_header;

    public String getCar_price_name() {
        return StringUtils.orEmpty(car_price_name);
    }

    public String getCar_price() {
        return StringUtils.orEmpty(car_price);
    }

    public void setCar_price(String car_price) {
        this.car_price = car_price;
    }

    public void setCar_price_name(String car_price_name) {
        this.car_price_name = car_price_name;
    }

    /**
     * Returns the raw int id, which is 0 until setClues_id is called.
     */
    public int getClues_id() {
        return clues_id;
    }

    public void setClues_id(int clues_id) {
        this.clues_id = clues_id;
    }

    private int clues_id;

    public void setClues_price_scope(String clues_price_scope) {
        this.clues_price_scope = clues_price_scope;
    }

    private String clues_price_scope;

    /**
     * Wrapped with StringUtils.orEmpty. The scope text is not parsed into numbers here.
     */
    public String getClues_price_scope() {
        return StringUtils.orEmpty(clues_price_scope);
    }

    /**
     * Reads the same clues_username field as getClues_username but goes through
     * StringUtils.orEmpty, so the two getters can return different results for the same object.
     */
    public String getClues_userName() {
        return StringUtils.orEmpty(clues_username);
    }
    /**
     * This writes the same field that setClues_username writes, so whichever of the two runs last
     * wins.
     */
    public void setClues_userName(String clues_username) {
        this.clues_username = clues_username;
    }

    public String getClues_phone() {
        return StringUtils.orEmpty(clues_phone);
    }

    public void setClues_phone(String clues_phone) {
        this.clues_phone = clues_phone;
    }

    public String getClues_city_name() {
        return StringUtils.orEmpty(clues_city_name);
    }

    public void setClues_city_name(String clues_city_name) {
        this.clues_city_name = clues_city_name;
    }

    public int getClues_city_id() {
        return clues_city_id;
    }

    public void setClues_city_id(int clues_city_id) {
        this.clues_city_id = clues_city_id;
    }

    public String getClues_model_names() {
        return StringUtils.orEmpty(clues_model_names);
    }

    public void setClues_model_names(String clues_model_names) {
        this.clues_model_names = clues_model_names;
    }


    public String getClues_model_ids() {
        return StringUtils.orEmpty(clues_model_ids);
    }

    public void setClues_model_ids(String clues_model_ids) {
        this.clues_model_ids = clues_model_ids;
    }

    public String getClues_make_ids() {
        return StringUtils.orEmpty(clues_make_ids);
    }

    public void setClues_make_ids(String clues_make_ids) {
        this.clues_make_ids = clues_make_ids;
    }


    /**
     * Reads clues_age through orEmpty. This field is not kept in step with clues_age_id.
     */
    public String getClues_age() {
        return StringUtils.orEmpty(clues_age);
    }

    public void setClues_age(String clues_age) {
        this.clues_age = clues_age;
    }

    private String clues_age;

    public String getClues_mileage_name() {
        return StringUtils.orEmpty(clues_mileage_name);
    }

    public void setClues_mileage_name(String clues_mileage_name) {
        this.clues_mileage_name = clues_mileage_name;
    }

    public String getClues_color_name() {
        return StringUtils.orEmpty(clues_color_name);
    }

    public void setClues_color_name(String clues_color_name) {
        this.clues_color_name = clues_color_name;
    }

    public String getClues_content() {
        return StringUtils.orEmpty(clues_content);
    }

    public void setClues_content(String clues_content) {
        this.clues_content = clues_content;
    }

    /**
     * clues_mark and clues_remark are different fields, each with its own getter and setter.
     */
    public String getClues_mark() {
        return StringUtils.orEmpty(clues_mark);
    }

    public void setClues_mark(String clues_mark) {
        this.clues_mark = clues_mark;
    }


    private String clues_color_name;
    private String clues_content;
    private String clues_mark;
    private String clues_mileage_name;
    private String clues_remark;
    private String create_time;

    public String getCreate_time() {
        return StringUtils.orEmpty(create_time);
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getClues_remark() {
        return StringUtils.orEmpty(clues_remark);
    }

    public void setClues_remark(String clues_remark) {
        this.clues_remark = clues_remark;
    }

    /**
     * Returns clues_username without orEmpty wrapping, unlike getClues_userName, which reads the
     * same field.
     */
    public String getClues_username() {
        return clues_username;
    }

    public void setClues_username(String clues_username) {
        this.clues_username = clues_username;
    }

    public String getClues_make_name() {
        return StringUtils.orEmpty(clues_make_name);
    }

    public void setClues_make_name(String clues_make_name) {
        this.clues_make_name = clues_make_name;
    }

    public String getClues_make_id() {
        return StringUtils.orEmpty(clues_make_id);
    }

    public void setClues_make_id(String clues_make_id) {
        this.clues_make_id = clues_make_id;
    }


    private String clues_make_name;
    private String clues_make_id;

    /**
     * Returns the raw field, so an unset model id comes back null here, while the plural
     * getClues_model_ids is wrapped.
     */
    public String getClues_model_id() {
        return clues_model_id;
    }

    public void setClues_model_id(String clues_model_id) {
        this.clues_model_id = clues_model_id;
    }

    public String getClues_model_name() {
        return clues_model_name;
    }

    public void setClues_model_name(String clues_model_name) {
        this.clues_model_name = clues_model_name;
    }

    /**
     * Returns the raw field with no StringUtils wrapping.
     */
    public String getClues_user_header() {
        return clues_user_header;
    }

    public void setClues_user_header(String clues_user_header) {
        this.clues_user_header = clues_user_header;
    }

    public String getClues_age_id() {
        return StringUtils.orEmpty(clues_age_id);
    }

    public void setClues_age_id(String clues_age_id) {
        this.clues_age_id = clues_age_id;
    }

    public String getClues_mileage_id() {
        return StringUtils.orEmpty(clues_mileage_id);
    }

    public void setClues_mileage_id(String clues_mileage_id) {
        this.clues_mileage_id = clues_mileage_id;
    }

    /**
     * Returns the stored int unchanged, and any value set is accepted.
     */
    public int getClues_status() {
        return clues_status;
    }

    public void setClues_status(int clues_status) {
        this.clues_status = clues_status;
    }

    public String getIntention_level_name() {
        return intention_level_name;
    }

    public void setIntention_level_name(String intention_level_name) {
        this.intention_level_name = intention_level_name;
    }

    /**
     * Returns the stored list reference or null. Changes made through it affect this bean.
     */
    public List<Schedules> getClues_schedules() {
        return clues_schedules;
    }

    /**
     * Keeps the caller's list without a copy.
     */
    public void setClues_schedules(List<Schedules> clues_schedules) {
        this.clues_schedules = clues_schedules;
    }

    /**
     * This field has package access, unlike the private fields around it, so same-package code can
     * read or write it without the accessors.
     */
    String intention_level_name;
    private List<Schedules> clues_schedules;


}
