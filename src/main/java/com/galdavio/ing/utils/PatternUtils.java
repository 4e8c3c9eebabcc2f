/*
 * Holds regular expressions for site links, @mentions, #topics# and form fields, plus helpers that
 * pull ids from links or test input. Each matchX helper finds the first occurrence anywhere in the
 * string with its compiled Pattern. It returns capture group 2, the part after the host and path
 * prefix, or null when nothing matches. The String constants repeat those patterns as raw regexes
 * and add anchored validation patterns for ids, passwords, emails, IPs, colors and HTML tags.
 */
package com.galdavio.ing.utils;

import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PatternUtils
 *
 */
public class PatternUtils {

    public static final String TAG = PatternUtils.class.getSimpleName();

    public static final boolean DEBUG = false;

    public static final String DOMAIN_FM = "http://douban.fm";

    public static final String DOMAIN_M_DOUBAN = "http://m.talderex.com";

    private final static int TYPE_STATUS = 0x0;
    private final static int TYPE_USER = 0x1;
    private final static int TYPE_TOPIC = 0x2;
    private final static int TYPE_URL = 0x3;

    // IOS keyboard star icon
    private final static char IOS_STAR = 0xe335;

    public final static Pattern URL_PATTERN = Patterns.WEB_URL;
    public final static Pattern AT_PATTERN = Pattern.compile("@([a-zA-Z][a-zA-Z0-9_\\-]{0,14})");
    /**
     * Text between two # signs made of CJK ideographs, ASCII letters, digits and .,_-; a space
     * breaks it, so "#foo bar#" does not match.
     */
    public final static Pattern TOPIC_PATTERN = Pattern.compile("#([\\u4e00-\\u9fa5A-Z0-9a-z.,_-]+)#");
    public final static Pattern PATTERN_URL_PEOPLE = Pattern
            .compile("https?://(m|book|movie|music|www|sns-zeta).douban.com/people/([\\w\\-_\\.\\+]+)/?");
    public final static Pattern PATTERN_URL_STATUS = Pattern
            .compile("https?://(m|www|sns-zeta).douban.com/people/[\\w\\-_\\.\\+]+/status/(\\d+)?/?");
    public final static Pattern PATTERN_URL_ALBUM = Pattern
            .compile("https?://(m|www|sns-zeta).talderex.com/photos/album/(\\d+)/?");
    public final static Pattern PATTERN_URL_PHOTO = Pattern
            .compile("https?://(m|www|sns-zeta).talderex.com/photos/photo/(\\d+)/?");
    public final static Pattern PATTERN_URL_NOTE = Pattern
            .compile("https?://(m|www|sns-zeta).douban.com/note/(\\d+)/?");
    public final static Pattern PATTERN_URL_TOPIC = Pattern
            .compile("https?://(m|www|sns-zeta).douban.com/update/topics?/([^/]+)/?");

    public static final String URL_REGEX = "(http://|https://|www\\.)([a-zA-z0-9\\.\\-%/\\?&_=\\+#:~!,'\\*\\^$]+)";
    public static final String URL_DOUBAN_PEOPLE = "https?://(m|book|movie|music|www|sns-zeta).douban.com/people/([\\w\\-_\\.\\+]+)/?";
    public static final String URL_DOUBAN_STATUS = "https?://(m|www|sns-zeta).douban.com/people/[\\w\\-_\\.\\+]+/status/(\\d+)?/?";
    public static final String URL_DOUBAN_ALBUM = "https?://(m|www|sns-zeta).talderex.com/photos/album/(\\d+)/?";
    public static final String URL_DOUBAN_PHOTO = "https?://(m|www|sns-zeta).talderex.com/photos/photo/(\\d+)/?";
    public static final String URL_DOUBAN_NOTE = "https?://(m|www|sns-zeta).douban.com/note/(\\d+)/?";
    public static final String URL_DOUBAN_TOPIC = "https?://(m|www|sns-zeta).douban.com/update/topics?/([^/]+)/?";
    public static final String AT_REGEX = "@([a-zA-Z][a-zA-Z0-9_\\-]{0,14})";

