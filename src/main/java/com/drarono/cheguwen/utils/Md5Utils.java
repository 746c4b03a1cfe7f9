/*
 * Computes an uppercase hex MD5 of ASCII text and builds a request sign. The sign is a
 * 24-character random salt followed by the DES encryption, keyed by that salt, of a fixed key's
 * MD5 joined with "|" and AppConfig.serverTime.
 */
package com.drarono.cheguwen.utils;

import com.drarono.cheguwen.AppConfig;

import java.security.MessageDigest;

public class Md5Utils {
    /**
     * md5摘要，返回大写十六进制字符串
     */
    public static String md5(String text) {
        byte[] m = null;
        MessageDigest md = null;
        try {
            m = text.getBytes("ascii");
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        md.update(m);
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Masking with 0xff and padding with %02x gives exactly two hex characters per byte,
            // 32 in total.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString().toUpperCase();
    }
    public  static String generateSign() {
        String salt = DesUtils.randomString(24);
        // The salt stays in clear as the first 24 characters of the result. The result is "" if
        // encryption throws.
        String result = "";
        try {
            result = salt + DesUtils.encrypt(md5("PLATFORM_KEY_PLACEHOLDER") + "|" + AppConfig.serverTime, salt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
