/*
 * Holds one car series in a brand's navigation list. Many of its fields have no accessor in this
 * class, and only serial_id and serial_name can be set. The fields have package access, so
 * same-package code can reach them directly. getSerial_name and getSerial_photo wrap their fields
 * with StringUtils.orEmpty, while getSerial_id and getBrand_id return raw values.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

/**
 * @desc 品牌导航车型基类
 */


public class UsedCarSeries implements Serializable{
    String serial_id;
    String serial_name;
    String serial_othername;
    String serial_url;

    String serial_spell;

    String serial_show_name;
    String serial_defect;
    String car_level_name;
    String serial_photo;
    String all_spell;
    String car_level;
    String serial_virtues;
    String serial_ename;

    /**
     * Returns the raw field with no setter for it here, so it is null unless filled by
     * same-package code or deserialization.
     */
    public String getBrand_id() {
        return brand_id;
    }

    String brand_id;


    /**
     * Unlike getSerial_name, this getter does not apply orEmpty, so it returns null when unset.
     */
    public String getSerial_id() {
        return serial_id;
    }

    public String getSerial_name() {
        return StringUtils.orEmpty(serial_name);
    }


    public void setSerial_id(String serial_id) {
        this.serial_id = serial_id;
    }

    public void setSerial_name(String serial_name) {
        this.serial_name = serial_name;
    }


    /**
     * Read through StringUtils.orEmpty, and no setter for it exists in this class.
     */
    public String getSerial_photo() {
        return StringUtils.orEmpty(serial_photo);
    }

}
