/*
 * Orders SortContact objects by phone number parsed as a long, largest first; a phone that isn't a
 * plain integer makes Long.parseLong throw NumberFormatException.
 */
package com.drarono.cheguwen.utils.sort;

import com.drarono.cheguwen.bean.SortContact;

import java.util.Comparator;

public class PhoneComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return comparePhone((SortContact) o1, (SortContact) o2);
    }

    public int comparePhone(SortContact s1, SortContact s2) {
        long a = Long.parseLong(String.valueOf(s1.getPhone()));
        long b = Long.parseLong(String.valueOf(s2.getPhone()));
        if (a < b)
            return 1;
        else if (a > b)
            return -1;
        else
            return 0;
    }
}
