/*
 * Shares with every implementer a pattern that matches one character from U+4E00 through U+9FA5.
 */
package unnamed;

import java.util.regex.Pattern;

public interface ChineseCharMatcher<T> {
    public static final Pattern CHINESE_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");
}
