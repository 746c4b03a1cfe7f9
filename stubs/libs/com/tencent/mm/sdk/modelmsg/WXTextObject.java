// Stand-in for the WeChat SDK (not served; WeChat is a host program): text content.
package com.tencent.mm.sdk.modelmsg;

/**
 * Lacks the SDK's WXTextObject(String) constructor.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
