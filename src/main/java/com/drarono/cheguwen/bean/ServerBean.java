/*
 * Holds the auth and API server addresses, each with a setter and a getter that passes the value
 * through StringUtils.orEmpty.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class ServerBean implements Serializable {
    String auth_server;
    String api_server;

    public void setApi_server(String api_server) {
        this.api_server = api_server;
    }

    public String getApi_server() {
        return StringUtils.orEmpty(api_server);
    }

    public void setAuth_server(String auth_server) {
        this.auth_server = auth_server;
    }

    public String getAuth_server() {
        return StringUtils.orEmpty(auth_server);
    }
}
