/*
 * Reads package data through PackageManager (the version name and a manifest meta-data string) and
 * compares dotted version strings part by part as numbers. Lookup failures return fallback values
 * instead of throwing.
 */
package com.drarono.cheguwen.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInfoUtils {
    /**
     * 获取app当前的版本名称
     */
    public static String getAppVersionName(Context context) {
        String verName;
        try {
            // Any failure in the lookup yields an empty string.
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verName = pkgInfo.versionName;
        } catch (Exception e) {
            verName = "";
        }

        return verName;
    }

    public static String getMetaData(Context context, String key) {
        // Null is returned for a null context, an empty key, a missing meta-data bundle, or a key
        // that has no string value.
        String metaDataValue = null;
        if (context == null || TextUtils.isEmpty(key))
            return metaDataValue;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null)
                    metaDataValue = applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaDataValue;
    }

    public static boolean isNewerVersion(String versionBigger, String versionSmaller) {

        // Parts are compared left to right as longs. For example, ("1.10", "1.9") gives true
        // because 10 > 9, and ("1.2", "1.2.1") gives false. An empty or null second version gives
        // true, and identical strings give false. A non-numeric part or a null first version
        // throws, which is caught here and gives false.
        boolean isNewer;

        try {
            isNewer = true;
            String[] biggerParts = versionBigger.split("\\.");
            if (!TextUtils.isEmpty(versionSmaller)) {
                if (!versionSmaller.equals(versionBigger)) {
                    String[] smallerParts = versionSmaller.split("\\.");
                    for (int i = 0; i < Math.min(biggerParts.length, smallerParts.length); i++)
                        if (Long.parseLong(biggerParts[i]) > Long.parseLong(smallerParts[i])) {
                            return isNewer;
                        } else if (Long.parseLong(biggerParts[i]) < Long.parseLong(smallerParts[i])) {
                            return false;
                        }
                    // When the shared parts are equal, the longer string wins, so "1.2.0" is newer
                    // than "1.2".
                    return biggerParts.length > smallerParts.length;
                }
                // Reached only when both strings are identical.
                isNewer = false;
            }
        } catch (Exception e) {
            isNewer = false;
        }

        return isNewer;

    }
}
