/*
 * Decides MIUI once by probing three system properties and caches the answer in a three-state
 * flag.
 */
package com.alibaba.wxlib.util;

/**
 * Whether the ROM is MIUI (the Xiaomi push plugin needs it), from the MIUI keys of build.prop.
 * Read once per process, like EMUICheckUtil.
 */
public class MIUICheckUtil {

    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    /**
     * -1 means not yet known, 1 MIUI, 0 not MIUI. There is no synchronization, so two first
     * callers may both probe.
     */
    private static int flag = -1;

    public static boolean isMIUI() {
        if (flag != -1) {
            return flag == 1;
        }
        RomBuildProperties properties = null;
        try {
            properties = RomBuildProperties.getInstance();
            // Any one of the keys being present is enough. An exception while reading counts as
            // not MIUI and is cached like a real answer.
            flag = (properties.getProperty(KEY_MIUI_VERSION_CODE) != null
                    || properties.getProperty(KEY_MIUI_VERSION_NAME) != null
                    || properties.getProperty(KEY_MIUI_INTERNAL_STORAGE) != null) ? 1 : 0;
        } catch (Exception e) {
            flag = 0;
        } finally {
            if (properties != null) {
                properties.close();
            }
        }
        return flag == 1;
    }
}
