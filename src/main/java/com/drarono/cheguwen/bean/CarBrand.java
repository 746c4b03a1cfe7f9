/*
 * A car brand entry with an id, names in three fields and a logo; it implements Sortable and
 * carries sortLetters. Every field except mbrand_cname has a setter, so a caller can build or
 * relabel an entry after loading.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.Sortable;

import java.io.Serializable;

public class CarBrand implements Sortable, Serializable {
    String mbrand_id;
    String mbrand_name;
    String mbrand_ename;
    String mbrand_cname;
    String logo;
    /**
     * Null until setSortLetters is called or the field is filled from outside.
     */
    String sortLetters;

    public String getMbrand_id() {
        return mbrand_id;
    }

    public void setMbrand_id(String mbrand_id) {
        this.mbrand_id = mbrand_id;
    }

    public String getMbrand_name() {
        return mbrand_name;
    }

    public void setMbrand_name(String mbrand_name) {
        this.mbrand_name = mbrand_name;
    }

    public String getMbrand_ename() {
        return mbrand_ename;
    }

    public void setMbrand_ename(String mbrand_ename) {
        this.mbrand_ename = mbrand_ename;
    }

    public String getMbrand_cname() {
        return mbrand_cname;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
