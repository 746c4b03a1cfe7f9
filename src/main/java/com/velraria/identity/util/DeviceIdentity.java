/*
 * Builds a device identifier, and a token that combines it with a bitmask of which of four fixed
 * packages are installed. getDeviceToken calls getDeviceId, which tries the telephony device id,
 * then an MD5 of the Wi-Fi MAC address, then an MD5 of a random UUID kept in SecurePrefs under
 * "PhoneGuid". Both results are cached in static fields for the life of the process, so later
 * calls skip the system services and package lookups.
 */
package com.velraria.identity.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdentity {

    /**
     * Holds the cached id; while it is null or empty, getDeviceId recomputes it on each call.
     */
    private static String deviceId;

    private static int installedAppFlags = -1;      // -1 until cached; bits 1, 2, 4 and 8 mark which of the four checked packages are installed


    /**
     * Returns "2;<id>;<flags>", for example "2;<id>;5" when the first and third packages are
     * installed (1 + 4). The flags are computed only on the first call, so later installs or
     * removals are not reflected.
     */
    public static String getDeviceToken(Context ctx) {
        int appInstallFlags = 0;
        String id = getDeviceId(ctx);
        if (DeviceIdentity.installedAppFlags != -1) {
            appInstallFlags = DeviceIdentity.installedAppFlags;
        } else {
            if (isPackageInstalled(ctx, "com.easypass.maiche"))
                appInstallFlags += 1;
            if (isPackageInstalled(ctx, "com.easypass.maiche.dealer"))
                appInstallFlags += 2;
            if (isPackageInstalled(ctx, "com.huimaiche.consultant"))
                appInstallFlags += 4;
            if (isPackageInstalled(ctx, "com.huimaiche.bcc"))
                appInstallFlags += 8;
            DeviceIdentity.installedAppFlags = appInstallFlags;
        }
        return "2;" + id + ";" + appInstallFlags;
    }

    // Device id, falling back to a hashed MAC address, then to a stored random id
    public static String getDeviceId(Context ctx) {
        if (!TextUtils.isEmpty(deviceId))
            return deviceId;

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        DeviceIdentity.deviceId = tm.getDeviceId();
        // A null id, an empty one, the text "null", or the fifteen-zero value all count as missing
        // and fall through to the MAC address.
        if (isNullOrEmpty(DeviceIdentity.deviceId) || "000000000000000".equalsIgnoreCase(DeviceIdentity.deviceId)) {
            DeviceIdentity.deviceId = getMacAddress(ctx);
            if (isNullOrEmpty(DeviceIdentity.deviceId)) {
                // init must run before readSecure, because the static prefs field is assigned only
                // there.
                SecurePrefs.init(ctx);
                DeviceIdentity.deviceId = SecurePrefs.readSecure("PhoneGuid", "");
                if (isNullOrEmpty(DeviceIdentity.deviceId)) {
                    String temp = DeviceIdentity.generateRandomId();
                    try {
                        temp = md5Hex(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The hashed UUID is stored encoded and committed, so the same id is read back
                    // after a restart, when the static cache is empty again.
                    SecurePrefs.writeSecure("PhoneGuid", temp);
                    SecurePrefs.commitChanges();
                    DeviceIdentity.deviceId = temp;
                }
            } else {
                try {
                    // The MAC value arriving here is already an MD5 digest from getMacAddress, so
                    // the id becomes the MD5 of that digest.
                    DeviceIdentity.deviceId = md5Hex(DeviceIdentity.deviceId);
                } catch (Exception e) {
                }
            }
        }
        return DeviceIdentity.deviceId;
    }

    /**
     * Synchronized on the class so two callers can't interleave the enable, read and disable
     * steps. It returns the MD5 of the MAC, or the raw null or empty value unchanged.
     */
    synchronized private static String getMacAddress(Context ctx) {
        String result = null;
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifi.isWifiEnabled();
        if (!enabled) {
            // Switch Wi-Fi on to read the MAC address, then off again

            wifi.setWifiEnabled(true);
            result = wifi.getConnectionInfo().getMacAddress();
            wifi.setWifiEnabled(false);
        } else {
            result = wifi.getConnectionInfo().getMacAddress();
        }
        if (!isNullOrEmpty(result)) {
            try {
                result = md5Hex(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    private static boolean isNullOrEmpty(String param) {
        // The literal text "null" also counts as empty.
        return param == null || param.length() <= 0 || param.equals("null");
    }

    // Random UUID string
    private static String generateRandomId() {
        return UUID.randomUUID().toString();
    }

    // Lowercase 32-character MD5 hex digest
    private static String md5Hex(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md.update(str.getBytes());
            byte[] b = md.digest();

            // Two hex characters per digest byte
            char[] charArray = new char[32];
            int index = 0;
            for (int i = 0; i < 16; i++) {
                byte b1 = b[i];
                // For byte 0xA7, b1 widens to int -89 before the shift, but the mask keeps only
                // the low four bits of the result, 0xA, so this writes 'a' and the next line
                // writes '7'.
                charArray[index++] = hexDigits[b1 >>> 4 & 0xf];
                charArray[index++] = hexDigits[b1 & 0xf];
            }

            return new String(charArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isPackageInstalled(Context ctx, String packageNameToBeChecked) {
        PackageInfo result = null;
        PackageManager pm = ctx.getPackageManager();
        try {
            // A NameNotFoundException leaves result null, which is reported as not installed.
            result = pm.getPackageInfo(packageNameToBeChecked, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result != null;
    }
}
