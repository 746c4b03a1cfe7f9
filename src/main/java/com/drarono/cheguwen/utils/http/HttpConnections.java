package com.drarono.cheguwen.utils.http;

import android.text.TextUtils;

import com.drarono.cheguwen.AppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 创建网络连接
 */
public class HttpConnections {

    /**
     * A POST connection (GET when get is true) carrying the device token; a form post unless the
     * caller sets another Content-Type. The reply is read as sent (no compression is asked for,
     * whatever gzip says).
     */
    public static HttpURLConnection open(boolean get, URL url, boolean gzip) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        if (!get) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        if (!TextUtils.isEmpty(AppConfig.accessToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + AppConfig.accessToken);
        }
        return connection;
    }
}
