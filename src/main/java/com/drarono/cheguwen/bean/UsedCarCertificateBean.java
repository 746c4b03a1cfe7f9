/*
 * Holds a broker's certification details and exposes only getters. With private fields and no
 * setters, values can only be set by means that bypass accessors, such as Java deserialization or
 * reflection. The String getters wrap their fields with StringUtils.orEmpty, and the two int
 * getters return the raw value.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

/**
 * @desc 经纪人的资质说明
 */

public class UsedCarCertificateBean implements Serializable {
    /**
     * Stored as an int, not a boolean, so any value passes through. It is 0 if never populated.
     */
    private int taoche_business_is_enable;

    public int getTaoche_business_is_enable() {
        return taoche_business_is_enable;
    }

    public String getTaoche_certificate_cover() {
        return StringUtils.orEmpty(taoche_certificate_cover);
    }

    public String getTaoche_certificate_email() {
        return StringUtils.orEmpty(taoche_certificate_email);
    }

    public String getTaoche_certificate_info() {
        return StringUtils.orEmpty(taoche_certificate_info);
    }

    public String getTaoche_certificate_introduction() {
        return StringUtils.orEmpty(taoche_certificate_introduction);
    }

    public String getTaoche_certificate_level() {
        return StringUtils.orEmpty(taoche_certificate_level);
    }

    public String getTaoche_certificate_photo() {
        return StringUtils.orEmpty(taoche_certificate_photo);
    }

    /**
     * Passed through StringUtils.orEmpty like the other String getters in this class.
     */
    public String getTaoche_certificate_rejectreason() {
        return StringUtils.orEmpty(taoche_certificate_rejectreason);
    }

    /**
     * Returns the stored int with no range check. Callers decide how to interpret each value.
     */
    public int getTaoche_certification_state() {
        return taoche_certification_state;
    }

    private String taoche_certificate_cover;
    private String taoche_certificate_email;
    private String taoche_certificate_info;
    private String taoche_certificate_introduction;
    private String taoche_certificate_level;
    private String taoche_certificate_photo;
    private String taoche_certificate_rejectreason;
    private int taoche_certification_state;
}
