/*
 * Describes one payment option by code, name and amount, all kept as strings. Each getter passes
 * its field through StringUtils.orEmpty, including amount, which is stored as text rather than as
 * a number.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class ShopPayTypeList implements Serializable {

    private String code;

    private String name;

    private String amount;


    public String getCode() {
        return StringUtils.orEmpty(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return StringUtils.orEmpty(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return StringUtils.orEmpty(amount);
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
