/*
 * Holds two drawable resource ids and a title. LeftMenuAdapter passes icon and moreIcon to
 * setImageResource and title to setText.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

/**
 * One row of MainActivity's left menu: icon, title and the arrow icon at its end.
 */
public class LeftItem implements Serializable {
    private int icon;
    private String title;
    private int moreIcon;

    /**
     * Arguments come in field order: icon, title, then the arrow icon.
     */
    public LeftItem(int icon, String title, int moreIcon) {
        this.icon = icon;
        this.title = title;
        this.moreIcon = moreIcon;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMoreIcon() {
        return moreIcon;
    }

    public void setMoreIcon(int moreIcon) {
        this.moreIcon = moreIcon;
    }
}
