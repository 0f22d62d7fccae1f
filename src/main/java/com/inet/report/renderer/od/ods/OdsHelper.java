package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Some helper methods to get values as string for OD spreadsheet.
 */
class OdsHelper {

    /**
     * Get a Java date as string out of the specified date.
     * 
     * @param d Date to convert to string
     * @return string for the date
     */
    static String getDateAsString( Date d ) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
        return formatter.format( d );
    }

    /**
     * Get a Java time as string out of the specified time.
     * 
     * @param t Time to convert to string
     * @return string for this value
     */
    static String getTimeAsString( Date t ) {
        // Writes an ISO 8601 duration, e.g. 14:05:09 becomes "PT14H05M09S".
        SimpleDateFormat formatter = new SimpleDateFormat( "'PT'HH'H'mm'M'ss'S'" );
        return formatter.format( t );
    }

    /**
     * Get a Java date and time as string out of the specified value.
     * 
     * @param t Date and time to convert to string
     * @return string for this value
     */
    static String getDateTimeAsString( Date t ) {
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        return formatter.format( t );
    }
    
    /**
     * Returns the spreadsheet column name for a zero-based column index, e.g. index 4 is column E.
     * 
     * @param address zero-based column index
     * @return spreadsheet column string (A, B, ..., Z, AA, ...), or null for a negative index
     */
    static String getColumnIndexAsString( int address ) {
        StringBuilder builder = new StringBuilder();
        if( address < 0 ) {
            return null;
        }
        // Bijective base 26: 0 gives A, 25 gives Z, 26 gives AA, since 26%26 is 0 ('A') and
        // 26/26-1 is 0 ('A'). The letters are added last-first and then reversed.
        do {
            builder.append( (char)(65 + address % 26) );
            address = address / 26 - 1;
        } while( address >= 0 );
        return builder.reverse().toString();
    }
}
