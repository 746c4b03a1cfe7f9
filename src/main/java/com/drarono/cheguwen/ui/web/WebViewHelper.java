/*
 * Applies one fixed set of WebView settings; wide viewport with overview mode opens pages laid out
 * wider than the screen zoomed out to fit its width, and LOAD_DEFAULT lets HTTP cache headers
 * decide when cached content is used.
 */
package com.drarono.cheguwen.ui.web;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings shared by the app's web pages (home page, WebViewActivity): their scripts call back
 * through a JavaScript interface, so scripts and DOM storage are on.
 */
public class WebViewHelper {

    public static void setup(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
