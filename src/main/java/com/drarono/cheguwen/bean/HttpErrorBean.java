/*
 * Carries an error message and a numeric rcode; the one-argument constructor leaves rcode at the
 * int default of 0, and getMessage passes the message through StringUtils.orEmpty.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class HttpErrorBean implements Serializable{
    String message;
    int rcode;
    public HttpErrorBean(String message) {
        super();
        this.message = message;
    }
    public HttpErrorBean(String message, int rcode) {
        super();
        this.message = message;
        this.rcode = rcode;
    }

    public String getMessage() {
        return StringUtils.orEmpty(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRcode() {
        return rcode;
    }

}
