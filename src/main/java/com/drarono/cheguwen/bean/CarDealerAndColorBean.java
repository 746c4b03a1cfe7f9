/*
 * Groups three lists from one reply: exterior and interior colors, both as CarColor, and the
 * dealers offering the car.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class CarDealerAndColorBean implements Serializable {
    List<CarColor> car_color_list;
    List<CarColor> interior_color_list;
    List<CarDealer> dealer_list;

    public List<CarColor> getCar_color_list() {
        return car_color_list;
    }

    public List<CarColor> getInterior_color_list() {
        return interior_color_list;
    }

    public List<CarDealer> getDealer_list() {
        return dealer_list;
    }
}
