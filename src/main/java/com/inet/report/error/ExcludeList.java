/*
 * Parses excluded error codes as an integer set such as "1,5-9". check returns null for a valid
 * string, else a message naming the first invalid character, or "Invalid list".
 */
package com.inet.report.error;

import javax.print.attribute.SetOfIntegerSyntax;

public class ExcludeList extends SetOfIntegerSyntax {

    public ExcludeList( String members ) {
        super( members );
    }

    public static String check( String excluded ) {
        try {
            new ExcludeList( excluded );
            return null;
        } catch( Throwable t ) {
            for( int i = 0; i < excluded.length(); i++ ) {
                char ch = excluded.charAt( i );
                if( " 1234567890-,:".indexOf( ch ) < 0 ) {
                    return "Invalid character: " + ch;
                }
            }
            return "Invalid list";
        }
    }
}
