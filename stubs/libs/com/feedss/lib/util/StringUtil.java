// Stand-in for the maker's own library com.feedss.lib (not served): string checks.
package com.feedss.lib.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
