/*
 * A city entry with id, name, city_cname and sortLetters, implementing Sortable. Every field
 * except city_cname has a setter, so entries can be built in code as well as loaded.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.Sortable;

import java.io.Serializable;

public class City implements Sortable, Serializable {
    String city_id;
    String city_name;
    String city_cname;
    String sortLetters;

    public String getCity_id() {
        return city_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getCity_cname() {
        return city_cname;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
