/*
 * Static helpers shared by the channel: message id generation, small URL string edits, parsing of
 * location payloads, a time sanity check, MD5 hex digests and gif detection. The only state is the
 * id counter, which is atomic so ids can be drawn from any thread.
 */
package com.alibaba.mobileim.channel.util;

import com.alibaba.mobileim.channel.message.MessageItem;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class WXUtil {

    /**
     * The counter starts at a random value, so ids drawn in the same second by separate runs are
     * unlikely to collide.
     */
    private static final AtomicInteger sSequence = new AtomicInteger(new Random().nextInt());

    /**
     * A new message id: the current time in seconds in the high 32 bits (TimeUtils
     * .getMsgTimeFromMsgId reads it back), a running number in the low 32, so later ids are larger.
     */
    public static long getUUID() {
        long seconds = System.currentTimeMillis() / 1000;
        // Masking with 0xffffffffL keeps a negative counter from sign-extending into the time
        // bits: seconds 3 and counter -1 give 0x3_FFFFFFFF.
        return (seconds << 32) | (sSequence.getAndIncrement() & 0xffffffffL);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Gives a scheme to a network address written without one ("//host/a" or "host/a"); addresses
     * with a scheme and local paths stay as they are; null gives "".
     */
    public static String checkHttpUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.length() == 0 || url.contains("://") || url.startsWith("/")) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * Location payload "longitude,latitude,label" (the label may hold commas); the label becomes
     * the content. A payload that does not parse leaves the message as it is.
     */
    public static void convertGeoMsg(String content, MessageItem messageItem) {
        if (content == null) {
            return;
        }
        // The limit of 3 keeps commas inside the label: "120.1,30.2,Lake, North Gate" gives the
        // label "Lake, North Gate".
        String[] parts = content.split(",", 3);
        if (parts.length < 2) {
            return;
        }
        try {
            // Both numbers are parsed before any setter runs, so a bad latitude leaves the message
            // untouched; a payload with just two numbers sets an empty content.
            double longitude = Double.parseDouble(parts[0].trim());
            double latitude = Double.parseDouble(parts[1].trim());
            messageItem.setLongitude(longitude);
            messageItem.setLatitude(latitude);
            messageItem.setContent(parts.length > 2 ? parts[2] : "");
        } catch (NumberFormatException e) {
            WxLog.w("WXUtil", "bad geo message: " + content);
        }
    }

    /**
     * Adds the query parameter "k=v" to url, with '?' or '&' as needed.
     */
    public static StringBuilder appendParam(String url, String param) {
        StringBuilder sb = new StringBuilder(url);
        // url must not be null. "a" gives "a?k=v" and "a?x=1" gives "a?x=1&k=v", while "a?" or
        // "a?x=1&" take the parameter without a new separator.
        if (url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        return sb.append(param);
    }

    /**
     * The url without surrounding blanks and without its #fragment; null gives "".
     */
    public static String clearUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * Drops a '?' (or a '&') left at the end once the parameters after it are removed.
     */
    public static String removeLastQuestionMark(String url) {
        // The check repeats until neither sign ends the url, so "a?&" gives "a".
        while (url != null && (url.endsWith("?") || url.endsWith("&"))) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Checks a stored message time (seconds) against the server time (milliseconds): a time
     * stored in milliseconds is brought to seconds, a time after the server's now is brought back
     * to now. Returns the corrected time, or 0 when the stored one is right.
     */
    public static long checkTime(long time, long serverTimeMillis) {
        long now = serverTimeMillis / 1000;
        // Values above 10^11 are taken as milliseconds: a seconds value reaches that only about
        // 3,000 years after the epoch, a milliseconds value after about 3 years.
        long checked = time > 100000000000L ? time / 1000 : time;
        // A server time below one second makes now 0 and turns off clamping. Example: stored
        // 1,700,000,500,000 with server time 1,700,000,100,000 gives 1,700,000,500, which is past
        // now, so 1,700,000,100 is returned.
        if (now > 0 && checked > now) {
            checked = now;
        }
        // A return of 0 means keep the stored time; any other value is the time to store.
        return checked != time ? checked : 0;
    }

    public static String getMD5Value(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // UTF-8 bytes keep the digest the same on every device; a null value throws
            // NullPointerException.
            byte[] digest = md.digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first, so the result is
                // always 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Local cache file name of a url or path: its MD5.
     */
    public static String getMD5FileName(String urlOrPath) {
        return getMD5Value(urlOrPath);
    }

    /**
     * A gif by its file name (".gif" before any query) or by the "suffix=gif" parameter.
     */
    public static boolean isGif(String content) {
        if (content == null) {
            return false;
        }
        String lower = content.toLowerCase(Locale.US);
        int query = lower.indexOf('?');
        String path = query < 0 ? lower : lower.substring(0, query);
        // Lowercasing lets "A.GIF" match. Only the part before '?' is tested for the extension, so
        // "a.gif?w=1" and "a.jpg?suffix=gif" are gifs and "a.jpg?x=.gif" is not.
        return path.endsWith(".gif") || (query >= 0 && lower.indexOf("suffix=gif", query) > 0);
    }
}
