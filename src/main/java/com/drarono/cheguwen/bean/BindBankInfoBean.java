/*
 * Card binding state: binded can only be read, while bank code, name and card number can only be
 * written here.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class BindBankInfoBean implements Serializable {
    boolean binded;
    String bank_code;
    String bank_name;
    String bankcard_num;

    public boolean isBinded() {
        return binded;
    }

    public void setBank_code(String bank_code) {
        this.bank_code = bank_code;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public void setBankcard_num(String bankcard_num) {
        this.bankcard_num = bankcard_num;
    }
}
