/*
 * Wraps a timestamp and a list of TopicList entries; both are read-only here.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class AskBean implements Serializable {
    String timestamp;
    List<TopicList> ask_list;

    public String getTimestamp() {
        return timestamp;
    }

    public List<TopicList> getAsk_list() {
        return ask_list;
    }
}
