/*
 * Keeps the signed-in user's profile as mutable state that two merge methods refresh in place.
 * setUserInfo overwrites most fields from a UserInfoRefreshBean, and setUserCertifyBean overwrites
 * the identity part from a UserCertifyBean. Most string getters go through StringUtils.orEmpty,
 * and several methods turn int status codes into display labels or booleans. Both merges write
 * user_id, user_true_name, last_approval_status, head_pic and the two ID images, so whichever
 * merge runs last decides those values.
 */
package com.drarono.cheguwen.bean;

import android.text.TextUtils;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;
import java.util.Set;

/**
 * Filled from UserInfoRefreshBean and UserCertifyBean. Fields that neither of them copies keep
 * whatever they held before: token, push_alias, push_tags, sex, drarono_user_id and is_signed.
 */
public class UserInfoBean implements Serializable {
    String user_id, user_name, user_true_name, grade,
            referral_code, head_pic, province_id, province_name, city_id, city_name, area_name, area_id, bank_name,
            bank_card_no, job_code, job_name, token, identity_positive_image, identity_opposite_image, webtoken;
    String push_alias;
    /**
     * getPush_tags returns this Set object itself, so a caller that changes it also changes the
     * bean's state.
     */
    Set<String> push_tags;
    //agent_type 代理类型
    int agent_type, is_enable, sex, last_approval_status, empirical_value;
    //C端经验值，用户积分值
    String integral_value;
    int is_signed;    //是否已关注

    public void setTaoche_certification_state(int taoche_certification_state) {
        this.taoche_certification_state = taoche_certification_state;
    }

    public void setTaoche_business_is_enable(int taoche_business_is_enable) {
        this.taoche_business_is_enable = taoche_business_is_enable;
    }

    public int getIs_signed() {
        return is_signed;
    }

    public void setIs_signed(int is_signed) {
        this.is_signed = is_signed;
    }

    /**
     * Unlike most getters, token is returned without StringUtils.orEmpty, so it may be null.
     * Neither merge method assigns it.
     */
    public String getToken() {
        return token;
    }

    String drarono_user_id;
    int is_receive_clue;//接单状态
    //二手车认证状态： 1：审核中 2：未通过 3：已通过 其他：未申请
    int taoche_certification_state, taoche_business_is_enable = 1;

    public int getIs_receive_clue() {
        return is_receive_clue;
    }

    public int getTaoche_business_is_enable() {
        return taoche_business_is_enable;
    }

    public int getTaoche_certification_state() {
        return taoche_certification_state;
    }

    public Set<String> getPush_tags() {
        return push_tags;
    }

    public String getPush_alias() {
        return StringUtils.orEmpty(push_alias);
    }

    public String getArea_id() {
        return StringUtils.orEmpty(area_id);
    }

    public String getBank_card_no() {
        return StringUtils.orEmpty(bank_card_no);
    }

    public void setBank_card_no(String bank_card_no) {
        this.bank_card_no = bank_card_no;
    }

