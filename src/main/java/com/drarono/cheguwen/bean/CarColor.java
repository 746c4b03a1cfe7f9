/*
 * One color option: id, display name and an rgb string, all read-only here.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class CarColor implements Serializable {
    String color_id;
    String color_name;
    String rgb;

    public String getColor_id() {
        return color_id;
    }

    public String getColor_name() {
        return color_name;
    }

    public String getRgb() {
        return rgb;
    }
}
