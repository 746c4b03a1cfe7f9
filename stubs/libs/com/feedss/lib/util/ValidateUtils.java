// Stand-in for the maker's own library com.feedss.lib (not served): input checks for phone numbers, passwords, names and ID cards.
package com.feedss.lib.util;

import java.util.regex.Pattern;

public class ValidateUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dXx]$");
    private static final Pattern NAME_CHARS = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]+$");
    private static final Pattern NAME_LETTERS = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z]*$");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    /** Mainland mobile number: 11 digits starting with 1[3-9]. */
    public static boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s.trim()).matches();
    }

    /** 6 to 16 letters or digits. */
    public static boolean isPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }

    /** 18-character resident ID whose last character is the ISO 7064 MOD 11-2 check of the first 17. */
    public static boolean isIdCard(String s) {
        if (s == null || !ID_CARD.matcher(s).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK.charAt(sum % 11) == Character.toUpperCase(s.charAt(17));
    }

    /** True for a name that is all digits or holds spaces or other special characters. */
    public static boolean isInvalidName(String s) {
        return s == null || !NAME_CHARS.matcher(s).matches() || s.matches("\\d+");
    }

    /** True when the text holds anything but Chinese characters and letters (digits included). */
    public static boolean hasIllegalChars(String s) {
        return s != null && !NAME_LETTERS.matcher(s).matches();
    }
}
