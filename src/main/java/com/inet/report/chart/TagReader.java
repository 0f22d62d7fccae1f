/*
 * Copies one element's text out of a reader. readElement puts the opening tag in the buffer
 * instead of reading it, then reads one character at a time until the buffer ends with the closing
 * tag or the stream ends, and returns the result as a StringReader. Nested elements of the same
 * name are not counted, so the first closing tag ends the read.
 */
package com.inet.report.chart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the characters of one element from a reader until its closing tag is found.
 */
public class TagReader {

    private final String openTag;
    private final String closeTag;

    public TagReader( String tag ) {
        openTag = '<' + tag + '>';
        closeTag = "</" + tag + '>';
    }
    
    public StringReader readElement( BufferedReader reader ) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append( openTag );
        char kar = ' ';
        do {
            kar = (char)reader.read(); 
            sb.append( kar );
        } while( kar != '\uffff' && shouldContinue(sb) );

        return new StringReader(sb.toString());
    }

    private boolean shouldContinue( StringBuffer sb ) {
        // Checking the last character for '>' first avoids a substring comparison on every
        // character.
        if( sb.length() < closeTag.length() || sb.charAt( sb.length() - 1 ) != '>' ) {
            return true;
        }
        if( sb.substring( sb.length() - closeTag.length(), sb.length() ).equals( closeTag ) ) {
            return false;
        }
        return true;
    }

    
    
}
