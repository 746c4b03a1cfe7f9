/*
 * Holds what a car style page shows for a shop: its dealer list, activity text and color list.
 * Only activity_content passes through StringUtils.orEmpty; both lists are returned as stored, so
 * they may be null.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class ShopCarStyleDetail implements Serializable {

    private List<CarDealer> dealer_list;

    private String activity_content;

    private List<CarColor> car_color_list;

    public List<CarDealer> getDealer_list() {
        return dealer_list;
    }

    public void setDealer_list(List<CarDealer> dealer_list) {
        this.dealer_list = dealer_list;
    }

    public String getActivity_content() {
        return StringUtils.orEmpty(activity_content);
    }

    public void setActivity_content(String activity_content) {
        this.activity_content = activity_content;
    }

    public List<CarColor> getCar_color_list() {
        return car_color_list;
    }

    public void setCar_color_list(List<CarColor> car_color_list) {
        this.car_color_list = car_color_list;
    }

}
