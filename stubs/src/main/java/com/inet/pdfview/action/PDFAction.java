/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.action;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

/**
 * An action dictionary (ISO 32000, 12.6).
 */
public class PDFAction {

    private final String type;

    /**
     * @param type the action type (/S), e.g. URI or GoTo
     */
    protected PDFAction( String type ) {
        this.type = type;
    }

    /**
     * Read an action.
     *
     * @param obj the action dictionary
     * @param root the document catalog
     * @param decrypter the decrypter
     * @param ref the reference for decryption
     * @return the action or null if obj has no type
     * @throws PDFParseException if the action cannot be read
     */
    public static PDFAction getAction( PDFObject obj, PDFObject root, PDFDecrypter decrypter, PDFXref ref ) throws PDFParseException {
        PDFObject typeObj = obj.getDictRef( "S" );
        if( typeObj == null ) {
            return null;
        }
        String type = typeObj.getStringValue();
        if( "URI".equals( type ) ) {
            PDFObject uri = obj.getDictRef( "URI" );
            return new UriAction( uri == null ? null : uri.getStringValue() );
        }
        return new PDFAction( type );
    }

    /**
     * @return the action type (/S)
     */
    public String getType() {
        return type;
    }
}
