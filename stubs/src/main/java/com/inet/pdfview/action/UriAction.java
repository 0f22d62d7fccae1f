/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.action;

/**
 * An action that opens a URI.
 */
public class UriAction extends PDFAction {

    private final String destination;

    /**
     * @param destination the URI
     */
    public UriAction( String destination ) {
        super( "URI" );
        this.destination = destination;
    }

    /**
     * @return the URI
     */
    public String getDestination() {
        return destination;
    }
}
