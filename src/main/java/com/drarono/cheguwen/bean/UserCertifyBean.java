/*
 * Holds one user's identity-certification record: real name, ID number, ID image references, head
 * picture, rejection reason and an int approval status, with its string getters passed through
 * StringUtils.orEmpty.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class UserCertifyBean implements Serializable {

    String user_id, user_true_name, identity_num, identity_positive_image, identity_opposite_image,
            rejection_reason;//拒绝原因rejection_reason
    String head_pic;//头像
    //认证状态(认证状态： 1：审核中 2：审核不通过 3：已认证 其他：未认证)approval_status
    int approval_status;

    public int getApproval_status() {
        return approval_status;
    }

    public String getHead_pic() {
        return StringUtils.orEmpty(head_pic);
    }

    public String getIdentity_num() {
        return StringUtils.orEmpty(identity_num);
    }

    public String getIdentity_opposite_image() {
        return StringUtils.orEmpty(identity_opposite_image);
    }

    public String getIdentity_positive_image() {
        return StringUtils.orEmpty(identity_positive_image);
    }

    public String getRejection_reason() {
        return StringUtils.orEmpty(rejection_reason);
    }

    public String getUser_id() {
        return StringUtils.orEmpty(user_id);
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_true_name() {
        return StringUtils.orEmpty(user_true_name);
    }

    /**
     * Returns true only for status 3. The values 1 and 2, and any other value including the
     * default 0, give false.
     */
    public boolean isCertificated() {
        switch (approval_status) {
            case 3:
                return true;
        }
        return false;
    }

    /**
     * Maps the status to a label. The values 2, 3 and 1 each get their own text, and anything
     * else, such as 0, falls through to "未认证".
     */
    public String getApproval_status_text() {
        return approval_status == 2 ? "未通过" : (approval_status == 3 ? "已认证" : (approval_status==1?"审核中":"未认证"));
    }
}
