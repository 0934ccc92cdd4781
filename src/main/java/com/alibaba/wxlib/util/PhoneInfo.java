/*
 * Collects device identifiers and hardware facts, reading fresh from the system on every call.
 * Calls the system can refuse catch every Exception and return null, so a missing permission shows
 * up as null, not a SecurityException. getCPUInfo falls back to Build.HARDWARE instead.
 */
package com.alibaba.wxlib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;

/**
 * Device facts for device registration and logs. Identifiers the system withholds (no
 * permission, newer Android) come back as null.
 */
public class PhoneInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getOriginalImei(Context context) {
        try {
            // getSystemService may return null on a device without telephony, which the next line
            // handles before getDeviceId.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getOriginalImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Unlike the others this call is not wrapped in try, so a null context throws.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * MAC address of the Wi-Fi interface (wlan0), "aa:bb:..." form.
     */
    public static String getLocalMacAddress(Context context) {
        try {
            // Only wlan0 is probed; a Wi-Fi interface under another name gives null.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Example: byte -86 becomes 170 and prints as aa, and %02x keeps the leading zero,
                // so 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The processor's name from /proc/cpuinfo ("Hardware" or "model name"), else Build.HARDWARE.
     */
    public static String getCPUInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Only lines with a colon after the first character are split. The key is
                    // trimmed, so tab padding before the colon still matches, and the first
                    // matching line wins.
                    String key = line.substring(0, colon).trim();
                    if ("Hardware".equals(key) || "model name".equals(key)) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        } catch (Exception e) {
            // unreadable: fall back to the build value
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached when the file cannot be read or has neither key.
        return Build.HARDWARE;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNum() {
        try {
            // On O and later getSerial needs the phone-state permission and throws
            // SecurityException without it, which becomes null here.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (Exception e) {
            return null;
        }
    }
}
