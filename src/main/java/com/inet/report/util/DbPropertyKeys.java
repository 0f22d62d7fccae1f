package com.inet.report.util;

import java.awt.Color;

/**
 * Provides constants for the DB property key prefixes, font families and the default color.
 *
 *
 */
public interface DbPropertyKeys {
    /**
     * an array of the logical font family names
     */
    static String[] fontFamilies = {"SERIF", "SANSSERIF", "MONOSPACED"}; 
            
    /**
     * the default color.
     */
    static Color defaultColor = Color.BLACK;

    /**
     * prefixes of the DB property keys, each with an assigned length
     */
    static enum KeyPrefix{
        /**
         * Lengths are set per constant and need not equal the name length (host is 9, not 4), so
         * use getLength(), not name().length().
         */
        prompt(6),sproc(5),user(4),password(8),host(9),schema(12),catalog(11),url(13),dll(10),datasource(14),database(11);
        private final int length;
        KeyPrefix(int length){
            this.length = length;
        }
        public int getLength(){
            return length;
        }
    }
}
