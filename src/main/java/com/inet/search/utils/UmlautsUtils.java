package com.inet.search.utils;

import java.text.Normalizer;

/**
 * Util class containing functionality for replacing umlauts within strings
 */
public class UmlautsUtils {

    /**
     * Replaces umlauts with their string representation.
     *
     * @param str The source string.
     *
     * @return The source string with replaced umlauts or the source string if no umlauts are within the source string.
     */
    public static String replaceUmlauts(String str) {
        // Stays null until a replacement happens, so unchanged input is returned as the same
        // instance without copying.
        StringBuilder sb = null;
        int mark = 0;
        String replacement;
        int n = str.length();
        for (int i = 0; i < n; i++) {
            switch (str.charAt(i)) {
                case 'ä':
                case 'Ä':
                    replacement = "ae";
                    break;
                case 'ü':
                case 'Ü':
                    replacement = "ue";
                    break;
                case 'ö':
                case 'Ö':
                    replacement = "oe";
                    break;
                case 'ß':
                    replacement = "ss";
                    break;
                case 'é':
                case 'É':
                    replacement = "e";
                    break;
                default:
                    continue;
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            // Copies the untouched chunk since the previous replacement before appending the
            // substitute.
            sb.append(str, mark, i);
            sb.append(replacement);
            mark = i + 1;
        }
        if (sb == null) {
            return str;
        }
        sb.append(str, mark, n);
        return sb.toString();
    }

    /**
     * Replaces umlauts with their string representation or removes other special character.
     *
     * @param str The source string.
     *
     * @return The source string with replaced umlauts or the source string if no umlauts are within the source string.
     */
    public static String flattenToAscii(String str) {
        // NFD splits accented letters into base letter plus combining mark, so dropping the marks
        // in the range below leaves the base letter.
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        StringBuilder sb = null;
        String replacement;
        int mark = 0;
        int n = str.length();
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            // ß has no decomposition under NFD, so it is expanded explicitly.
            if (c == 'ß') {
                replacement = "ss";
            } else if (c >= '\u0300' && c <= '\u036f') {
                replacement = "";
            } else {
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            sb.append(str, mark, i);
            sb.append(replacement);
            mark = i + 1;
        }
        if (sb == null) {
            return str;
        }
        sb.append(str, mark, n);
        return sb.toString();
    }
}
