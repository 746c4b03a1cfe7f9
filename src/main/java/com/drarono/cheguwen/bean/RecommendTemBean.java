/*
 * Groups promotion templates with a file server URL and shop URLs; getPromotion_template never
 * returns null, and the share URL is returned raw.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecommendTemBean implements Serializable {

    List<RecommendBean> promotion_template;
    String file_server_url;
    String wei_shop_url;
    String wei_shop_share_url;

    public String getFile_server_url() {
        return StringUtils.orEmpty(file_server_url);
    }

    /**
     * When no list is stored yet, creates and keeps an empty ArrayList, so items the caller adds
     * to the returned list stay in this object.
     */
    public List<RecommendBean> getPromotion_template() {
        if (promotion_template == null) {
            promotion_template = new ArrayList<>();
        }
        return promotion_template;
    }


    public String getWei_shop_url() {
        return StringUtils.orEmpty(wei_shop_url);
    }

    public String getWei_shop_share_url() {
        return wei_shop_share_url;
    }

}
