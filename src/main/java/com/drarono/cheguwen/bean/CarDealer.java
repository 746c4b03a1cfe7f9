/*
 * One dealer's offer for a car: dealer identity and phone, sales manager, reference price, product
 * and project ids, stock text and the accepted payment types. Id types differ: dealer_id is a
 * String, while product_id and project_id are ints that default to 0.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class CarDealer implements Serializable {
    String dealer_id;
    String dealer_full_name;
    String no_data;
    /**
     * The price is kept as text, not a number.
     */
    String refer_price;
    int product_id;
    String product_name;
    int project_id;
    List<ShopPayTypeList> pay_type_list;
    String sales_manager_name;
    String dealer_phone;
    String stock_info;

    public String getDealer_id() {
        return dealer_id;
    }

    public String getDealer_full_name() {
        return dealer_full_name;
    }

    public String getNo_data() {
        return no_data;
    }

    public String getRefer_price() {
        return refer_price;
    }

    public int getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public int getProject_id() {
        return project_id;
    }

    public List<ShopPayTypeList> getPay_type_list() {
        return pay_type_list;
    }

    public String getSales_manager_name() {
        return sales_manager_name;
    }

    public String getDealer_phone() {
        return dealer_phone;
    }

    public String getStock_info() {
        return stock_info;
    }
}
