/*
 * A page of appointments: a timestamp and the Book records it carries.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class BookBean implements Serializable {
    String timestamp;
    List<Book> appointment_list;

    public String getTimestamp() {
        return timestamp;
    }

    public List<Book> getAppointment_list() {
        return appointment_list;
    }
}
