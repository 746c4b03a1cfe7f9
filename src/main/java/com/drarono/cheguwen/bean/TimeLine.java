/*
 * Holds one timeline entry, an int stamp and a time string. Only time has a setter, and getTime
 * passes it through StringUtils.orEmpty.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class TimeLine implements Serializable {
    /**
     * 标记变更的状态
     */
    int stamp;
    /**
     * 线索操作的时间及内容
     */
    String time;


    public void setTime(String time) {
        this.time = time;
    }


    /**
     * Returns the raw int, which stays 0 because no setter is declared here.
     */
    public int getStamp() {
        return stamp;
    }

    public String getTime() {
        return StringUtils.orEmpty(time);
    }
}
