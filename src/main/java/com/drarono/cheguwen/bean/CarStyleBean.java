/*
 * Top of a three-level tree: cars_info holds the per-year groups (CarStyleListBean), and each
 * group holds CarStyle entries.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class CarStyleBean implements Serializable {
    String carserial_url;
    List<CarStyleListBean> cars_info;

    public String getCarserial_url() {
        return carserial_url;
    }

    public List<CarStyleListBean> getCars_info() {
        return cars_info;
    }
}
