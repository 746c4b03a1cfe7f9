/*
 * Holds the fields of one car in a for-sale listing. Each String getter passes its field through
 * StringUtils.orEmpty, except getCommission, which uses StringUtils.orZero. The int getters return
 * the raw field, which is 0 until a setter runs. Setters store their argument as given, with no
 * checks. No serialVersionUID is declared, so Java derives one from the class's shape, and adding,
 * removing or retyping a field changes it.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

/**
 * @desc 陶车在售车列表
 */
public class TaocheSellingBean implements Serializable {
    /**
     * The fields have package access, so other classes in this package can read them directly and
     * get the raw value without the orEmpty or orZero wrapping that the getters apply.
     */
    String taoche_car_full_name;
    String taoche_car_photo;
    /**
     * The price is kept as text. Nothing in this class parses it or checks that it is numeric.
     */
    String taoche_car_price;
    /**
     * Any int is accepted, and the value stays 0 until setTaoche_car_seller_phone_type is called.
     */
    int taoche_car_seller_phone_type;
    String taoche_color_name;
    String taoche_driving_mileage;
    /**
     * This field is separate from taoche_car_year and taoche_car_age. Setting one of them never
     * updates the others.
     */
    String taoche_buy_car_year;
    String taoche_car_age;
    String taoche_car_seller_name;
    /**
     * This is the only String field that is read through StringUtils.orZero rather than
     * StringUtils.orEmpty.
     */
    String commission;
    String taoche_car_seller_phone_name;
    /**
     * The flag is an int, not a boolean, so any value can be stored. It is 0 if never set.
     */
    int taoche_is_checked;
    String taoche_car_ucar_info_url;
    String taoche_car_year;
    String taoche_ucar_id;
    String city_name;
    /**
     * 城市ID
     */
    int city_id;
    /**
     * 车款ID
     */
    int car_stlye_id;

    /**
     * Returns StringUtils.orEmpty(city_name) instead of the bare field. This is the same pattern
     * every String getter in this class uses except getCommission.
     */
    public String getCity_name() {
        return StringUtils.orEmpty(city_name);
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    /**
     * Returns the stored int unchanged, and it is 0 if setCar_stlye_id was never called.
     */
    public int getCar_stlye_id() {
        return car_stlye_id;
    }

    public void setCar_stlye_id(int car_stlye_id) {
        this.car_stlye_id = car_stlye_id;
    }

    public String getTaoche_car_price() {
        return StringUtils.orEmpty(taoche_car_price);
    }

    public void setTaoche_car_price(String taoche_car_price) {
        this.taoche_car_price = taoche_car_price;
    }

    public String getTaoche_car_photo() {
        return StringUtils.orEmpty(taoche_car_photo);
    }

    public void setTaoche_car_photo(String taoche_car_photo) {
        this.taoche_car_photo = taoche_car_photo;
    }

    public String getTaoche_ucar_id() {
        return StringUtils.orEmpty(taoche_ucar_id);
    }

    public void setTaoche_ucar_id(String taoche_ucar_id) {
        this.taoche_ucar_id = taoche_ucar_id;
    }

    public String getTaoche_color_name() {
        return StringUtils.orEmpty(taoche_color_name);
    }

    public void setTaoche_color_name(String taoche_color_name) {
        this.taoche_color_name = taoche_color_name;
    }

    public String getTaoche_driving_mileage() {
        return StringUtils.orEmpty(taoche_driving_mileage);
    }

    public void setTaoche_driving_mileage(String taoche_driving_mileage) {
        this.taoche_driving_mileage = taoche_driving_mileage;
    }

    public String getTaoche_buy_car_year() {
        return StringUtils.orEmpty(taoche_buy_car_year);
    }

    public void setTaoche_buy_car_year(String taoche_buy_car_year) {
        this.taoche_buy_car_year = taoche_buy_car_year;
    }

    public String getTaoche_car_age() {
        return StringUtils.orEmpty(taoche_car_age);
    }

    public void setTaoche_car_age(String taoche_car_age) {
        this.taoche_car_age = taoche_car_age;
    }

    public String getTaoche_car_full_name() {
        return StringUtils.orEmpty(taoche_car_full_name);
    }

    public void setTaoche_car_full_name(String taoche_car_full_name) {
        this.taoche_car_full_name = taoche_car_full_name;
    }

    public String getTaoche_car_seller_name() {
        return StringUtils.orEmpty(taoche_car_seller_name);
    }

    public void setTaoche_car_seller_name(String taoche_car_seller_name) {
        this.taoche_car_seller_name = taoche_car_seller_name;
    }

    /**
     * Unlike the other String getters, this one wraps the field with StringUtils.orZero, so a
     * caller reading commission gets a different fallback treatment from the other text fields.
     */
    public String getCommission() {
        return StringUtils.orZero(commission);
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getTaoche_car_seller_phone_name() {
        return StringUtils.orEmpty(taoche_car_seller_phone_name);
    }

    public void setTaoche_car_seller_phone_name(String taoche_car_seller_phone_name) {
        this.taoche_car_seller_phone_name = taoche_car_seller_phone_name;
    }

    public int getTaoche_car_seller_phone_type() {
        return taoche_car_seller_phone_type;
    }

    public void setTaoche_car_seller_phone_type(int taoche_car_seller_phone_type) {
        this.taoche_car_seller_phone_type = taoche_car_seller_phone_type;
    }

    /**
     * Returns the raw int. Callers that treat it as a flag must decide themselves how to read
     * values other than 0 and 1.
     */
    public int getTaoche_is_checked() {
        return taoche_is_checked;
    }

    public void setTaoche_is_checked(int taoche_is_checked) {
        this.taoche_is_checked = taoche_is_checked;
    }

    public String getTaoche_car_ucar_info_url() {
        return StringUtils.orEmpty(taoche_car_ucar_info_url);
    }

    public void setTaoche_car_ucar_info_url(String taoche_car_ucar_info_url) {
        this.taoche_car_ucar_info_url = taoche_car_ucar_info_url;
    }

    public String getTaoche_car_year() {
        return StringUtils.orEmpty(taoche_car_year);
    }

    public void setTaoche_car_year(String taoche_car_year) {
        this.taoche_car_year = taoche_car_year;
    }
}
