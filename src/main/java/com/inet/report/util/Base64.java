package com.inet.report.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes Base64 data (RFC 4648, standard alphabet with padding).
 */
public class Base64 {

    /**
     * No instances.
     */
    private Base64() {
    }

    /**
     * Encodes the bytes as Base64 text.
     *
     * @param source the data
     * @return the encoded text
     */
    public static String encodeBytes( byte[] source ) {
        return java.util.Base64.getEncoder().encodeToString( source );
    }

    /**
     * Encodes the bytes as Base64 text in ASCII bytes.
     *
     * @param source the data
     * @return the encoded text as ASCII bytes
     */
    public static byte[] encodeBytesToBytes( byte[] source ) {
        return java.util.Base64.getEncoder().encode( source );
    }

    /**
     * Decodes Base64 text. Line breaks and other characters outside the Base64 alphabet are skipped.
     *
     * @param text the Base64 text
     * @return the decoded data
     * @throws IllegalArgumentException if the text is no valid Base64
     */
    public static byte[] decode( String text ) {
        return java.util.Base64.getMimeDecoder().decode( text.getBytes( StandardCharsets.ISO_8859_1 ) );
    }

    /**
     * An output stream that writes the Base64 text of the written bytes to the wrapped stream. The last bytes and
     * the padding are written on {@link #close()}.
     */
    public static class OutputStream extends FilterOutputStream {

        /**
         * Creates a stream that encodes into the given stream.
         *
         * @param out the stream that receives the Base64 text
         */
        public OutputStream( java.io.OutputStream out ) {
            super( java.util.Base64.getEncoder().wrap( out ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( byte[] b, int off, int len ) throws IOException {
            out.write( b, off, len );
        }
    }
}
