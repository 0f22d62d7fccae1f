/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.decrypt;

import com.inet.pdfview.error.PDFParseException;

/**
 * Decrypts strings and streams of an encrypted document. PDFBox decrypts while it loads, so the
 * data handed out by this library is already plain and {@link #decrypt} only copies it.
 */
public class PDFDecrypter {

    /**
     * Decrypt data of the object with the given number and generation.
     *
     * @param data the data
     * @param length the number of bytes to use
     * @param objNum the object number
     * @param objGen the generation
     * @return the plain data
     */
    public byte[] decrypt( byte[] data, int length, int objNum, int objGen ) {
        byte[] result = new byte[Math.min( length, data.length )];
        System.arraycopy( data, 0, result, 0, result.length );
        return result;
    }

    /**
     * The document is encrypted and could not be opened with the given (or without) password.
     */
    public static class DecryptionExcpetion extends PDFParseException {

        private static final long serialVersionUID = 1L;

        private final String filename;

        private final boolean usingPassword;

        /**
         * @param cause the error of the decryption
         * @param filename the name of the document
         * @param usingPassword true if a password was given
         */
        public DecryptionExcpetion( Throwable cause, String filename, boolean usingPassword ) {
            super( "Cannot decrypt " + filename + ( usingPassword ? ": wrong password" : ": a password is needed" ), cause );
            this.filename = filename;
            this.usingPassword = usingPassword;
        }

        /**
         * @return the name of the document
         */
        public String getFilename() {
            return filename;
        }

        /**
         * @return true if a password was given
         */
        public boolean wasUsingPassword() {
            return usingPassword;
        }
    }
}
