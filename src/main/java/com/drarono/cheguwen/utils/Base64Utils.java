/*
 * Converts bytes to and from Base64 text with '=' padding. encode turns every three input bytes
 * into four characters and adds a space after every 15 groups. decode sends the string through
 * decodeInto, which skips whitespace before each four-character group and maps each character back
 * to its value with decodeChar.
 */
package com.drarono.cheguwen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * BASE64 相关工具
 */

public class Base64Utils {
    /**
     * The index is the six-bit value: 0-25 uppercase, 26-51 lowercase, 52-61 digits, 62 '+' and 63
     * '/'. decodeChar must compute the same mapping in reverse.
     */
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    public static String encode(byte s[]) {
        int len = s.length;
        StringBuilder dst = new StringBuilder(s.length * 3 / 2);
        int i = 0;
        int time = 0;
        for (i = 0; i + 3 <= len; i += 3) {
            // Packs three bytes big-endian into 24 bits; the & 0xff stops negative bytes from
            // sign-extending into the upper bits.
            int val = ((s[i] & 0xff) << 16) | ((s[i + 1] & 0xff) << 8) | (s[i + 2] & 0xff);
            dst.append(alphabet[(val >> 18) & 0x3f]);
            dst.append(alphabet[(val >> 12) & 0x3f]);
            dst.append(alphabet[(val >> 6) & 0x3f]);
            dst.append(alphabet[val & 0x3f]);

            // a space after every 15 groups
            ++time;
            // Fifteen groups are 60 characters, so each space falls between two groups, where
            // decodeInto's whitespace skip drops it.
            if (time >= 15) {
                time = 0;
                dst.append(" ");
            }
        }
        // Two leftover bytes give three characters and one '='. For "Ma" (0x4D, 0x61), val is
        // 0x4D6100, whose six-bit groups 19, 22 and 4 give "TWE=".
        if (i + 2 == len) {
            int val = ((s[i] & 0xff) << 16) | ((s[i + 1] & 0xff) << 8);
            dst.append(alphabet[(val >> 18) & 0x3f]);
            dst.append(alphabet[(val >> 12) & 0x3f]);
            dst.append(alphabet[(val >> 6) & 0x3f]);
            dst.append("=");
        } else if (i + 1 == len) {
            int val = (s[i] & 0xff) << 16;
            dst.append(alphabet[(val >> 18) & 0x3f]);
            dst.append(alphabet[(val >> 12) & 0x3f]);
            dst.append("==");
        }
        return dst.toString();
    }

    /**
     * Returns the decoded value of a single Base64 character. The character
     * must be in the "approved" base 64 alphabetic range.
     **/
    private static int decodeChar(char c) {
        // 'A' is 65, 'a' is 97 and '0' is 48, so the three ranges map to 0-25, 26-51 and 52-61.
        if (c >= 'A' && c <= 'Z') { // 'A'-'Z'
            return c - 65;
        } else if (c >= 'a' && c <= 'z') { // 'a' - 'z'
            return c - 97 + 26;
        } else if (c >= '0' && c <= '9') { // '0' - '9'
            return c - 48 + 26 + 26;
        } else {
            switch (c) {
                case '+': {
                    return 62;
                }
                case '/': {
                    return 63;
                }
                case '=': { // Padding, exactly what it says on the tin
                    // Padding counts as zero bits, and decodeInto stops writing when it sees it.
                    return 0;
                }
                default:
                    // Any other character, whitespace included, is rejected, so whitespace is only
                    // tolerated where decodeInto skips it.
                    throw new RuntimeException("unexpected code: " + c);
            }
        }
    }

    /**
     * Decodes a valid Base64 string.
     **/
    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeInto(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static void decodeInto(String base64, OutputStream bos) throws IOException {
        int len = base64.length();
        int i = 0;

        // Decode
        while (true) {
            // skip non-symbol characters
            while (i < len && base64.charAt(i) <= ' ')
                i++;

            if (i == len)
                break;

            // Reads one full four-character group. For "TWE=" this is 19<<18 + 22<<12 + 4<<6 + 0,
            // which yields 0x4D, then 0x61, and then stops on the '='.
            int tri = (decodeChar(base64.charAt(i)) << 18) + (decodeChar(base64.charAt(i + 1)) << 12)
                    + (decodeChar(base64.charAt(i + 2)) << 6) + (decodeChar(base64.charAt(i + 3)));

            bos.write((tri >> 16) & 255);
            // A '=' in the third position means the group held one byte; in the fourth position it
            // means two.
            if (base64.charAt(i + 2) == '=')
                break;
            bos.write((tri >> 8) & 255);
            if (base64.charAt(i + 3) == '=')
                break;
            bos.write(tri & 255);
            i += 4;
        }
    }

}
