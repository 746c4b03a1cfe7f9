/*
 * Converts bytes to uppercase hex and back, and layers a reversible byte transform on top. encode
 * turns a string's UTF-8 bytes into complemented, key-shifted bytes written as hex, and decode
 * undoes each step in reverse order. SecurePrefs uses the pair with a key of 25 to store its
 * values.
 */
package com.velraria.identity.util;

import android.text.TextUtils;

import java.util.Locale;

public class ByteCodec {

    public static String toHex(byte[] buf) {
        String hex = "";
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps negative bytes into 0..255, so byte -1 becomes "ff" and then
            // "FF"; single digits get a leading zero, so each byte is exactly two characters.
            String s = Integer.toHexString(buf[i] & 0xFF).toUpperCase(Locale.US);
            if (s.length() == 1) {
                s = "0" + s;
            }
            hex += s;
        }
        return hex;
    }

    public static byte[] fromHex(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        int len = s.length();
        // Empty or odd-length input yields null rather than a partial array; a pair that isn't hex
        // makes Integer.decode throw, which also returns null.
        if (len == 0 || len % 2 == 1) {
            return null;
        }
        byte[] data = new byte[len / 2];
        try {
            for (int i = 0; i < s.length(); i += 2) {
                String v = "0x" + s.substring(i, i + 2);
                Integer vInt = Integer.decode(v);
                data[i / 2] = (byte) vInt.intValue();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Complements each UTF-8 byte, adds the key, and hex-encodes the result
    public static String encode(String param, int key) {
        try {
            String result = "";
            if (!TextUtils.isEmpty(param)) {
                byte[] buf = param.getBytes("UTF-8");
                byte[] new_buf = new byte[buf.length];
                for (int i = 0; i < buf.length; i++) {
                    byte ee = buf[i];
                    // Worked example with key 25: 'A' is 65, ~65 is -66, plus 25 is -41, stored as
                    // byte 0xD7 and written as "D7".
                    new_buf[i] = (byte) (~ee + key);
                }
                result = toHex(new_buf);
            }
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }

    // Reverses encode: hex-decodes, subtracts the key and complements each byte
    public static String decode(String param, int key) {
        try {
            String result = "";
            if (!TextUtils.isEmpty(param)) {
                byte[] buf = fromHex(param);
                // If param is odd-length or not hex, fromHex returns null and buf.length throws,
                // so the catch returns an empty string.
                byte[] new_buf = new byte[buf.length];
                for (int i = 0; i < buf.length; i++) {
                    // Byte arithmetic wraps modulo 256, so this inverts encode for any key: 0xD7
                    // is -41, minus 25 is -66, and ~(-66) is 65, 'A'.
                    byte eee = (byte) (buf[i] - key);
                    new_buf[i] = (byte) (~eee);
                }
                result = new String(new_buf, "UTF-8");
            }
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }
}
