/*
 * Holds the server's app-version check result: the latest version string, the download URL, the
 * release notes and an int update state.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class Version implements Serializable {
    String server_app_version;

    /**
     * Names the values 1 to 3 for update_state. getUpdate_state returns the raw int without
     * checking it against these constants.
     */
    public final static int
            UPDATE_NO = 1,
            UPDATE_ADVISE = 2,
            UPDATE_FORCE = 3;
    String update_url;
    int update_state;
    String newversion_content;

    public int getUpdate_state() {
        return update_state;
    }

    public String getServer_app_version() {
        return StringUtils.orEmpty(server_app_version);
    }

    public String getUpdate_url() {
        return StringUtils.orEmpty(update_url);
    }

    public String getNewversion_content() {
        return StringUtils.orEmpty(newversion_content);
    }
}
