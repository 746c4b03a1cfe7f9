/*
 * Maps a page number to a fragment class in one switch, then either instantiates that class by
 * reflection or returns its fully qualified name, so both public methods always agree for the same
 * number. Numbers not listed, including 0 and 7 to 10, give HomeFragment.
 */
package com.drarono.cheguwen.ui.fragment;

import android.support.v4.app.Fragment;

import com.drarono.cheguwen.ui.price.ClueTabFragment;

/**
 * MainActivity's pages by left-menu position (LeftMenuData's order: home, orders, commission, clues,
 * messages, contacts, settings); 11 is the user info page opened from the menu header.
 */
public class FragmentFactory {

    public static Fragment newInstance(int type) {
        try {
            // Class.newInstance needs a public no-argument constructor; any reflective failure is
            // rethrown unchecked, so callers need no try block.
            return (Fragment) pageClass(type).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFragmentName(int type) {
        return pageClass(type).getName();
    }

    private static Class<?> pageClass(int type) {
        Class<?> page;
        switch (type) {
            case 1:
                page = OrderListFragment.class;
                break;
            case 2:
                page = CommissionFragment.class;
                break;
            case 3:
                page = ClueTabFragment.class;
                break;
            case 4:
                page = NotificationFragment.class;
                break;
            case 5:
                page = ContactsFragment.class;
                break;
            case 6:
                page = SettingFragment.class;
                break;
            case 11:
                page = UserInfoFragment.class;
                break;
            default:
                page = HomeFragment.class;
                break;
        }
        return page;
    }
}
