/*
 * Immutable pair: an int icon resource and a title, both stored as given.
 */
package com.IxbeNex;

/**
 * One row of the main screen's drawer: an icon and a title.
 */
public class NavItem {
    private int iconRes;
    private String title;

    public NavItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
