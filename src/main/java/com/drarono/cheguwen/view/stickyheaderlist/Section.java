/*
 * Holds a titled list of items and orders sections so that a "★" title sorts ahead of the others
 * and a "#" title sorts after them. All remaining titles are ordered by String.compareTo.
 */
package com.drarono.cheguwen.view.stickyheaderlist;

import java.util.List;

public class Section<T> implements Comparable{
    private String title;
    private List<T> items;

    @Override
    public int compareTo(Object another) {
        return compareSections((Section) another);
    }

    public Section(String title, List<T> items)
    {
        this.title = title;
        this.items = items;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Section)) return false;

        Section section = (Section) o;

        // Equality and hashCode use only the title, so two sections with the same title but
        // different items are equal. The title must be non-null, because both methods call into
        // it.
        return title.equals(section.title);
    }

    @Override
    public int hashCode()
    {
        return title.hashCode();
    }

    public String getTitle()
    {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Example: "★" against "A" gives -1, "#" against "B" gives 1, and "A" against "B" gives
     * String.compareTo's negative value.
     */
    public int compareSections(Section that){
        int cmp = 1;
        if(that == null ||this ==that||this.title.equals("★") ||that.title.equals("#"))
            cmp = -1;
        else if(this.title.equals("#") || that.title.equals("★"))
            cmp =1;
        else
            cmp = this.title.compareTo(that.title);
        return cmp;
    }
}
