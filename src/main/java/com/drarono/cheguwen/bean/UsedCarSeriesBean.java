/*
 * Holds one brand and its list of UsedCarSeries. Brand id and name have getters and setters, and
 * the other brand fields have no accessors here. getSerial_list never returns null, but when
 * nothing is stored it returns a throwaway empty list.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc 品牌车型列表实体类
 */


public class UsedCarSeriesBean implements Serializable{
    String brand_id;
    String brand_ename;
    String brand_name;
    String brand_othername;
    String mbrand_id;
    String all_spell;
    String spell;
    String seo_name;
    String brand_site_url;
    String brand_phone;
    String country_id;

    String serial_show_name;
    String introduction;
    String brand_logo;
    String producer_id;


    /**
     * When serial_list is null, each call builds a new empty ArrayList and does not store it, so
     * items added to that result are lost. When a list is stored, the same reference comes back
     * and edits to it persist.
     */
    public List<UsedCarSeries> getSerial_list() {
        return serial_list == null ? new ArrayList<UsedCarSeries>() : serial_list;
    }

    /**
     * No setter exists, so this stays null unless same-package code or deserialization fills it.
     */
    List<UsedCarSeries> serial_list;

    public String getBrand_id() {
        return brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }


    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

}
