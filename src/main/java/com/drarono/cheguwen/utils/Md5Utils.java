package com.drarono.cheguwen.utils;

import com.drarono.cheguwen.AppConfig;

import java.security.MessageDigest;

public class Md5Utils {
    /**
     * md5摘要，返回大写十六进制字符串
     */
    public static String md5(String sMI) {
        byte[] m = null;
        MessageDigest md = null;
        try {
            m = sMI.getBytes("ascii");
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        md.update(m);
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString().toUpperCase();
    }
    public  static String generateSign() {
        String KEY2 = DesUtils.randomString(24);
        String result = "";
        try {
            result = KEY2 + DesUtils.encrypt(md5("PLATFORM_KEY_PLACEHOLDER") + "|" + AppConfig.serverTime, KEY2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