    public String getBank_name() {
        return StringUtils.orEmpty(bank_name);
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getCity_id() {
        return StringUtils.orEmpty(city_id);
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public String getHead_pic() {
        return StringUtils.orEmpty(head_pic);
    }

    public int getLast_approval_status() {
        return last_approval_status;
    }

    public void setLast_approval_status(int last_approval_status) {
        this.last_approval_status = last_approval_status;
    }

    public String getProvince_id() {
        return StringUtils.orEmpty(province_id);
    }

    public String getReferral_code() {
        return StringUtils.orEmpty(referral_code);
    }

    public String getUser_id() {
        return StringUtils.orEmpty(user_id);
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return StringUtils.orEmpty(user_name);
    }

    /**
     * Falls back to user_name when the true name is null or empty, and returns that field raw, so
     * the result can be null. For example, a true name of "" and a user_name of "abc" give "abc".
     */
    public String getUser_true_name() {
        return TextUtils.isEmpty(user_true_name) ? user_name : user_true_name;
    }

    public String getJob_name() {
        return StringUtils.orEmpty(job_name);
    }

    public void setJob_name(String job_name) {
        this.job_name = job_name;
    }

    public void setJob_code(String job_code) {
        this.job_code = job_code;
    }

    public String getJob_code() {
        return StringUtils.orEmpty(job_code);
    }

    /**
     * Labels last_approval_status. The values 1, 2 and 3 get their own text, and any other value,
     * including the default 0, gives "未认证". This matches UserCertifyBean.getApproval_status_text
     * for the same code.
     */
    public String getCertificeStatus() {
        switch (last_approval_status) {
            case 1:
                return "审核中";
            case 2:
                return "未通过";
            case 3:
                return "已认证";
        }
        return "未认证";
    }

    /**
     * Uses the same codes as getCertificeStatus, but reads taoche_certification_state instead.
     * Here 3 reads "已通过" and any other unlisted value reads "未申请".
     */
    public String getUsedcarCertificeStatus() {
        switch (taoche_certification_state) {
            case 1:
                return "审核中";
            case 2:
                return "未通过";
            case 3:
                return "已通过";
        }
        return "未申请";
    }

    /**
     * True only when last_approval_status is 3, the same case that getCertificeStatus labels
     * "已认证".
     */
    public boolean isCertificated() {
        switch (last_approval_status) {
            case 3:
                return true;
        }
        return false;
    }

    /**
     * Checks the raw field, so both null and "" count as no bank card bound.
     */
    public boolean isBinded() {
        return !TextUtils.isEmpty(bank_card_no);
    }

    /**
     * Needs a non-null bean, as there is no null check here. approval_status lands in
     * last_approval_status, so isCertificated here then agrees with bean.isCertificated().
     */
    public void setUserCertifyBean(UserCertifyBean bean) {
        user_id = bean.getUser_id();
        user_true_name = bean.getUser_true_name();
        identity_opposite_image = bean.getIdentity_opposite_image();
        identity_positive_image = bean.getIdentity_positive_image();
        head_pic = bean.getHead_pic();
        last_approval_status = bean.getApproval_status();
    }


    public int getEmpirical_value() {
        return empirical_value;
    }

    public String getGrade() {
        return StringUtils.orEmpty(grade);
    }

    public String getIntegral_value() {
        return StringUtils.orEmpty(integral_value);
    }

    public String getWebtoken() {
        return StringUtils.orEmpty(webtoken);
    }

    public String getDrarono_user_id() {
        return StringUtils.orEmpty(drarono_user_id);
    }

    /**
     * A null bean leaves every field unchanged. Otherwise each listed field is replaced with the
     * refresh bean's getter result, even when that is empty or 0, so a sparse refresh overwrites
     * values stored earlier.
     */
    public void setUserInfo(UserInfoRefreshBean bean) {
        if (bean == null) return;
        user_id = bean.getUser_id();
        user_name = bean.getUser_name();
        // Copied straight from the refresh bean, so if it is empty, getUser_true_name falls back
        // to user_name.
        user_true_name = bean.getUser_true_name();
        is_enable = bean.getIs_enable();
        agent_type = bean.getAgent_type();
        referral_code = bean.getReferral_code();
        province_id = bean.getProvince_id();
        province_name = bean.getProvince_name();
        city_id = bean.getCity_id();
        city_name = bean.getCity_name();
        area_id = bean.getArea_id();
        area_name = bean.getArea_name();
        last_approval_status = bean.getLast_approval_status();
        head_pic = bean.getHead_pic();
        identity_positive_image = bean.getIdentity_positive_image();
        identity_opposite_image = bean.getIdentity_opposite_image();
        bank_name = bean.getBank_name();
        bank_card_no = bean.getBank_card_no();
        job_code = bean.getJob_code();
        job_name = bean.getJob_name();
        grade = bean.getGrade();
        empirical_value = bean.getEmpirical_value();
        integral_value = bean.getIntegral_value();
        webtoken = bean.getWebtoken();
        is_receive_clue = bean.getIs_receive_clue();
        taoche_certification_state = bean.getTaoche_certification_state();
        taoche_business_is_enable = bean.getTaoche_business_is_enable();
    }

}
