// Stand-in for the maker's own library com.feedss.lib (not served): typed access to one named SharedPreferences file.
package com.feedss.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private final SharedPreferences prefs;

    protected PreferenceHelper(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String get(String key, String def) {
        return prefs.getString(key, def);
    }
}
