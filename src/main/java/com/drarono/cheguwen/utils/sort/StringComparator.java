/*
 * Orders strings with "@" before everything else and "#" after everything else, and any other
 * values by String.compareTo; null arguments throw NullPointerException.
 */
package com.drarono.cheguwen.utils.sort;

import java.util.Comparator;

public class StringComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareStrings((String) o1, (String) o2);
    }

    public int compareStrings(String o1, String o2) {
        if (o1.equals(o2)) {
            return 0;
        } else if (o1.equals("@") || o2.equals("#")) {
            return -1;
        } else if (o1.equals("#") || o2.equals("@")) {
            return 1;
        } else {
            return o1.compareTo(o2);
        }
    }
}
