/*
 * A brand's id and name together with the list of its CarSeries.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class CarSeriesBean implements Serializable {
    String brand_id;
    String brand_name;
    List<CarSeries> serial_list;

    public String getBrand_id() {
        return brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public List<CarSeries> getSerial_list() {
        return serial_list;
    }
}
