/*
 * Process-wide static settings read by the roaming sync. The parser and the image patterns are
 * held in volatile fields and always replaced whole, never changed in place, so readers on other
 * threads see either the old settings or the new ones. Until a parser is set, a cloud type is used
 * as its own protocol. Until initDomainCache runs, the pattern list is empty and no url counts as
 * an image url.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Settings of the roaming sync: how a roaming message's cloud type maps to the protocol of its
 * payload (0: a packed MessageBody), and the image url patterns of the known image domains (from
 * the client config).
 */
public class CloudChatSyncUtil {
    private static final String TAG = "CloudChatSyncUtil";

    public interface ProcotolTypeParser {
        int parseProcotolType(int cloudType);
    }

    private static volatile ProcotolTypeParser sParser;
    private static volatile List<Pattern> sImageDomains = new ArrayList<Pattern>();

    public static void setProcotolTypeParser(ProcotolTypeParser parser) {
        sParser = parser;
    }

    /** The payload protocol of a roaming message of the given cloud type; without a parser the type itself. */
    public static int getProcotolType(int cloudType) {
        ProcotolTypeParser parser = sParser;
        // The volatile field is read once into a local, so a concurrent
        // setProcotolTypeParser(null) between the check and the call cannot cause a
        // NullPointerException.
        return parser == null ? cloudType : parser.parseProcotolType(cloudType);
    }

    /** Takes the three image url regexes of the config; empty or invalid ones are left out. */
    public static void initDomainCache(String regex1, String regex2, String regex3) {
        List<Pattern> patterns = new ArrayList<Pattern>();
        // The regexes are tried in argument order. A regex that fails to compile is only logged,
        // and the other regexes are still used.
        for (String regex : new String[]{regex1, regex2, regex3}) {
            if (!TextUtils.isEmpty(regex)) {
                try {
                    patterns.add(Pattern.compile(regex));
                } catch (PatternSyntaxException e) {
                    WxLog.w(TAG, "bad image url regex " + regex);
                }
            }
        }
        // The list is built completely and then published with one volatile write, so a reader
        // iterating the old list is not disturbed.
        sImageDomains = patterns;
    }

    /** True when the url belongs to one of the configured image domains. */
    public static boolean isImageDomainUrl(String url) {
        if (url == null) {
            return false;
        }
        for (Pattern p : sImageDomains) {
            // find() matches anywhere in the url, so a pattern without anchors matches a domain in
            // the middle of a full url.
            if (p.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }
}
