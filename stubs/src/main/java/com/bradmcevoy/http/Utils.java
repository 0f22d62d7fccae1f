// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for URLs.
 */
public class Utils {

    /**
     * Percent-encodes a path segment as UTF-8; unreserved characters stay.
     * @param segment the segment
     * @return the encoded segment
     */
    public static String percentEncode( String segment ) {
        StringBuilder sb = new StringBuilder();
        for( byte b : segment.getBytes( StandardCharsets.UTF_8 ) ) {
            int c = b & 0xff;
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf( c ) >= 0 ) {
                sb.append( (char)c );
            } else {
                sb.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) )
                  .append( Character.toUpperCase( Character.forDigit( c & 0xf, 16 ) ) );
            }
        }
        return sb.toString();
    }
}
