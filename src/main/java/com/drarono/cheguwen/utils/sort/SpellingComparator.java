/*
 * Orders DBLocation objects by the upper-cased first letter of their spelling, putting empty or
 * null spellings before non-empty ones.
 */
package com.drarono.cheguwen.utils.sort;

import android.text.TextUtils;

import com.drarono.cheguwen.bean.DBLocation;

import java.util.Comparator;

public class SpellingComparator implements Comparator {

    @Override
	public int compare(Object o1, Object o2) {
        return compareSpelling((DBLocation) o1, (DBLocation) o2);
	}

    public int compareSpelling(DBLocation o1, DBLocation o2) {
        int ret = 0;
        String spelling1 = o1.getSpelling();
        String spelling2 = o2.getSpelling();
        // Two empty spellings compare as equal, returning 0.
        if (!TextUtils.isEmpty(spelling1) || !TextUtils.isEmpty(spelling2)) {
            if (TextUtils.isEmpty(spelling1)) {
                ret = -1;
            } else if (TextUtils.isEmpty(spelling2)) {
                ret = 1;
            } else {
                String letter1 = "";
                String letter2 = "";
                try {
                    // Only the first character counts, so "beijing" and "Baoding" both yield "B"
                    // and compare as 0, which leaves their relative order to the sort's stability.
                    letter1 = spelling1.toUpperCase().substring(0, 1);
                    letter2 = spelling2.toUpperCase().substring(0, 1);
                } catch (Exception e) {
                    System.out.println("某个str为\" \" 空");
                }
                ret = letter1.compareTo(letter2);
            }
        }
        return ret;
    }

}
