/*
 * Describes one advertisement picture with id, link, photo URL and remark, set only through the
 * constructor. Link and photo URL pass through StringUtils.orEmpty, remark is returned raw, and
 * advertisement_id has no getter.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class Pic implements Serializable {
    String advertisement_id;
    String link_adress;
    String photo_url;
    String remark;
    public Pic(String advertisement_id, String link_adress, String photo_url, String remark) {
        super();
        this.advertisement_id = advertisement_id;
        this.link_adress = link_adress;
        this.photo_url = photo_url;
        this.remark = remark;
    }

    public String getLink_adress() {
        return StringUtils.orEmpty(link_adress);
    }

    public String getPhoto_url() {
        return StringUtils.orEmpty(photo_url);
    }

    public String getRemark() {
        return remark;
    }

}
