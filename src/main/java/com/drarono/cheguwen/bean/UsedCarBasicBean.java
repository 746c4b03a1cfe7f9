/*
 * Holds a code and name pair. toString prints both fields quoted, so a null shows as the text
 * null. For example, code "5" with no name gives UsedCarBasicBean{dic_code='5', dic_name='null'}.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

/**
 * @desc 品牌车型车款基类，配置项
 */


public class UsedCarBasicBean implements Serializable{
    String dic_code;
    String dic_name;

    public void setDic_code(String dic_code) {
        this.dic_code = dic_code;
    }

    public void setDic_name(String dic_name) {
        this.dic_name = dic_name;
    }

    public String getDic_code() {
        return dic_code;
    }

    public String getDic_name() {
        return dic_name;
    }

    @Override
    public String toString() {
        return "UsedCarBasicBean{" +
                "dic_code='" + dic_code + '\'' +
                ", dic_name='" + dic_name + '\'' +
                '}';
    }
}
