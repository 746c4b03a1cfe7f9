/*
 * Holds criteria for an order search: a status filter that starts at 0, a position and a name;
 * getName passes the name through StringUtils.orEmpty.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class OrderSearch implements Serializable {
    int order_status = 0;
    int position;
    String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return StringUtils.orEmpty(name);
    }

    public void setOrder_status(int order_status) {
        this.order_status = order_status;
    }

    public int getOrder_status() {
        return order_status;
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
