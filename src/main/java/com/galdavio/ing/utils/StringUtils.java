/*
 * String checks: emptiness, a weighted length in which CJK characters count double, and a
 * digits-only test.
 */
package com.galdavio.ing.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Display length of a name: a CJK character (ideograph, kana, hangul or full-width form)
     * counts 2, any other character 1. "事物ab" is 6. Null is 0.
     */
    public static int getStringLength(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        // Walks by code point, so a supplementary character such as one from Extension B is
        // counted once (2), not once per UTF-16 char (4).
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            length += isCjk(codePoint) ? 2 : 1;
            i += Character.charCount(codePoint);
        }
        return length;
    }

    private static boolean isCjk(int codePoint) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA
                || block == Character.UnicodeBlock.HANGUL_SYLLABLES;
    }

    /**
     * True for a non-empty string of digits only.
     */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not just ASCII 0-9, e.g.
            // full-width digits; signs and decimal points make it false, so "-1" fails.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
