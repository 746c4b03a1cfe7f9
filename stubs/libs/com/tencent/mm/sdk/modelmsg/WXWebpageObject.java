// Stand-in for the WeChat SDK (not served; WeChat is a host program): web page link content.
package com.tencent.mm.sdk.modelmsg;

/**
 * Lacks the SDK's WXWebpageObject(String) constructor.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
