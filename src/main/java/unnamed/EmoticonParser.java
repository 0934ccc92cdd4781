/*
 * Replaces emoticon keys in text with image spans, using the base emoticon set from
 * EmoticonManager. parser uses one regex, built from all base keys, to span every match in a copy
 * of the text. setEmoticonSpan puts one 18sp image on a given range of a TextView's editable text.
 * lastEmoticonIndex checks whether the text ends with a key that starts at the last "/:".
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses emoticon keys in text into image spans.
 */
public class EmoticonParser {
    /**
     * Built once when the class loads, so the set of keys is read from EmoticonManager a single
     * time.
     */
    private final static Pattern mPattern = getEmotionTextPattern();

    /**
     * Each key is quoted so that characters such as "/" or ":" match literally. For keys A and B
     * the result is (\QA\E|\QB\E), where the trailing "|" has been replaced by ")".
     */
    public static Pattern getEmotionTextPattern() {
        StringBuilder regex = new StringBuilder();
        regex.append('(');

        for (EmoticonItem item : EmoticonManager.getInstance().getBaseEmoticons()) {
            regex.append(Pattern.quote(item.getKey())).append('|');
        }

        regex.replace(regex.length() - 1, regex.length(), ")");
        return Pattern.compile(regex.toString());
    }

    /**
     * Replace emotion key into base_resource image span
     *
     * @param context          Context
     * @param emotionMessage emotion message includes emotion key
     * @return spannable with base image emotion
     */
    public static CharSequence parser(final Context context, final CharSequence emotionMessage) {
        // Spans are added to a copy, so the caller's text is left unchanged, and text without keys
        // comes back with no spans.
        SpannableStringBuilder emotionSpan = new SpannableStringBuilder(emotionMessage);

        try {
            Matcher matcher = mPattern.matcher(emotionMessage);

            while (matcher.find()) {
                String key = matcher.group();
                int resId = EmoticonManager.getInstance().getBaseEmoticonResId(key);

                emotionSpan.setSpan(new ImageSpan(context, resId),
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (java.lang.NoSuchFieldError e) {
            // A NoSuchFieldError stops the scan. It is logged, and the spans set before it are
            // kept.
            AppLogger.e("IM_EMOTICON_PARSER", e.toString(), e);
        }

        return emotionSpan;
    }

    public static void setEmoticonSpan(Context context, TextView textView, EmoticonItem item, int start, int end) {
        Editable editable = textView.getEditableText();

        // The range must be non-empty and lie inside the editable text, otherwise nothing is set.
        if (start < end && end <= editable.length()) {
            ImageSpan imageSpan = null;

            try {
                Drawable drawable = context.getResources().getDrawable(item.getResId());
                // The drawable is bounded to an 18sp square converted to pixels, because an
                // ImageSpan draws at the drawable's bounds.
                int size = DisplayUtil.sp2px(context, 18);
                drawable.setBounds(0, 0, size, size);
                imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (imageSpan != null) {
                editable.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Finds an emoticon key at the end of the text.
     *
     * @param msg text to check
     * @return -1  if the text does not end with an emoticon key,
     *         >=0 the index where that emoticon key starts
     */
    public static int lastEmoticonIndex(String msg) {
        int result = -1;

        // Text shorter than the shortest base key cannot end with one.
        if (msg.length() >= EmoticonManager.getInstance().getMinBaseEmoticonKeyLength()) {
            int lastIndex = msg.lastIndexOf("/:");
            // The tail from the last "/:" must be no longer than the longest key. For "hi/:)" with
            // a maximum of 4, lastIndex is 2 and the tail length is 3, so isBaseEmoticon decides.
            // Without "/:", lastIndex is -1 and the lastIndex >= 0 test rejects the text.
            if (msg.length() - lastIndex <= EmoticonManager.getInstance().getMaxBaseEmoticonKeyLength()
                    && lastIndex >= 0 && lastIndex <= msg.length()) {
                String emoticonKey = msg.substring(lastIndex);

                if (EmoticonManager.getInstance().isBaseEmoticon(emoticonKey)) {
                    result = lastIndex;
                }
            }
        }

        return result;
    }
}
