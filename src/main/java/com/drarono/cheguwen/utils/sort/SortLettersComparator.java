/*
 * Orders Sortable items by their sort letters, always putting "@" first and "#" last and otherwise
 * using String.compareTo; for example, "#", "B", "@", "A" sorts to "@", "A", "B", "#".
 */
package com.drarono.cheguwen.utils.sort;

import com.drarono.cheguwen.utils.Sortable;

import java.util.Comparator;

public class SortLettersComparator implements Comparator {

    @Override
	public int compare(Object o1, Object o2) {
        return compareSortLetters((Sortable) o1, (Sortable) o2);
	}

    public int compareSortLetters(Sortable o1, Sortable o2) {
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        } else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
            return -1;
        } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
            return 1;
        } else {
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
    
}
