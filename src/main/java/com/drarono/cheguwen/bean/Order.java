/*
 * One order record: ids and status, invoice-status and source codes, the customer, city, chosen
 * car (brand, series, style, year, colors, image) and dealer. It also has a group of taoche_*
 * fields describing a car with its mileage, color, seller and purchase year. Setters exist only
 * for order id and code, source, user id, last update time, and customer name and phone;
 * everything else is read-only here.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class Order implements Serializable {
    String order_id;
    String order_code;
    /**
     * order_status is text, while invoice status and source are ints that default to 0 when
     * unfilled.
     */
    String order_status;
    int order_invoice_status;
    int source;
    String user_id;
    String last_update_time;
    String customer_name;
    String customer_phone;
    String city_id;
    String mbrand_name;
    String serial_name;
    String car_style_id;
    String car_style_name;
    String car_style_img;
    String car_year_name;
    /**
     * Colors and dealer are stored only as ids, not names.
     */
    String exterior_color_id;
    String interior_color_id;
    String dealer_id;
    /**
     * The taoche_* fields are independent of the car_style_* ones; nothing here links them or
     * checks them against each other.
     */
    String taoche_car_photo;
    String taoche_car_full_name;
    String taoche_driving_mileage;
    String taoche_color_name;
    String taoche_car_seller_phone_name;
    String taoche_buy_car_year;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getOrder_status() {
        return order_status;
    }

    public int getOrder_invoice_status() {
        return order_invoice_status;
    }

    public int getSource() {
        return source;
    }

    /**
     * Like the other setters here, this only assigns; nothing checks the value.
     */
    public void setSource(int source) {
        this.source = source;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getLast_update_time() {
        return last_update_time;
    }

    public void setLast_update_time(String last_update_time) {
        this.last_update_time = last_update_time;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getCustomer_phone() {
        return customer_phone;
    }

    public void setCustomer_phone(String customer_phone) {
        this.customer_phone = customer_phone;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getMbrand_name() {
        return mbrand_name;
    }

    public String getSerial_name() {
        return serial_name;
    }

    public String getCar_style_id() {
        return car_style_id;
    }

    public String getCar_style_name() {
        return car_style_name;
    }

    public String getCar_style_img() {
        return car_style_img;
    }

    public String getCar_year_name() {
        return car_year_name;
    }

    public String getExterior_color_id() {
        return exterior_color_id;
    }

    public String getInterior_color_id() {
        return interior_color_id;
    }

    public String getDealer_id() {
        return dealer_id;
    }

    public String getTaoche_car_photo() {
        return taoche_car_photo;
    }

    public String getTaoche_car_full_name() {
        return taoche_car_full_name;
    }

    public String getTaoche_driving_mileage() {
        return taoche_driving_mileage;
    }

    public String getTaoche_color_name() {
        return taoche_color_name;
    }

    public String getTaoche_car_seller_phone_name() {
        return taoche_car_seller_phone_name;
    }

    public String getTaoche_buy_car_year() {
        return taoche_buy_car_year;
    }
}
