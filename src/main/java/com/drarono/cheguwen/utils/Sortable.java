/*
 * Lets list items expose the letters they are sorted by.
 */
package com.drarono.cheguwen.utils;

public interface Sortable {
    /**
     * Returns the letters used to sort this object
     */
    String getSortLetters();

}
