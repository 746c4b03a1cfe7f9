/*
 * Wraps a timestamp string and a list of used-car appointment clients, with plain getters and
 * setters and a toString that prints both.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class TaoCheBean implements Serializable {
    private String timestamp;

    private List<UsedCarClientBean> appointment_list;//预约二手车列表

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public List<UsedCarClientBean> getAppointmentList() {
        return appointment_list;
    }

    public void setAppointmentList(List<UsedCarClientBean> list) {
        this.appointment_list = list;
    }

    /**
     * Concatenates the list directly, so its entries appear through their own toString, and a null
     * field prints as "null".
     */
    @Override
    public String toString() {
        return "TaoCheBean{" +
                "timestamp='" + timestamp + '\'' +
                ", appointment_list=" + appointment_list +
                '}';
    }
}
