/*
 * Holds a single name string, readable through its getter.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class RecommendUserBean implements Serializable {
    String user_true_name;

    public String getUser_true_name() {
        return user_true_name;
    }
}
