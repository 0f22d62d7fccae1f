package com.inet.html.utils;

/**
 * Base64 encoding for data URIs of inlined images.
 */
public class Base64 {

    /**
     * Encode a part of a byte array as Base64 text in one line.
     * @param source the bytes
     * @param off the start of the part
     * @param len the length of the part
     * @param options 0, no line breaks
     * @return the Base64 text
     */
    public static String encodeBytes( byte[] source, int off, int len, int options ) {
        byte[] part = source;
        if( off != 0 || len != source.length ) {
            part = new byte[len];
            System.arraycopy( source, off, part, 0, len );
        }
        return java.util.Base64.getEncoder().encodeToString( part );
    }
}
