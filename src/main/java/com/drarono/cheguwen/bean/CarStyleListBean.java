/*
 * One model-year group: its name and that year's CarStyle entries, kept as an ArrayList.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CarStyleListBean implements Serializable {
    String car_year_name;
    ArrayList<CarStyle> style_list;

    public String getCar_year_name() {
        return car_year_name;
    }

    public ArrayList<CarStyle> getStyle_list() {
        return style_list;
    }
}
