/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.error;

import java.io.IOException;

/**
 * A PDF file or object could not be parsed.
 */
public class PDFParseException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error description
     */
    public PDFParseException( String message ) {
        super( message );
    }

    /**
     * @param message the error description
     * @param cause the underlying error
     */
    public PDFParseException( String message, Throwable cause ) {
        super( message, cause );
    }
}
