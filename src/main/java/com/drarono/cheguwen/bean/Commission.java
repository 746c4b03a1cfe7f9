/*
 * One commission row tied to an order: order id and code, customer, creation time, and amount and
 * status as text, plus the int codes commission_source and source. All fields are read-only here,
 * and the ints default to 0 if never filled.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class Commission implements Serializable {
    String order_id;
    String order_code;
    String customer_name;
    String create_time;
    String commission;
    int commission_source;
    String commission_status;
    int source;

    public String getOrder_id() {
        return order_id;
    }

    public String getOrder_code() {
        return order_code;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getCommission() {
        return commission;
    }

    public int getCommission_source() {
        return commission_source;
    }

    public String getCommission_status() {
        return commission_status;
    }

    public int getSource() {
        return source;
    }
}
