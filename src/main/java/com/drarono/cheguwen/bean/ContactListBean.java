/*
 * The contacts as ContactUpdateBean entries, plus a server_time string.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class ContactListBean implements Serializable {
    String server_time;
    List<ContactUpdateBean> contacts;

    public String getServer_time() {
        return server_time;
    }

    public List<ContactUpdateBean> getContacts() {
        return contacts;
    }
}
