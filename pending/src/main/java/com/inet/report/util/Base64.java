package com.inet.report.util;

import java.nio.charset.StandardCharsets;

/**
 * Encodes binary data to Base64 text and back, for example pictures and binary prompt values stored in report files.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Encodes the bytes to Base64 text without line breaks.
     *
     * @param source the bytes
     * @return the Base64 text
     */
    public static String encodeBytes( byte[] source ) {
        return java.util.Base64.getEncoder().encodeToString( source );
    }

    /**
     * Encodes the bytes to the ASCII bytes of their Base64 text without line breaks.
     *
     * @param source the bytes
     * @return the ASCII bytes of the Base64 text
     */
    public static byte[] encodeBytesToBytes( byte[] source ) {
        return java.util.Base64.getEncoder().encode( source );
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the Base64 alphabet are skipped.
     *
     * @param text the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode( String text ) {
        return java.util.Base64.getMimeDecoder().decode( text.getBytes( StandardCharsets.ISO_8859_1 ) );
    }
}
