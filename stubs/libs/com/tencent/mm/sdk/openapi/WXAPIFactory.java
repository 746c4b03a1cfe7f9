// Stand-in for the WeChat SDK (not served; WeChat is a host program): installed per the setting cheguwen.wechat.installed (default true); the last sent request is kept in lastReq.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static BaseReq lastReq;

    /**
     * appId and checkSignature are ignored and registerApp always returns true, unlike the SDK
     * when WeChat is absent.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return Boolean.parseBoolean(System.getProperty("cheguwen.wechat.installed", "true"));
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered == null || !isWXAppInstalled()) {
                    return false;
                }
                lastReq = req;
                return true;
            }
        };
    }
}
