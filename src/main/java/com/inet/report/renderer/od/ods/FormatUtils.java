/*
 * Formats dates and column indexes as text for spreadsheet output; each date method builds a new
 * SimpleDateFormat, which uses the default time zone.
 */
package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.Date;

class FormatUtils {
    
    static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    static String formatTime(Date date) {
        return new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'").format(date);
    }

    static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    /**
     * Bijective base 26: 0 gives A, 25 gives Z, 26 gives AA (26 % 26 is A, then 26 / 26 - 1 is 0,
     * giving A), 27 gives AB; negative input returns null.
     */
    static String toColumnLetters(int index) {
        StringBuilder colname = new StringBuilder();
        if (index < 0) {
            return null;
        }
        do { 
            colname.append( (char)(65 + ( index % 26 ) ));  
        } while ((index = index / 26 - 1) >= 0);
        return colname.reverse().toString();
     }
    
}
