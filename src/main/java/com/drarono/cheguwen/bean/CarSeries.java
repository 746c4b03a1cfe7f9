/*
 * One car series: id, name and photo string, each with a read-only getter.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class CarSeries implements Serializable {
    String serial_id;
    String serial_name;
    String serial_photo;

    public String getSerial_id() {
        return serial_id;
    }

    public String getSerial_name() {
        return serial_name;
    }

    public String getSerial_photo() {
        return serial_photo;
    }
}
