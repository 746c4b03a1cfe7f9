/*
 * A bank's name and code, filled from outside and read through the getters.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class BankBean implements Serializable {
    String bank_name;
    String bank_code;

    public String getBank_name() {
        return bank_name;
    }

    public String getBank_code() {
        return bank_code;
    }
}
