// Stand-in for the WeChat SDK (not served; WeChat is a host program): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

/**
 * The SDK's BaseReq also declares getType and checkArgs; this stub doesn't.
 */
public abstract class BaseReq {
    public String transaction;
}
