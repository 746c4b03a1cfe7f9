/*
 * One car style with its id, name, logo, model year and several price strings; only the year has a
 * setter. Prices stay as text, so comparing car_style_msrp with discount_price, for example, needs
 * parsing first.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class CarStyle implements Serializable {
    String car_style_id;
    String car_style_name;
    String car_style_msrp;
    String car_style_logo;
    String car_style_year;
    String discount_price;
    String discount_price_string;
    String refer_price;
    String car_style_commission_string;

    public String getCar_style_id() {
        return car_style_id;
    }

    public String getCar_style_name() {
        return car_style_name;
    }

    public String getCar_style_msrp() {
        return car_style_msrp;
    }

    public String getCar_style_logo() {
        return car_style_logo;
    }

    public String getCar_style_year() {
        return car_style_year;
    }

    public void setCar_style_year(String car_style_year) {
        this.car_style_year = car_style_year;
    }

    public String getDiscount_price() {
        return discount_price;
    }

    public String getDiscount_price_string() {
        return discount_price_string;
    }

    public String getRefer_price() {
        return refer_price;
    }

    public String getCar_style_commission_string() {
        return car_style_commission_string;
    }
}
