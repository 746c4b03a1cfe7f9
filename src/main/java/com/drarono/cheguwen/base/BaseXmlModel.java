/*
 * A plain holder for one reply: code elsewhere fills it through the setters, then reads the status
 * code, message, re-auth flag and body back through the getters; toString prints all four.
 */
package com.drarono.cheguwen.base;

/**
 * 接口应答信封：状态码、提示、是否需重新授权、解密后的 json 正文
 */
public class BaseXmlModel {

    private int rcode;
    private String message;
    private boolean oauth;
    private String json;

    public int getRcode() {
        return rcode;
    }

    /** The statecode node's text. */
    public void setRcode(String rcode) {
        // Trims first, so " 200 " stores 200; null or non-numeric text throws and leaves the old
        // code in place.
        this.rcode = Integer.parseInt(rcode.trim());
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getOauth() {
        return oauth;
    }

    public void setOauth(boolean oauth) {
        this.oauth = oauth;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "BaseXmlModel{rcode=" + rcode + ", message=" + message + ", oauth=" + oauth + ", json=" + json + "}";
    }
}
