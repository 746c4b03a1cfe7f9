/*
 * Wraps one private SharedPreferences file, storing strings run through ByteCodec with key 25 so
 * they are not kept as plain text. Writes accumulate in one shared editor until commitChanges
 * runs.
 */
package com.velraria.identity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SecurePrefs {
    /**
     * prefs and editor are assigned by init, which must run before any other call.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static void init(Context ctx) {
        prefs = ctx.getSharedPreferences("SecurePrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static String readSecure(String key, String defaultValue) {
        // A missing key and a stored empty string both return defaultValue; a stored value that
        // fails to decode comes back as an empty string.
        String result = prefs.getString(key, "");
        if (!TextUtils.isEmpty(result)) {
            result = ByteCodec.decode(result, 25);
        } else {
            result = defaultValue;
        }

        return result;
    }

    public static void writeSecure(String key, String value) {
        String sValue = ByteCodec.encode(value, 25);
        editor.putString(key, sValue);
    }

    public static void commitChanges() {
        // commit writes synchronously and returns whether it succeeded, but that result is ignored
        // here.
        editor.commit();
    }
}
