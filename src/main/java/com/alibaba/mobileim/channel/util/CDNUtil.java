/*
 * Decides whether a URL points at one of a fixed set of CDN hosts by plain substring matching,
 * after excluding one page pattern. Null or empty input gives false.
 */
package com.alibaba.mobileim.channel.util;

import android.text.TextUtils;

public class CDNUtil {
    public static boolean isCDNUrl(String sourceUrl) {
        boolean result = false;
        if (!TextUtils.isEmpty(sourceUrl)) {
            // only urls containing both markers are excluded
            if (sourceUrl.contains("https://content.tmall.com/wow/pegasus")
                    && sourceUrl.contains("tmwxmycontent")) {
                return false;
            }

            String[] cdnBlocks = new String[]{"daily.taobaocdn.net", "img.taobaocdn.net", "taobaocdn.com", "tbcdn.cn", "alicdn.com", "config-vip.taobaocdn.net", "wwimg.alicdn.com"};
            // Matching uses contains, so a host fragment anywhere in the string counts. For
            // example, a query such as ?u=tbcdn.cn also returns true.
            for (String block : cdnBlocks) {
                if (sourceUrl.contains(block)) {
                    result = true;
                    break;
                }
            }

            return result;
        } else {
            return false;
        }
    }
}
