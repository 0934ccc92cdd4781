/*
 * Recognizes item links in message text and extracts their ids, using rules loaded from a bundled
 * XML resource. Until init has run the rule list is empty, and matches, extractItemId and
 * buildItemUrl return false or null. Each rule gives a prefix that must appear, a regular
 * expression that must find a match, and start and end markers around the id; the rules are tried
 * in file order. getInstance supplies the one shared instance.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.utility.UserContext;
import com.milavan.wireless.wangxin.R;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class TaobaoItemUrlMatcher {
    /**
     * Created lazily with double-checked locking; volatile makes the fully built instance visible
     * to other threads.
     */
    private static volatile TaobaoItemUrlMatcher instance;
    private ArrayList<MatchRule> matchRules = new ArrayList<MatchRule>();
    /**
     * Start of every URL that buildItemUrl builds; the encoded user id is appended directly after
     * it.
     */
    private String baseUrl = "http://web.wangwang.taobao.com/tbskip/commodityInfo.do?realm=mobile&unick=";
    private volatile boolean isInited = false;

    public static TaobaoItemUrlMatcher getInstance() {
        if (instance == null) {
            synchronized ("TaobaoItemUrlMatch") {
                if (instance == null) {
                    instance = new TaobaoItemUrlMatcher();
                }
            }
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // Runs once per instance. The flag is set even when parsing fails, so a broken resource is
        // not retried and rules read before the failure stay in the list.
        if (isInited) {
            return;
        }

        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.aliwx_itemmatch);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(inputStream, "utf-8");
            int event = pullParser.getEventType();
            MatchRule matchRule = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String elemName = pullParser.getName();
                        // Each items element starts a new rule that the child tags below fill
                        // through nextText; tags seen before the first items element are ignored
                        // because no rule exists yet.
                        if (TextUtils.equals(elemName, "items")) {
                            matchRule = new MatchRule();
                        } else if (TextUtils.equals(elemName, "querytype")) {
                            if (matchRule != null) {
                                matchRule.setQueryType(pullParser.nextText());
                            }
                        } else if (TextUtils.equals(elemName, "prefix")) {
                            if (matchRule != null) {
                                matchRule.setPrefix(pullParser.nextText());
                            }
                        } else if (TextUtils.equals(elemName, "start")) {
                            if (matchRule != null) {
                                matchRule.setStart(pullParser.nextText());
                            }
                        } else if (TextUtils.equals(elemName, "end")) {
                            if (matchRule != null) {
                                matchRule.setEnd(pullParser.nextText());
                            }
                        } else if (TextUtils.equals(elemName, "idargument")) {
                            if (matchRule != null) {
                                matchRule.setIdArgument(pullParser.nextText());
                            }
                        } else if (TextUtils.equals(elemName, "regular")) {
                            if (matchRule != null) {
                                matchRule.setRegular(pullParser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        elemName = pullParser.getName();
                        // A rule joins the list only when its items element closes.
                        if (TextUtils.equals(elemName, "items")) {
                            if (matchRule != null) {
                                matchRules.add(matchRule);
                            }
                        }
                        break;
                }
                event = pullParser.next();
            }
        } catch (Throwable e) {
            WxLog.w("TaobaoItemUrlMatch", "init", e);
        }

        isInited = true;
    }

    public boolean matches(String msg) {
        if (TextUtils.isEmpty(msg) || matchRules.size() == 0) {
            return false;
        }

        // Both checks run on the text lowercased with the default locale, so a rule's prefix and
        // pattern have to match lowercase text.
        String tempSrcString = msg.toLowerCase(Locale.getDefault());
        int rulesCount = matchRules.size();
        for (int i = 0; i < rulesCount; i++) {
            MatchRule mr = matchRules.get(i);
            // The prefix test gates the regex, which is compiled anew on every call.
            if (tempSrcString.indexOf(mr.getPrefix()) != -1) {
                Pattern p = Pattern.compile(mr.getRegular());
                if (p.matcher(tempSrcString).find()) {
                    return true;
                }
            }
        }

        return false;
    }

    public String extractItemId(String text) {
        if (TextUtils.isEmpty(text) || matchRules.size() == 0) {
            return null;
        }

        String tempSrcString = text.toLowerCase(Locale.getDefault());
        int rulesCount = matchRules.size();
        for (int i = 0; i < rulesCount; i++) {
            MatchRule mr = matchRules.get(i);
            int prefixIndex = tempSrcString.indexOf(mr.getPrefix());
            if (prefixIndex != -1) {
                Pattern p = Pattern.compile(mr.getRegular());
                if (p.matcher(tempSrcString).find()) {
                    // The start marker is searched only after the end of the prefix; if it is
                    // missing, this rule is skipped and the next one is tried. With prefix
                    // "item.", start "id=", end "&" and a regex that finds, "item.x?id=123&y=1"
                    // yields "123".
                    int startIndex = tempSrcString.indexOf(mr.getStart(), prefixIndex + mr.getPrefix().length());
                    if (startIndex != -1) {
                        String restString = tempSrcString.substring(startIndex + mr.getStart().length());
                        int endIndex = restString.indexOf(mr.getEnd());
                        if (endIndex != -1) {
                            return restString.substring(0, endIndex);
                        } else {
                            // Without an end marker the id runs to the end of the text.
                            return restString;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Extracts the id as extractItemId does, then builds baseUrl, the GBK-encoded short user id,
     * "&", idArgument, "=" and the id. For idArgument "id" and id "123" the tail is "&id=123", and
     * the id is appended in the lowercase form it was extracted in.
     */
    public synchronized String buildItemUrl(final com.alibaba.mobileim.utility.UserContext userContext, final String text) {
        if (TextUtils.isEmpty(text) || matchRules.size() == 0) {
            return null;
        }

        String tempSrcString = text.toLowerCase(Locale.getDefault());
        StringBuilder result = new StringBuilder();
        int rulesCount = matchRules.size();
        for (int i = 0; i < rulesCount; i++) {
            MatchRule mr = matchRules.get(i);
            int prefixIndex = tempSrcString.indexOf(mr.getPrefix());
            if (prefixIndex != -1) {
                Pattern p = Pattern.compile(mr.getRegular());
                if (p.matcher(tempSrcString).find()) {
                    int startIndex = tempSrcString.indexOf(mr.getStart(), prefixIndex + mr.getPrefix().length());
                    if (startIndex != -1) {
                        int endIndex;
                        String itemId;
                        String restString = tempSrcString.substring(startIndex + mr.getStart().length());
                        endIndex = restString.indexOf(mr.getEnd());
                        if (endIndex != -1) {
                            itemId = restString.substring(0, endIndex);
                        } else {
                            itemId = restString;
                        }
                        String uid = "";
                        // Any failure here, including a null userContext, leaves uid empty and the
                        // URL is still built.
                        try {
                            uid = URLEncoder.encode(userContext.getShortUserId(), "GBK");
                        } catch (Exception e) {
                        }
                        result.append(baseUrl).append(uid).append("&").append(mr.getIdArgument()).append("=").append(itemId);
                        return result.toString();
                    }
                }
            }
        }

        return null;
    }

    /**
     * One parsed rule; each field holds the raw text of its XML tag.
     */
    public class MatchRule {
        private String queryType;
        private String prefix;
        private String start;
        private String end;
        private String idArgument;
        private String regular;

        public MatchRule() {

        }

        public void setQueryType(String queryType) {
            this.queryType = queryType;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public String getIdArgument() {
            return idArgument;
        }

        public void setIdArgument(String idArgument) {
            this.idArgument = idArgument;
        }

        public String getRegular() {
            return regular;
        }

        public void setRegular(String regular) {
            this.regular = regular;
        }
    }
}
