/*
 * Decides once per process whether the ROM has any of three version properties and caches the
 * answer in flag. isEMUI also stores the API-level property in emuiLevel, which isHigherThanEMUI5
 * reads, so that check depends on isEMUI having run. On either of the two listed brands, the first
 * check after installation also reports each of those properties through a counter.
 */
package com.alibaba.wxlib.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.Map;

public class EMUICheckUtil {

    private static final String KEY_BRAND = "ro.product.brand";
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    private static final String KEY_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";
    private static final String KEY_EMUI_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_HUAWEI_BRAND = "huawei";
    private static final String KEY_HONOR_BRAND = "honor";

    public static String emuiLevel;

    /**
     * -1 not yet checked, 1 found, 0 not found or the check threw; once set, isEMUI returns it
     * without reading properties again.
     */
    private static int flag = -1;

    public static boolean isEMUI() {
        boolean isEMUI = false;
        RomBuildProperties properties = null;
        try {
            if(flag != -1) return flag == 1;
            properties = RomBuildProperties.getInstance();
            emuiLevel = properties.getProperty(KEY_EMUI_LEVEL);
            if((KEY_HONOR_BRAND.equalsIgnoreCase(Build.BRAND) || KEY_HUAWEI_BRAND.equalsIgnoreCase(Build.BRAND))
                    && FirstTimeUtil.isFirstTimeAfterInstallation(FirstTimeUtil.FirstTimeAction.HW_EMUI_MONITOR)){
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    if(KEY_EMUI_LEVEL.equals(entry.getKey())
                            || KEY_EMUI_VERSION.equals(entry.getKey())
                            || KEY_CONFIG_HW_SYS_VERSION.equals(entry.getKey())){
                        AppMonitorWrapper.counterCommit("System", "EMUI",entry.getKey() + "_" + entry.getValue(),1);
                    }
                }

            }
            // True if at least one of the three properties is present, whatever its value.
            isEMUI = !(properties.getProperty(KEY_EMUI_VERSION, null) == null && properties.getProperty(KEY_CONFIG_HW_SYS_VERSION, null) == null && properties.getProperty(KEY_EMUI_LEVEL, null) == null);
            flag = isEMUI? 1 : 0;
        } catch (Exception e) {
            isEMUI = false;
            flag = 0;
        } finally {
            if(properties != null) {
                // Skipped on the cached path, where properties is still null.
                properties.close();
            }
        }

        return isEMUI;
    }

    public static boolean isHigherThanEMUI5(){
      if(TextUtils.isEmpty(emuiLevel)) return false;
      else {
          String emui5 = "11";
          // This is a numeric comparison: "11" and "12" pass, "9" and "10" do not.
          try {
              return Integer.parseInt(emuiLevel.trim()) >= Integer.parseInt(emui5);
          } catch (NumberFormatException e) {
              return false;
          }
      }
    }
}