    public static final String TOPIC_REGEX = "#([\\u4e00-\\u9fa5A-Z0-9a-z.,_-]+)#";

    /**
     * Lowercase only, since no case flag is set; "ab" fails for being shorter than 3.
     */
    public static final String PATTERN_UID = "^[a-z0-9_-]{3,16}$"; // 3到16位（字母，数字，下划线，减号）
    public static final String PATTERN_PASSWORD = "^[a-z0-9_-]{6,18}$"; // 6到18位（字母，数字，下划线，减号）
    public static final String PATTERN_EMAIL = "^([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})$";// 邮箱
    public static final String PATTERN_URL = "^(https?:\\/\\/)?([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([\\/\\w \\.-]*)*\\/?$";// URL地址
    public static final String PATTERN_IP = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";// IP地址
    /**
     * Six or three lowercase hex digits, with or without a leading #.
     */
    public static final String PATTERN_HEX = "^#?([a-f0-9]{6}|[a-f0-9]{3})$"; // 十六进制颜色
    /**
     * The backreference makes the closing tag name equal the opening one, or the tag must
     * self-close.
     */
    public static final String PATTERN_HTML_TAG = "^<([a-z]+)([^<]+)*(?:>(.*)<\\/\\1>|\\s+\\/>)$"; // 检测HTML标签
    public static final String PATTERN_URL_DOUBAN = "https?://(.*)douban.com(.*)";

    public static String matchPeople(String s) {
        Matcher matcher = PATTERN_URL_PEOPLE.matcher(s);
        // find accepts a link anywhere in the text, not only a string that is the whole link.
        if (matcher.find())
            return matcher.group(2);
        else
            return null;
    }

    public static String matchStatus(String s) {
        Matcher matcher = PATTERN_URL_STATUS.matcher(s);
        // Returns null both when nothing matches and when the status number is missing.
        if (matcher.find())
            return matcher.group(2);
        else
            return null;
    }

    public static String matchAlbum(String s) {
        Matcher matcher = PATTERN_URL_ALBUM.matcher(s);
        if (matcher.find())
            return matcher.group(2);
        else
            return null;
    }

    public static String matchPhoto(String s) {
        Matcher matcher = PATTERN_URL_PHOTO.matcher(s);
        if (matcher.find())
            return matcher.group(2);
        else
            return null;
    }

    public static String matchNote(String s) {
        Matcher matcher = PATTERN_URL_NOTE.matcher(s);
        if (matcher.find())
            return matcher.group(2);
        else
            return null;
    }

    public static List<String> extractUrls(CharSequence input) {
        final Matcher matcher = URL_PATTERN.matcher(input);
        final List<String> urls = new ArrayList<String>();
        // Group 0 is the whole match; URLs come in order of appearance, and the list is empty when
        // there are none.
        while (matcher.find()) {
            final String url = matcher.group(0);
            urls.add(url);
        }
        return urls;
    }

    public static boolean isValidUrl(CharSequence url) {
        // The emptiness check runs first, so the matcher never sees null or empty input; find
        // passes any text that merely contains a URL.
        return !StringUtils.isEmpty(url) && URL_PATTERN.matcher(url).find();
    }

    public static boolean isValidEmail(CharSequence email) {
        // Like isValidUrl, this passes text that merely contains an address somewhere.
        return StringUtils.isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).find();
    }

    private static void cancelClickHighlight(TextView view) {
    }

    /**
     * Describes one recognized link: its id, an int type and its url.
     */
    private static class PatternInfo {
        public String id;
        public int type;
        public String url;

        @Override
        public String toString() {
            // Produces e.g. "PatternInfo{id='42', type=3, url='...'}".
            final StringBuilder sb = new StringBuilder("PatternInfo{");
            sb.append("id='").append(id).append('\'');
            sb.append(", type=").append(type);
            sb.append(", url='").append(url).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

}
