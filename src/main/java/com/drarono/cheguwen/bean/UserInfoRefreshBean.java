/*
 * Carries a refreshed copy of the user profile: identity, region, bank, job, grade and
 * certification fields. UserInfoBean.setUserInfo reads most of its getters to overwrite the stored
 * profile. It does not read sex, push_alias, next_grade_id or next_grade_empirical. String getters
 * go through StringUtils.orEmpty, while int getters return the raw field, which is 0 when never
 * assigned.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class UserInfoRefreshBean implements Serializable {
    String user_id, user_name, user_true_name, grade,
            referral_code, head_pic, province_id, province_name, city_id, city_name, area_name, area_id, bank_name,
            bank_card_no, job_code, job_name, identity_positive_image, identity_opposite_image, webtoken;
    String push_alias;
    //agent_type 代理类型
    int agent_type, is_enable, sex, last_approval_status, empirical_value;
    //C端经验值，用户积分
    String integral_value;
    //达到下一等级所需经验值 //下一个等级ID
    int next_grade_empirical, next_grade_id;
    int is_receive_clue;    //接单状态
    /**
     * taoche_business_is_enable has no initializer, so it is 0 unless set. When
     * UserInfoBean.setUserInfo copies it, that 0 replaces the 1 that UserInfoBean starts with.
     */
    int taoche_certification_state,    //二手车认证状态
            taoche_business_is_enable;

    public int getIs_receive_clue() {
        return is_receive_clue;
    }

    public int getTaoche_business_is_enable() {
        return taoche_business_is_enable;
    }

    public int getTaoche_certification_state() {
        return taoche_certification_state;
    }

    public String getUser_id() {
        return StringUtils.orEmpty(user_id);
    }

    public String getUser_name() {
        return StringUtils.orEmpty(user_name);
    }

    /**
     * Unlike UserInfoBean.getUser_true_name, this returns the true name alone, with no fallback to
     * user_name.
     */
    public String getUser_true_name() {
        return StringUtils.orEmpty(user_true_name);
    }

    public int getIs_enable() {
        return is_enable;
    }

    public int getAgent_type() {
        return agent_type;
    }

    public String getReferral_code() {
        return StringUtils.orEmpty(referral_code);
    }

    public int getSex() {
        return sex;
    }

    public String getHead_pic() {
        return StringUtils.orEmpty(head_pic);
    }

    public String getProvince_id() {
        return StringUtils.orEmpty(province_id);
    }

    public String getProvince_name() {
        return StringUtils.orEmpty(province_name);
    }

    public String getCity_id() {
        return StringUtils.orEmpty(city_id);
    }

    public String getCity_name() {
        return StringUtils.orEmpty(city_name);
    }

    public String getArea_name() {
        return StringUtils.orEmpty(area_name);
    }

    public String getArea_id() {
        return StringUtils.orEmpty(area_id);
    }

    public int getLast_approval_status() {
        return last_approval_status;
    }

    public String getIdentity_positive_image() {
        return StringUtils.orEmpty(identity_positive_image);
    }

    public String getIdentity_opposite_image() {
        return StringUtils.orEmpty(identity_opposite_image);
    }

    public String getBank_name() {
        return StringUtils.orEmpty(bank_name);
    }

    public String getBank_card_no() {
        return StringUtils.orEmpty(bank_card_no);
    }

    public String getJob_code() {
        return StringUtils.orEmpty(job_code);
    }

    public String getJob_name() {
        return StringUtils.orEmpty(job_name);
    }

    public String getPush_alias() {
        return StringUtils.orEmpty(push_alias);
    }

    public String getGrade() {
        return StringUtils.orEmpty(grade);
    }

    public int getEmpirical_value() {
        return empirical_value;
    }

    /**
     * integral_value is a String here and in UserInfoBean, unlike empirical_value, so it is copied
     * as text with no number parsing.
     */
    public String getIntegral_value() {
        return StringUtils.orEmpty(integral_value);
    }

    /**
     * UserInfoBean keeps no next-grade fields, so this value and next_grade_empirical are only
     * available from this bean and are dropped once its data is copied there.
     */
    public int getNext_grade_id() {
        return next_grade_id;
    }

    public int getNext_grade_empirical() {
        return next_grade_empirical;
    }

    public String getWebtoken() {
        return StringUtils.orEmpty(webtoken);
    }
}
